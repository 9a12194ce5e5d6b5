/*
 * Models a data source that lives under a context, keyed by its DataSelfURI. The private
 * constructor registers each instance in a static map under uri.toId(). One factory converts a
 * given URI to its source form, and the other builds a URI from a context plus a name; both return
 * the cached instance when one exists. Descriptive fields are filled in by setters. The context is
 * resolved lazily from the URI on first use, and project and organization names are derived from
 * the context's type.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.StringHelper;

/**
 * REST based source client implementation.
 *
 */
public class DbSourceClientImpl implements DbSource {

    private final static Logger log = Logger.getLogger(DbSourceClientImpl.class);

    /**
     * Unbounded map from URI id to instance; entries stay until evict removes them.
     */
    private static final Map<String, DbSourceClientImpl> cache = new HashMap<>();

    private final DataSelfURI uri;

    private Instant created;
    private Instant modified;

    private String application;
    private String applicationRevision;
    private String description;
    private String revision;
    private DbContext context;

    /**
     * Every descriptive field starts null; callers fill them in through the setters after
     * construction.
     */
    private DbSourceClientImpl(DataSelfURI uri) {

        try {
            this.uri = uri;

            this.description = null;
            this.application = null;
            this.applicationRevision = null;
            this.revision = null;
            this.context = null;

            cache.put(uri.toId(), this);

            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static DbSourceClientImpl of(DataSelfURI uri) {

        DataSelfURI sourceUri;
        DbSourceClientImpl source;

        // The converted source URI serves both as the lookup key and as the URI stored in the new
        // instance, so any later URI that converts to the same source finds this instance.
        if ((source = findCached(sourceUri = uri.asURIOf(DbSource.class))) == null) {

            source = new DbSourceClientImpl(sourceUri);
        }

        return source;
    }

    public static DbSourceClientImpl of(DbContext context, String name, String description, String application, String applicationRevision, String revision) {

        // The URI is the context URI with two segments appended: a fixed segment, and the name
        // after a character replacement.
        DataSelfURI uri = new DataSelfURI(UriBuilder.fromUri(context.getURI())
                .segment(RevocationRequest.decodeString(""),
                        name.replace(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""))).
                build());

        DbSourceClientImpl source;

        // The setters run only on a cache miss. When a source with this URI is already cached, the
        // given description, application and revisions are ignored and the cached values stay
        // unchanged.
        if ((source = findCached(uri)) == null) {

            source = new DbSourceClientImpl(uri);
            source.setDescription(description);
            source.setApplication(application);
            source.setApplicationRevision(applicationRevision);
            source.setRevision(revision);
        }

        return source;
    }

    /**
     * getId returns uri.toId(), which is the same key the constructor stores under.
     */
    public static void evict(DbSourceClientImpl source) {
        cache.remove(source.getId());
    }

    private static DbSourceClientImpl findCached(DataSelfURI uri) {
        return cache.get(uri.toId());
    }

    public static DbSourceClientImpl lookup(DataSelfURI uri) {

        // This check only writes a debug log; the lookup result does not depend on it.
        if (uri.toString().contains(RevocationRequest.decodeString(""))
                || uri.toString().contains(RevocationRequest.decodeString(""))) {

            log.debug(RevocationRequest.decodeString(""));
        }

        return findCached(uri.asURIOf(DbSource.class));
    }

    @Override
    @Transient
    public String getName() throws DirectoryException {
        // The name is the same string as the id, uri.toId().
        return getId();
    }

    @Override
    @Transient
    public String getRCID() throws DirectoryException {
        return this.uri.getRCIDId();
    }

    @Override
    @Transient
    public DbContext getContext() {

        // Derived from the URI with asURIOf(DbContext.class) on first call and kept afterwards;
        // setContext can replace it.
        if (context == null) {

            this.context = DbContextClientImpl.of(this.uri.asURIOf(DbContext.class));
        }

        return context;
    }

    @Override
    public String getProjectName() {

        // Returns the context name only when the context type equals the simple class name of
        // Project, otherwise null. A null context type throws NullPointerException.
        if (this.getContext().getContextType().equals(Project.class.getSimpleName())) {
            return this.getContextName();
        }

        return null;
    }

    @Override
    public String getOrganizationName() {

        // Same rule as getProjectName, but matched against the Organization class name.
        if (this.getContext().getContextType().equals(Organization.class.getSimpleName())) {
            return this.getContextName();
        }

        return null;
    }

    @Override
    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    @Override
    public Instant getModified() {
        return modified;
    }

    @Override
    public String getId() {
        return this.uri.toId();
    }

    @Override
    public String getContextName() {
        return this.getContext().getContextName();
    }

    @Override
    @Transient
    public URI getURI() {
        return this.uri.getUri();
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getApplication() {
        return this.application;
    }

    @Override
    public String getApplicationRevision() {
        return this.applicationRevision;
    }

    @Override
    public String getRevision() {
        return this.revision;
    }

    @Override
    public String toString() {
        // Calls getContext, so printing a source with no context set resolves one from the URI;
        // the Optional covers a null context.
        return RevocationRequest.decodeString("") + this.uri + (StringHelper.isNotEmpty(this.description)
                ? RevocationRequest.decodeString("") + this.description
                : "") + RevocationRequest.decodeString("") + Optional.ofNullable(this.getContext()).map(DbContext::getContextId).orElse(RevocationRequest.decodeString("")) + RevocationRequest.decodeString("") + this.application
                + RevocationRequest.decodeString("") + this.applicationRevision
                + RevocationRequest.decodeString("") + this.revision
                + RevocationRequest.decodeString("") + this.created
                + RevocationRequest.decodeString("") + this.modified;

    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setApplicationRevision(String applicationRevision) {
        this.applicationRevision = applicationRevision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setContext(DbContext context) {
        this.context = context;
    }
    /**
     * Rethrows any Throwable unchecked by relying on generic erasure.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
