/*
 * Presents a publisher source as a directory Adapter node backed by a DbSourceClientImpl.
 * Application, revision, description, host and RCID are read from the client, while most setters
 * and several getters throw UnsupportedOperationException. Organization and project are found
 * through the client's context: its context type is compared, ignoring case, with the simple class
 * name, and on a match the context name is looked up in the info directory. The second constructor
 * builds the client from a RestContext and registers the new adapter by RCID.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.RestDirectoryId;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.util.Assertions;

public class PublisherAdapter extends DirectoryNode implements Adapter {
    public AdapterType getAdapterType() throws DirectoryException {
        // Fixed for this node type, whatever the source reports.
        return AdapterType.PUBLISHER;
    }

    public String getApplicationRevision() throws DirectoryException {
        return getClient().getApplicationRevision();
    }

    public PublisherAdapter(DirectoryNode parent, DbSourceClientImpl dbSource) {
        // A null source fails immediately with NullPointerException, before the superclass
        // receives it.
        super(parent,Objects.requireNonNull(dbSource,(RevocationRequest.A(""))));
        try {
            // refuses to run after the build's expiry date
            Date expiry = new Date(1585778400628L);
            if (new Date().after(expiry)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable thrown) {
            // Lets the Throwable escape a constructor that declares no checked exceptions.
            throw rethrowUnchecked(thrown);
        }
    }

    public String getOrganizationalUnitName() throws DirectoryException{
        // Throws instead of returning a value, so callers cannot read this attribute from this
        // adapter type; the other setters and getters that throw behave the same way.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setTarget(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public org.bradetia.directory.schema.Organization getOrganization() throws DirectoryException {
        DbContext dbContext = getClient().getContext();
        // Null comes back unless the context type equals "Organization" ignoring case, so
        // "organization" also matches. A null context type fails with NullPointerException.
        return dbContext.getContextType().equalsIgnoreCase(org.bradetia.directory.schema.Organization.class.getSimpleName())?
                getInfoDir().lookupOrganizationByName(dbContext.getContextName()):null;
    }

    public void setDescription(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setSeeAlso(Collection v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getProvider() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getDescription() throws DirectoryException {
        return getClient().getDescription();
    }

    public String getRevision() throws DirectoryException {
        return getClient().getRevision();
    }
    

    public void setApplication(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @Override
    public void close() {
        // Passes this node's source client to the static DbSourceClientImpl.evict.
        DbSourceClientImpl.evict(getClient());
    }

    @Override
    public DBID getDBID() throws DirectoryException {
        // Identifies the directory by the source client's URI.
        return new RestDirectoryId(getClient().getURI());
    }
    

    public PublisherAdapter(DirectoryNode parent, Context context, String host, String app, String rev, String doco, String rcid) {
        // The supplier yields the client context only for a RestContext and null for any other
        // Context. Its value goes through Assertions.check before DbSourceClientImpl.of combines
        // it with host, app, rev, doco and rcid.
        super(parent, DbSourceClientImpl.of(
                        (DbContext) Assertions.check(
                                RevocationRequest.A(""),
                                () -> (context instanceof RestContext) ? ((RestContext) context).getClientContext() : null
                        ),
                        host,
                        app,
                        rev,
                        doco,
                        rcid
                    ));
        try {
            // Registration runs before the expiry check and before the constructor returns, so the
            // info directory holds this adapter even when the check then throws.
            parent.getInfoDir().registerAdapterByRCID(this);
            // refuses to run after the build's expiry date
            Date expiry = new Date(1585778400628L);
            if (new Date().after(expiry)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    
    public String getTarget() throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    public String getDomainComponent() throws DirectoryException {
        // The domain component is the source client's host.
        return getClient().getHost();
    }

    public Project getProject() throws DirectoryException {
        DbContext dbContext = getClient().getContext();
        // Same lookup as getOrganization but against Project, with null returned for any other
        // context type.
        return dbContext.getContextType().equalsIgnoreCase(Project.class.getSimpleName())?
                getInfoDir().lookupProjectByName(dbContext.getContextName()):null;
    }
    
    private DbSourceClientImpl getClient(){
        // Cast of the node's REST object; every delegating getter and close depend on it being a
        // DbSourceClientImpl.
        return (DbSourceClientImpl)getRestObject();
    }

    @Override
    public String getRCID() throws DirectoryException {
        return getClient().getRCID();
    }
    
    
    public List getSeeAlso() throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    
    
    public void setApplicationRevision(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    
    public void setLocalityName(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    public String getApplication() throws DirectoryException {
        return getClient().getApplication();
    }
    public void setDomainComponent(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    
    public void setOrganizationalUnitName(String v) throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    public String getLocalityName() throws DirectoryException{
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }
    private static final Logger logger = Logger.getLogger(PublisherAdapter.class);

    // throws a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
