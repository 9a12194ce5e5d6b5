/*
 * Presents a remote data-source record as a directory Adapter. Each instance wraps a
 * DbSourceClientImpl held by the DirectoryEntryRESTBased superclass, and the getters read from it
 * through getDbSource. The context-based constructor also links the source to a REST context and
 * registers the adapter with the parent's information directory by RCID. The adapter's project or
 * organization is found by looking up the source's context name in that directory, with the
 * context type choosing which lookup applies.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.RestDBID;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;

public class AdapterRESTBased
        extends DirectoryEntryRESTBased
        implements Adapter {

    private static final Logger log = Logger.getLogger(AdapterRESTBased.class);

    /**
     * Wraps an existing remote source. Unlike the other constructor, it sets no context and does
     * not register the adapter. A null source fails at once with NullPointerException carrying the
     * given message.
     */
    public AdapterRESTBased(DirectoryEntryRESTBased parent, DbSourceClientImpl dbSource) {
        super(parent, Objects.requireNonNull(dbSource, "valid remote DbSource required"));
    }

    /**
     * The remote source is built before the context type is checked, because the super call must
     * come first in Java. A context that is not REST-based therefore throws
     * IllegalArgumentException after that source already exists.
     */
    public AdapterRESTBased(DirectoryEntryRESTBased parent, Context context, String rcid, String description, String application, String applicationRevision, String revision) {
        super(parent, DbSourceClientImpl.of(rcid, description, application, applicationRevision, revision));
        if (context instanceof ContextRESTBased) {
            ContextRESTBased contextREST = (ContextRESTBased) context;
            getDbSource().setContext(contextREST.getDbContext());
            // Registration runs only after the context is set, so the directory receives an
            // adapter whose source already carries its context.
            parent.getInfoDir().registerAdapterByRCID(this);
        } else {
            throw new IllegalArgumentException("invalid type of Context for Adapter in REST provider");
        }
    }

    @Override
    public void close() {
        // Closing delegates entirely to DbSourceClientImpl.evict, passing this adapter's source.
        DbSourceClientImpl.evict(getDbSource());
    }

    /**
     * Casts the superclass entry back to the client type. The first constructor passes a
     * DbSourceClientImpl, and any other entry type fails here with ClassCastException.
     */
    private DbSourceClientImpl getDbSource() {
        return (DbSourceClientImpl) (DbSource) getDbEntry();
    }

    @Override
    public DBID getDBID() throws DirectoryException {
        // Returns a fresh RestDBID built from the source's URI on each call.
        return new RestDBID(getDbSource().getURI());
    }

    public String getApplication() throws DirectoryException {
        return getDbSource().getApplication();
    }

    public void setApplication(String application) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getApplicationRevision() throws DirectoryException {
        return getDbSource().getApplicationRevision();
    }

    public void setApplicationRevision(String applicationRevision) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getRevision() throws DirectoryException {
        return getDbSource().getRevision();
    }

    public String getTarget() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTarget(String target) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public AdapterType getAdapterType() throws DirectoryException {
        // Every adapter of this class reports PUBLISHER, whatever its source holds.
        return AdapterType.PUBLISHER;
    }

    public Project getProject() throws DirectoryException {
        // Compares the context type to the simple class name ignoring case, so a type of "project"
        // or "PROJECT" matches and the context name is looked up as a project. Any other type,
        // such as an organization context, yields null.
        DbContext dbContext = getDbSource().getContext();
        if (dbContext.getContextType().equalsIgnoreCase(Project.class.getSimpleName())) {
            return getInfoDir().lookupProjectByName(dbContext.getContextName());
        }
        return null;
    }

    public Organization getOrganization() throws DirectoryException {
        // Works like getProject, but matches the type against "Organization" ignoring case and
        // returns null otherwise.
        DbContext dbContext = getDbSource().getContext();
        if (dbContext.getContextType().equalsIgnoreCase(Organization.class.getSimpleName())) {
            return getInfoDir().lookupOrganizationByName(dbContext.getContextName());
        }
        return null;
    }

    public String getProvider() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRCID() throws DirectoryException {
        // The RCID is read as the source's id.
        return this.getDbSource().getId();
    }

    public void setDomainComponent(String domainContext) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDescription() throws DirectoryException {
        return getDbSource().getDescription();
    }

    public void setDescription(String description) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getLocalityName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setLocalityName(String localityName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getOrganizationalUnitName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setOrganizationalUnitName(String organizationalUnitName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List getSeeAlso() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setSeeAlso(Collection seeAlso) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDomainComponent() throws DirectoryException {
        // The domain component comes from the source's host rather than from a separately stored
        // value.
        return getDbSource().getHost();
    }
}
