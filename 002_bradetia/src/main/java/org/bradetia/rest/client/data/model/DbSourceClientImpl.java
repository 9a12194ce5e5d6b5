/*
 * Client-side record of a data source: an id plus description, context, application and its
 * revision, revision and timestamps, all filled by setters after creation. Instances come only
 * from the of methods and live in a static map keyed by id until evict removes them. The URI,
 * host, context name and project or organization name are derived from the attached context, so a
 * context must be set before calling them. Name and RCID are simply the id.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.StringHelper;

/**
 * Client-side implementation of DbSource.
 * <p>
 * Instances are obtained through the static of methods, which cache them by ID.
 * 
 * @see DbObjectClientImpl
 */
public class DbSourceClientImpl implements DbSource {

    private static final Logger log = Logger.getLogger(DbSourceClientImpl.class);

    private final String id;
    private String description;
    private DbContext context;
    private String application; // e.g. ekko, IFS, etc.
    private String applicationRevision; // e.g. baseline, 4.52, etc.
    private String revision;
    private Instant created;
    private Instant modified;

    /**
     * Private, so the of methods are the only way in; the constructor registers the new instance
     * in the cache itself.
     */
    private DbSourceClientImpl(String id) {
        this.id = id;
        context = null;
        description = null;
        application = null;
        applicationRevision = null;
        revision = null;
        cache.put(id, this);
    }

    @Override
    @Transient
    public URI getURI() {
        // append the source ID to the context URI
        return UriBuilder.fromUri(getContext().getURI()).segment("source")
                .segment(getId()).build();
    }

    /** the host of the data service that holds this source */
    @Transient
    public String getHost() {
        // The host part of that URI, so the same context precondition applies.
        return getURI().getHost();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRCID() throws DirectoryException {
        // RCID and name both equal the id here.
        return getId();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @Transient
    public DbContext getContext() {
        return context;
    }

    public void setContext(DbContext context) {
        this.context = context;
    }

    @Override
    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    @Override
    public String getApplicationRevision() {
        return applicationRevision;
    }

    public void setApplicationRevision(String applicationRevision) {
        this.applicationRevision = applicationRevision;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    @Transient
    public String getName() throws DirectoryException {
        return getId();
    }

    @Override
    public String getContextName() {
        return getContext().getContextName();
    }

    @Override
    public String getProjectName() {
        // Returns the context name only when the context type string equals the simple name of the
        // Project class; any other type yields null.
        return getContext().getContextType().equals(Project.class.getSimpleName())
                ? getContextName() : null;
    }

    @Override
    public String getOrganizationName() {
        // Same test against the simple name of Organization.
        return getContext().getContextType().equals(Organization.class.getSimpleName())
                ? getContextName() : null;
    }

    @Override
    public Instant getCreated() {
        return this.created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    @Override
    public Instant getModified() {
        return this.modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    @Override
    public String toString() {
        // Reads fields directly, so unlike getURI it works without a context and prints
        // "context=null".
        return "DbSource " + this.id
                + (StringHelper.isNotEmpty(description) ? " " + description : "")
                + ", context=" + (this.context != null
                        ? this.context.getDbId() + "/" + this.context.getId() : "null")
                + ", for " + this.application + " " + this.applicationRevision
                + ", revision=" + this.revision
                + ", created=" + this.created
                + ", modified=" + this.modified;
    }

    /**
     * Static and shared, with no size limit; entries remain until evict removes them.
     */
    private static final Map<String, DbSourceClientImpl> cache = new HashMap<>();

    public static DbSourceClientImpl lookup(String id) {
        return cache.get(id);
    }

    public static DbSourceClientImpl of(String id) {
        // getKey returns the id unchanged, so this lookup and the constructor's put use the same
        // key.
        DbSourceClientImpl cachedDbs = lookup(getKey(id));
        if (cachedDbs==null) {
            cachedDbs = new DbSourceClientImpl(id);
        }
        return cachedDbs;
    }

    public static DbSourceClientImpl of(String rcid, String description, String application,
            String applicationRevision, String revision) {
        // Reuses a cached instance when one exists and overwrites these four fields, including
        // with null. Context and timestamps keep their current values.
        DbSourceClientImpl dbs = DbSourceClientImpl.of(rcid);
        dbs.setDescription(description);
        dbs.setApplication(application);
        dbs.setApplicationRevision(applicationRevision);
        dbs.setRevision(revision);
        return dbs;
    }

    private static String getKey(String rcid) {
        return rcid;
    }

    public static void evict(DbSourceClientImpl dbSource) {
        // Removes by id.
        cache.remove(dbSource.getId());
    }

}
