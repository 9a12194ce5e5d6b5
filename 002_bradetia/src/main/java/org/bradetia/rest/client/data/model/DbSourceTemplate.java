package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;

/**
 * A proxy implementation of DbSource used to represent template data source information
 * that may subsequently be used to create a new DbSource. Because no DBS or ID is assigned,
 * the values returned by getURI() and getId() are not valid, and an UnsupportedOperationException
 * is thrown from getRCID() and getName().
 * 
 * @see DbSourceClientImpl
 * @see DbSourceClientProxy
 * @see DbObjectVersionClientImpl
 */
public class DbSourceTemplate implements DbSource {

    private static final Logger log = Logger.getLogger(DbSourceTemplate.class);

    /**
     * All fields are final, so a template's values cannot change after construction.
     */
    private final DbContext dbContext;
    private final String description;
    private final String revision;
    private final String application;
    private final String applicationRevision;

    public DbSourceTemplate(DbContext dbContext, String description, String revision,
            String application, String applicationRevision) {
        this.dbContext = dbContext;
        this.description = description;
        this.revision = revision;
        this.application = application;
        this.applicationRevision = applicationRevision;
    }

    @Override
    @Transient
    public URI getURI() {
        // Has no id segment, because a template has no assigned ID. Requires a non-null context.
        return UriBuilder.fromUri(getContext().getURI()).segment("source").build();
    }

    @Override
    public String getId() {
        // No ID exists until a real DbSource is created from this template.
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    @Transient
    public DbContext getContext() {
        return dbContext;
    }

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public String getApplicationRevision() {
        return applicationRevision;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    @Override
    public String getName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getContextName() {
        // Needs only the context, so unlike the name accessors it does not throw.
        return getContext().getContextName();
    }

    @Override
    public String getProjectName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOrganizationName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRCID() throws DirectoryException {
        // Without an assigned ID there is no RCID to return, so the name and RCID accessors all
        // throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
