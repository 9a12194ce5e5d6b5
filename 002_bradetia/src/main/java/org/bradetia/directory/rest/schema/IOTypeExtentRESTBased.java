/*
 * Represents one extent from the REST data service (a typed collection of stored objects) as a
 * directory entry, and caches its slots by object name. The static helpers translate between Java
 * class names and the data type names of the REST model in both directions, and also rewrite the
 * type part of POIDs. Slots are built lazily from the data client into the ioslots map: getSlots
 * pulls the whole extent, while getSlot checks the map first and fetches a single object on a
 * miss. Searches are handed to the parent context after the filter is bound to this extent's API
 * class.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.RestDBID;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.client.data.model.DbExtentClientImpl;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.util.CollectionsHelper;

/**
 * Encapsulates a DBMS synchronization context for an IOSlots.
 *
 */
public class IOTypeExtentRESTBased extends DirectoryEntryRESTBased implements IOTypeExtent {

    private static final Logger log = Logger.getLogger( IOTypeExtentRESTBased.class );
    
    /**
     * Package of ErmFactory plus a trailing dot, i.e. "org.bradetia.binding.erm.". The dot keeps a
     * package such as org.bradetia.binding.ermx from matching.
     */
    private static final String RUNTIME_DATA_PKG_PREFIX = ErmFactory.class.getPackage().getName() + ".";
    
    /**
     * Classes in the ErmFactory package are stored by simple name and all others by full name. For
     * example, org.bradetia.binding.erm.Instance becomes "Instance", and java.lang.String stays
     * "java.lang.String".
     */
    public static String mapToDataType( Class type ){
        if( type.getName().startsWith( RUNTIME_DATA_PKG_PREFIX ) ){
            return type.getSimpleName();
        }
        return type.getName();
    }
    
    /**
     * The string form strips the prefix as text. For example, "org.bradetia.binding.erm.Instance"
     * becomes "Instance", and any name without the prefix is returned unchanged.
     */
    public static String mapToDataType( String typeName ){
        if( typeName.startsWith( RUNTIME_DATA_PKG_PREFIX ) ){
            return typeName.substring( RUNTIME_DATA_PKG_PREFIX.length() );
        }
        return typeName;
    }

    /**
     * Inverse of mapToDataType. The five boxed or String names resolve directly, which keeps
     * "String" from being looked up in the erm package. Any other name without a dot gets the
     * prefix, so "Instance" loads org.bradetia.binding.erm.Instance. Dotted names are loaded as
     * given, and ClassNotFoundException passes to the caller.
     */
    public static Class mapToJavaType( String dataTypeName ) throws ClassNotFoundException {
        switch( dataTypeName ){
            case "String": return String.class;
            case "Double": return Double.class;
            case "Long": return Long.class;
            case "Integer": return Integer.class;
            case "Boolean": return Boolean.class;
        }
        if( dataTypeName.indexOf( '.' ) < 0 ) dataTypeName = RUNTIME_DATA_PKG_PREFIX + dataTypeName;
        return Class.forName( dataTypeName );
    }

    /**
     * Converts each non-null target to a Java-class-based POID and collects the full ID strings in
     * a HashSet, so duplicate targets collapse to one. The result is null rather than empty when
     * CollectionsHelper.isNotEmpty rejects the input. Mapping errors from mapToJavaClassBasedPOID
     * propagate.
     */
    public static Collection mapToJavaClassTargets( Collection dbTargets ) {
        if( CollectionsHelper.isNotEmpty( dbTargets ) ){
            Collection targets = new HashSet();
            for( Object dbTarget : dbTargets ){
                if( dbTarget != null ) {
                    POID p = mapToJavaClassBasedPOID( dbTarget );
                    if( p != null ) targets.add( p.getFullID() );                    
                }
            }
            return targets;
        }
        return null;
    }
    
    /**
     * Accepts a POID, or any object whose toString parses as one; null yields null. The type part
     * is replaced with the Java class name, so a POID typed "Instance" comes back typed
     * "org.bradetia.binding.erm.Instance".
     */
    public static POID mapToJavaClassBasedPOID( Object dbTarget ) throws IllegalArgumentException, InvalidOIDException {
        POID p;
        if( dbTarget instanceof POID ){
            p = (POID)dbTarget;
        }
        else if( dbTarget == null ) return null;
        else {
            p = new POID( dbTarget.toString() );
        }
        try {
            p = p.withType( mapToJavaType( p.getTypeName() ).getName() );
        }
        catch( ClassNotFoundException ex ){
            throw new IllegalArgumentException( "cannot map target " + dbTarget + " to a valid type", ex );
        }
        return p;        
    }
    
    /**
     * Reverse of mapToJavaClassBasedPOID. It also accepts an ObjectInstance by taking its POID.
     * The type is shortened through mapToDataType, so "org.bradetia.binding.erm.Instance" becomes
     * "Instance" and other class names are kept whole.
     */
    public static POID mapToDataTypeBasedPOID( Object javaTypeBasedPOID ) throws IllegalArgumentException, InvalidOIDException {
        POID p;
        if( javaTypeBasedPOID instanceof POID ){
            p = (POID)javaTypeBasedPOID;
        }
        else if( javaTypeBasedPOID instanceof ObjectInstance ){
            p = ((ObjectInstance)javaTypeBasedPOID).getPOID();
        }
        else if( javaTypeBasedPOID == null ) return null;
        else {
            p = new POID( javaTypeBasedPOID.toString() );
        }
        p = p.withType( mapToDataType( p.getTypeName() ) );
        return p;        
    }
    
    /**
     * Slots keyed by object name. Entries are added only through addIOSIfAbsent and never removed
     * here, so a name keeps the same IOSlotRESTBased object for the life of this extent.
     */
    private final Map<String,IOSlotRESTBased> ioslots = new HashMap<>();
    
    public IOTypeExtentRESTBased( DirectoryEntryRESTBased parent, DbExtent entry ) {
        super( parent, entry );
    }

    @Override
    public void close() {
        // Only the underlying extent is handed to DbExtentClientImpl.evict; the ioslots map keeps
        // its entries.
        DbExtentClientImpl.evict( getDbExtent() );
    }

    private DbExtentClientImpl getDbExtent(){
        // Precondition: the DbExtent given to the constructor must be a DbExtentClientImpl,
        // otherwise this cast throws ClassCastException.
        return (DbExtentClientImpl)getDbEntry();
    }
    
    @Override
    public ContextRESTBased getContext(){
        // Extents are expected to sit directly under a ContextRESTBased.
        return (ContextRESTBased)getParent();
    }

    @Override
    public String getCommonName() throws DirectoryException {
        // The common name is the full Java class name of the extent's type, not the stored data
        // type name.
        return getErmType();
    }

    @Override
    public DBID getDBID() throws DirectoryException {
        return new RestDBID( getDbExtent().getURI() );
    }

    @Override
    public String getErmType() throws DirectoryException {
        try {
            // For example, a stored type name "Instance" yields
            // "org.bradetia.binding.erm.Instance". A lookup failure becomes a DirectoryException
            // carrying the stored name.
            return mapToJavaType( ((DbExtent)getDbEntry()).getTypeName() ).getName();
        }
        catch( ClassNotFoundException ex ){
            throw new DirectoryException( "retrieving type information for " + ((DbExtent)getDbEntry()).getTypeName() + " failed", ex );
        }
    }
    
    @Override
    public Class<? extends Instance> getAPIClass(){
        try {
            // The cast to Instance subclasses is unchecked, so a type that does not extend
            // Instance is not caught here.
            return (Class<? extends Instance>)Class.forName( getErmType() );            
        }
        catch( ClassNotFoundException ex ){
            throw new IllegalStateException( "cannot retrieve class information for " + getErmType() );
        }
    }

    /**
     * any IOSlot that matches the expression with '*' as wildcard.
     * @param namePattern name pattern with '*' as wildcard
     * @return the matching slots
     */
    public Set<IOSlot> getSlots( String namePattern ) {
        // Only the wildcard characters are translated; the rest of the pattern is used as a
        // regular expression. For example, "Pump*" becomes "Pump.*".
        namePattern = namePattern.replace( "*", ".*" ).replace( "\u25a4", ".*" ); // for now * is translated to '.*' and is reserved for use as wildcard            
        Pattern p = Pattern.compile( namePattern );
        // matches() must cover the whole name, so "Pump.*" accepts "Pump01" but not "XPump". The
        // call goes through getSlots(), which refreshes from the server first.
        Set<IOSlot> slots = getSlots().stream().filter( ios -> p.matcher( ios.getCommonName() ).matches() ).collect( Collectors.toSet() );
        return slots;        
    }

    @Override
    public Collection<IOSlot> getSlots() throws DirectoryException {
        // it would be better to populate the map at startup
        Collection<DbObject> dbos = getDataClient().getObjects( getDbExtent() );
        for( DbObject dbo : dbos ){
            addIOSIfAbsent( dbo );
        }
        // The view is read-only yet backed by the map, so it reflects slots added later by
        // getSlot.
        return Collections.unmodifiableCollection( ioslots.values() );
    }

    public IOSlot getSlot( String name ) throws DirectoryException {
        // Cache hit: no server call is made.
        IOSlotRESTBased ios = ioslots.get( name );
        if( ios == null ){
            // On a miss, the named object version is fetched. A null answer leaves ios null, and
            // the method returns null.
            DbObjectVersion dbov = getDataClient().getObject( getDbExtent(), name );
            if( dbov != null ){
                // register the object version with the context as well
                getContext().addIOEntryIfAbsent( dbov );
                DbObject dbo = dbov.getObject();
                // The slot is built from the version's DbObject, so later calls with this name
                // return the cached slot.
                ios = addIOSIfAbsent( dbo );
            }
        }
        return ios;
    }
    
    protected IOSlotRESTBased addIOSIfAbsent( DbObject dbo ){
        // computeIfAbsent keeps the first slot created for a name. A later DbObject with the same
        // name does not replace it.
        return ioslots.computeIfAbsent( dbo.getName(), key -> new IOSlotRESTBased( this, dbo ) );        
    }
    
    @Override
    protected Map<POID<? extends Instance>, DbObjectVersion> doSearchPOIDWithAttr(
            DirectoryEntryRESTBased entry, FilterExpression filter, String attrName,
            boolean includeVersions, boolean includeExts, boolean includeRetired ) throws DirectoryException {
        // With no filter, the search covers the whole API class of this extent.
        if( filter == null ){
            filter = new FilterExpression( getAPIClass() );
        }
        else if( Boolean.class.isAssignableFrom( filter.getResultType() ) ){
            // A Boolean-typed filter is rebuilt with the same operands, operator and parameter,
            // but bound to this extent's class. Filters of any other result type are passed on
            // unchanged.
            filter = new FilterExpression( getAPIClass(), filter.getOp1(), filter.getOperator(), filter.getOp2(), filter.getParameter() );
        }
        return getContext().doSearchPOIDWithAttr( entry, filter, attrName, includeVersions, includeExts, includeRetired );
    }
    
    @Override
    protected Map<POID, DirectoryEntryRESTBased> subEntries(){
        Map<POID, DirectoryEntryRESTBased> subEntries = new HashMap<>();
        // Keyed by each slot's POID; if two slots share a POID, the later put wins. Each slot is
        // cast to DirectoryEntryRESTBased.
        getSlots().stream().forEach( s -> { DirectoryEntryRESTBased based = subEntries.put( s.getPOID(), (DirectoryEntryRESTBased)s ); });
        return subEntries;
    }

}
