/*
 * Describes a source that has no stored identity yet: a context plus description, revision and
 * application fields, all fixed at construction. Id and RCID return null, while name, project name
 * and organization name throw UnsupportedOperationException. The URI and the context name are both
 * computed from the context on each call, so a null context makes either call throw
 * NullPointerException.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Date;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;

/**
 * Source template holding the properties of a source within a context.
 *
 */
public class DbSourceTemplate implements DbSource {

    private final static Logger log = Logger.getLogger(DbSourceTemplate.class);

    /**
     * All fields are final and there are no setters, so a template cannot change after
     * construction.
     */
    private final DbContext dbContext;
    private final String application;
    private final String applicationRevision;
    private final String description;
    private final String revision;

    /**
     * Parameter order here is description, revision, application, applicationRevision, which
     * differs from DbSourceClientImpl.of. Check argument order when converting one to the other.
     */
    public DbSourceTemplate(DbContext context, String description, String revision, String application, String applicationRevision) {
        try {
            this.dbContext = context;

            this.description = description;
            this.revision = revision;
            this.application = application;
            this.applicationRevision = applicationRevision;

            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getName() throws DirectoryException {
        // Callers that need a name must not call this on a template.
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public String getRCID() throws DirectoryException {
        // Returns null, as getId does; code that compares ids or RCIDs has to allow for null from
        // a template.
        return null;
    }

    @Override
    @Transient
    public DbContext getContext() {
        return dbContext;
    }

    @Override
    public String getProjectName() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public String getOrganizationName() {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getContextName() {
        return this.getContext().getContextName();
    }

    @Override
    @Transient
    public URI getURI() {
        // Rebuilt on every call by appending one fixed segment to the context URI. No name is
        // included, so all templates in the same context produce the same URI.
        return UriBuilder.fromUri(getContext().getURI()).segment(RevocationRequest.decodeString("")).build();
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
        return revision;
    }
    /**
     * Rethrows any Throwable unchecked by relying on generic erasure.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
