/*
 * Wraps one stored object version from the REST data service as an information object entry. The
 * POID is copied from the version at construction and held in a field. getPOID, getCommonName and
 * isRetired read that field rather than the server, and setRetired changes it together with the
 * matching server call. The parent is either a ContextRESTBased or, for extensions, another entry,
 * and getContext walks up that chain. close evicts the version through DbObjectVersionClientImpl.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.rest.client.data.model.DbObjectVersionClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbSource;

/**
 * Encapsulates an IOEntrySchemaContext and the state of an information object entry.
 *
  */
public class InformationObjectEntryRESTBased extends DirectoryEntryRESTBased implements InformationObjectEntry {

    private static final Logger log = Logger.getLogger( InformationObjectEntryRESTBased.class );
    
    /**
     * Local copy of the version's POID. It is the only state this class changes, and only
     * setRetired replaces it, with its active or retired form.
     */
    private POID poid;
    
    /**
     * Top-level entry whose parent is the context itself.
     */
    public InformationObjectEntryRESTBased( ContextRESTBased parent, DbObjectVersion entry ){
        super( parent, entry );
        poid = entry.getPOID();
    }
    
    /**
     * Used for extensions, whose parent is their base entry. getContext resolves through that
     * entry to the context.
     */
    protected InformationObjectEntryRESTBased( InformationObjectEntryRESTBased parent, DbObjectVersion entry ){
        super( parent, entry );
        poid = entry.getPOID();
    }
    
    @Override
    public void close() {
        // Evicts the wrapped version; the local POID field is left as it is.
        DbObjectVersionClientImpl.evict( getDbObjectVersion() );
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    @Override
    public String getCommonName() throws DirectoryException {
        // The common name is the object-name part of the cached POID.
        return poid.getObjectName();
    }

    protected DbObjectVersion getDbObjectVersion(){
        // Assumes the entry passed to the constructor, which is typed DbObjectVersion.
        return (DbObjectVersion)getDbEntry();
    }
    
    @Override
    public ContextRESTBased getContext(){
        Object parent = getParent();
        // Recurses through the chain of entries until the parent is not an entry. For example,
        // extension, then base, then context takes two steps.
        if( parent instanceof InformationObjectEntryRESTBased ) return ((InformationObjectEntryRESTBased)parent).getContext();
        // The first non-entry parent must be a ContextRESTBased, otherwise the cast fails.
        return (ContextRESTBased)parent;
    }

    public String getDescription() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setDescription( String description ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
        
    public String getTypeX() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setTypeX( String typeX ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
        
    public List<POID<? extends InformationObject>> getParents() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setParents( Collection parents ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
        
    public Set<POID<? extends Instance>> getTargets() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setTargets( Collection targets ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
      
    public String getRCID() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public String getVkey() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public String getVersion() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public String getErmType() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public String getCreator() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public Set<POID<? extends Instance>> getReferences() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public List<POID<? extends InformationObject>> getPredecessors() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public List<POID<? extends InformationObject>> getSuccessors() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public Set<String> getContributors() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setContributors( Collection<String> contributors ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public Map<String,String> getExtendedAttributes() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setExtendedAttributes( Map<String, String> extAttrs ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public Point3d getGlobalLower() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setGlobalLower( Point3d lower ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public Point3d getGlobalUpper() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setGlobalUpper( Point3d upper ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public byte[] getDigest() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setDigest( byte[] digest ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public byte[] getThumbnail(){
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public void setThumbnail( byte[] thumbnail ){
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public Event getState( EventCategory ec ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public Event getState( EventCategory ec, Date t ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public List<Event> getStates() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public List<Event> getStates( Date t ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public Set<Event> getEvents() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public Set<Event> getEvents( EventCategory ec ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public byte[] getSerializedData() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public POID<? extends InformationObject> getBasePOID() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
       
    public InformationObjectEntry getBaseObjectEntry() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public InformationObjectEntry getRootBaseObjectEntry() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public POID<? extends InformationObject> getExtPOID() throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    /**
     * Returns true if this entry is an extension of a base entry.
     */
    public boolean isExtended() throws DirectoryException {
        // Plain entries answer false; InformationObjectEntryExtRESTBased overrides this to answer
        // true.
        return false;
    }

    public List<POID<? extends InformationObject>> getExtensionRefs(){
        throw new UnsupportedOperationException( "Not supported yet." );
        
    }
    
    public POID<? extends InformationObject> getLastExtensionRef(){
        Map<POID<? extends Instance>, Object> extRefsMap = Collections.EMPTY_MAP;
        if( extRefsMap.size() < 1 ) return null;
        for(POID extPOID : extRefsMap.keySet()){
            if( !extRefsMap.values().contains( extPOID ) ){
                return extPOID;
            }
        }
        throw new DirectoryException( "inconsistent extension structure (cyclic ?) for " + getPOID() );
    }
    
    @Override
    public InformationObjectEntry getLastExtension(){
        POID extRef = getLastExtensionRef();
        if( extRef == null ) return null;
        return getInfoDir().getInformationObjectEntry( extRef );
    }

    public InformationObjectEntry consolidateExt(){
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public IOSlot getIOSlot(){
        throw new UnsupportedOperationException( "Not supported yet." );
    } 
    
    public BoundObjectInstance getContent(){
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    public boolean isDataRetrieved(){
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    public List<String> getArchives(){
        return null;        
    }
    
    public Effectivity getEffectivity(){
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public void setRetired( String rcid, boolean retire ) throws DirectoryException {
        // The XOR passes only when the current state differs from the request. A retired POID with
        // retire=false is activated, and an active POID with retire=true is retired. A request for
        // the state the entry already has does nothing and makes no server call.
        if( poid.isEOL() ^ retire ){
            if( poid.isEOL() ){
                // The local POID takes its active form, then the data client is asked to activate
                // the same version. rcid plays no part in this branch.
                poid = poid.toActive();
                DbObjectVersion dbObjectVersion = getDbObjectVersion();
                getDataClient().activate( dbObjectVersion );
            }
            else {
                poid = poid.toRetired();
                DbObjectVersion dbObjectVersion = getDbObjectVersion();
                // rcid is resolved to a DbSource, which is sent with the version so the server
                // records the source of the retirement.
                DbSource dbs = DbSourceClientImpl.lookup( rcid );
                getDataClient().retire( dbs, dbObjectVersion );
            }
        }
    }

    @Override
    public boolean isRetired() throws DirectoryException {
        // Reads the cached POID's EOL flag, without querying the server.
        return poid.isEOL();
    }
    
}
