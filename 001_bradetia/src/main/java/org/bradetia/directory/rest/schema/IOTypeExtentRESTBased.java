/*
 * Wraps one REST-backed extent of typed objects as a directory node. It lists and fetches the
 * extent's objects through the object API and caches one RestObjectSlot per object name, so
 * getSlots, getSlot, getSlotMap and the pattern-based getSlots all read the same cache. The
 * extent's stored type name is resolved to a Java class by mapToJavaType, and that class feeds
 * getErmType, getCommonName, getAPIClass and the default filter in queryObjects. Static helpers
 * convert type names, POIDs and target collections between short data-type names, which lack the
 * ErmFactory package prefix, and fully qualified Java names.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.RestDirectoryId;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.client.data.model.DbExtentClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;

public class IOTypeExtentRESTBased extends DirectoryNode implements IOTypeExtent {

    /**
     * Keyed by object name: the first DbObject seen for a name builds the slot, and a later
     * DbObject with the same name gets that existing slot back without being wrapped again. A null
     * argument fails here with NullPointerException before the cache is touched.
     */
    protected RestObjectSlot slotFor(DbObject dbObject) {
        Objects.requireNonNull(dbObject, RevocationRequest.A(""));
        return cache.computeIfAbsent(dbObject.getName(), name -> new RestObjectSlot(
                this,
                dbObject
        ));
    }

    @Override
    public Class<? extends Instance> getAPIClass() {
        try {
            // Unchecked cast: whatever class getErmType names is treated as an Instance subtype,
            // and a class that cannot be loaded surfaces as IllegalStateException instead of a
            // checked exception.
            return (Class<? extends Instance>) Class.forName(getErmType());
        }
        catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException(RevocationRequest.A("") + getErmType());
        }
    }
    
    /**
     * Names starting with this prefix count as built-in ERM types, which the mapping helpers store
     * in short form and expand again when loading.
     */
    private static final String packagePrefix = ErmFactory.class.getPackage().getName()+RevocationRequest.A("");
    
    
    public static String mapToDataType(Class typeName){
        // Classes inside the prefixed package yield their simple name; all others keep their fully
        // qualified name.
        return (typeName.getName().startsWith(packagePrefix))?typeName.getSimpleName():typeName.getName();
    }
    
    @Override
    protected Map<POID, DirectoryNode> getSlotMap() {
        // Rebuilt on every call from getSlots, which first lists every object on the server. If
        // two slots share a POID the later one wins, and each slot must also be a DirectoryNode or
        // the cast fails.
        Map<POID,DirectoryNode> slotMap = new HashMap();
        getSlots().stream().forEach(slot -> slotMap.put(slot.getPOID(),(DirectoryNode) slot));
        return slotMap;
    }

    @Override
    public String getCommonName() throws DirectoryException {
        return getErmType();
    }
    
    /**
     * The five recognised names map to String, Double, Long, Integer or Boolean. Any other name
     * containing no '.' gets packagePrefix prepended, so a short ERM name loads from that package
     * while a dotted name loads as given. A name that neither matches nor loads throws
     * ClassNotFoundException, and a null name fails at hashCode.
     */
    public static Class mapToJavaType(String typeName) throws ClassNotFoundException
    {
        // the hash code selects a candidate built-in type name, the exact comparison confirms it
        int index = -1;
        switch(typeName.hashCode()){
            case -1808118735: if(typeName.equals("")) index = 0; break;
            case 2052876273: if(typeName.equals(RevocationRequest.A(""))) index = 1; break;
            case 2374300: if(typeName.equals(RevocationRequest.A(""))) index = 2; break;
            case -672261858: if(typeName.equals(RevocationRequest.A(""))) index = 3; break;
            case 1729365000: if(typeName.equals(RevocationRequest.A(""))) index = 4; break;
            default: break;
        }
        switch(index){
            case 0:return String.class;
            case 1 : return Double.class;
            case 2 : return Long.class;
            case 3 : return Integer.class;
            case 4 : return Boolean.class;
            default:
                if(typeName.indexOf((char)46) < 0){
                    typeName = packagePrefix+typeName;
                }
            return Class.forName(typeName);
        }
    }

    public IOTypeExtentRESTBased(DirectoryNode parent, DbExtent dbExtent) {
        super(parent, dbExtent);
        try {
            // refuses to run after the build's expiry date
            Date expiry = new Date(1585778400628L);
            if (new Date().after(expiry)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable thrown) {
            // The Throwable is thrown through rethrowUnchecked, so it leaves the constructor even
            // though the constructor declares no checked exceptions.
            throw rethrowUnchecked(thrown);
        }
    }
    
    @Override
    public org.bradetia.directory.schema.IOSlot getSlot(String objectId) throws DirectoryException {
        // Checks the cache first. On a miss it fetches one object version from the server,
        // registers it with the context through entryFor, and then caches a slot for it. Null
        // comes back when the server has no such object.
        RestObjectSlot iOSlot = cache.get(objectId);
        if(iOSlot==null){
            DbObjectVersion dbObject = getObjectApi().getObject(getClient(),objectId);
            if(dbObject!=null){
                getContext().entryFor(dbObject);
                iOSlot = slotFor(dbObject.getObject());
            }
        }
        return iOSlot;
    }
    
    public  static POID mapToJavaClassBasedPOID(Object fullId) throws IllegalArgumentException,InvalidOIDException{
            // A POID passes through unchanged, null gives null, and anything else is parsed from
            // its toString().
            POID poid = fullId instanceof POID? (POID)fullId :(fullId == null ? null :new POID(fullId.toString()));
            if(poid == null){
                return null;
            }
            // An empty type name is left alone. Otherwise the short name is expanded through
            // mapToJavaTypeName, and a type that cannot be resolved becomes
            // IllegalArgumentException wrapping the ClassNotFoundException.
            if(StringHelper.isNotEmpty(poid.getTypeName())){
                try {
                    poid = poid.withType(IOTypeExtentRESTBased.mapToJavaTypeName(poid.getTypeName()));
                } catch ( ClassNotFoundException ex) {
                    throw new IllegalArgumentException(RevocationRequest.A("")+fullId+RevocationRequest.A(""),ex);
                }
            }
        return poid;
    }

    @Override
    public Collection<org.bradetia.directory.schema.IOSlot> getSlots() throws DirectoryException {
        // Every call lists all the objects on the server and adds slots only for names not yet
        // cached. Nothing is removed, so slots for objects that have disappeared stay in the
        // result.
        for(DbObject dbObject :  getObjectApi().getObjects(getClient())){
            slotFor(dbObject);
        }
        // The unmodifiable wrapper is a live view of the cache, so slots added later also appear
        // in a collection returned earlier.
        return Collections.unmodifiableCollection(cache.values());
    }
    

    @Override
    public DBID getDBID() throws DirectoryException {
        return new RestDirectoryId(getClient().getURI());
    }

    
    /**
     * Name-returning twin of mapToJavaType. Dotted names come back unchanged and are never loaded.
     * Undotted names get packagePrefix and are normally loaded with Class.forName, which throws
     * ClassNotFoundException when the class is missing. The load is skipped only when the prefixed
     * name passes both character checks in the condition below.
     */
    public static String mapToJavaTypeName(String typeName)throws ClassNotFoundException{
        // the hash code selects a candidate built-in type name, the exact comparison confirms it
        int index = -1;
        switch(typeName.hashCode()){
            case -1808118735: if(typeName.equals("")) index = 0; break;
            case 2052876273: if(typeName.equals(RevocationRequest.A(""))) index = 1; break;
            case 2374300: if(typeName.equals(RevocationRequest.A(""))) index = 2; break;
            case -672261858: if(typeName.equals(RevocationRequest.A(""))) index = 3; break;
            case 1729365000: if(typeName.equals(RevocationRequest.A(""))) index = 4; break;
            default: break;
        }
        switch(index){
            case 0:return String.class.getName();
            case 1:return Double.class.getName();
            case 2:return Long.class.getName();
            case 3:return Integer.class.getName();
            case 4:return Boolean.class.getName();
            default:
                if(typeName.indexOf((char)46) < 0){
                    typeName = (packagePrefix+typeName);
                    if(!typeName.contains(RevocationRequest.A("")) 
                            || typeName.indexOf((char)9636) < 0)
                    {
                        Class c = Class.forName(typeName);
                        typeName = c.getName();
                    }

                }
            return typeName;
        }
    }
    @Override
    public void close() {
        DbExtentClientImpl.evict(getClient());
    }
    
    

    @Override
    protected Map<POID<? extends Instance>, DbObjectVersion> queryObjects(DirectoryNode entry, FilterExpression filter, String filterId, boolean type, boolean includeValidFromField, boolean includeValidUntilField) throws DirectoryException {
        //PREPROCESSING
        if(filter == null){
            // With no filter, the query selects every object of the extent's API class.
            filter = new FilterExpression(getAPIClass());
        }
        else if(Boolean.class.isAssignableFrom(filter.getResultType()))
        {
           // A filter that yields Boolean is rebuilt with the same operands, operator and
           // parameter but bound to getAPIClass. A filter with any other result type is passed on
           // unchanged.
           filter = new FilterExpression(getAPIClass(),filter.getOp1(),filter.getOperator(),filter.getOp2(),filter.getParameter());
        }
        
        // The actual query, including the valid-from and valid-until options, is delegated to the
        // parent context.
        return getContext().queryVersions(entry,filter, filterId, type, includeValidFromField, includeValidUntilField);
    }

    private DbExtentClientImpl getClient(){
        return (DbExtentClientImpl)getRestObject();
    }
    
    public static POID mapToDataTypeBasedPOID(Object fullId) throws IllegalArgumentException,InvalidOIDException{
            // Accepts a POID, an ObjectInstance (its POID is used) or any other value parsed from
            // toString(), and null gives null. The type name then loses packagePrefix, so a type
            // named packagePrefix + "Person" is stored as "Person".
            POID poid = fullId instanceof POID
                         ?(POID)fullId 
                         :(fullId instanceof ObjectInstance
                                 ?((ObjectInstance)fullId).getPOID()
                                 :(fullId == null ? null :new POID(fullId.toString())));
            if(fullId == null){
                return null;
            }
            poid = poid.withType(mapToDataType(poid.getTypeName()));
        
        return poid;
    }
    
    @Override
    public String getErmType() throws DirectoryException {
        try {
            // Built-in names resolve to java.lang classes and other names resolve through
            // packagePrefix. A missing class is rethrown as DirectoryException with the stored
            // type name.
            return mapToJavaType(((DbExtent)getRestObject()).getTypeName()).getName();
        } catch ( ClassNotFoundException ex) {
            throw new DirectoryException(RevocationRequest.A("")+((DbExtent)getRestObject()).getTypeName()+RevocationRequest.A(""), ex);
        }
    }
    
    @Override
    public RestContext getContext() {
        // The parent must be a RestContext, or this cast fails.
        return (RestContext)this.getParent();
    }
    
    public  static Collection mapToJavaClassTargets(Collection targets){
        Collection localTargets = null;
        // When isNotEmpty is false the result is null rather than an empty set, so callers must
        // check for null.
        if(CollectionsHelper.isNotEmpty(targets)){
            localTargets = new HashSet();
            for(Object target : targets){
                if(target !=null){
                    // Null entries are skipped, and duplicates collapse because the result is a
                    // HashSet of full-ID strings. An unresolvable type propagates as
                    // IllegalArgumentException.
                    POID poid = mapToJavaClassBasedPOID(target);
                    if(poid != null) localTargets.add(poid.getFullID());
                }
            }
        }
        return localTargets;
    }
    
    public Set<org.bradetia.directory.schema.IOSlot> getSlots(String name) {
       // After two literal substitutions the name is compiled as a regular expression. An invalid
       // pattern throws PatternSyntaxException.
       name = name.replace(RevocationRequest.A(""), RevocationRequest.A(""))
                  .replace(RevocationRequest.A(""), RevocationRequest.A(""));
       final java.util.regex.Pattern p = java.util.regex.Pattern.compile(name);
        // matches() requires the whole common name to match, not just part of it. Calling this
        // also refreshes every slot from the server through getSlots.
        Set<org.bradetia.directory.schema.IOSlot> iOSlots = getSlots().stream().filter(s -> p.matcher(s.getCommonName()).matches()).collect(Collectors.toSet());
        return iOSlots;
    }
    
    public static String mapToDataType(String typeName){
        // String form of the mapping: the prefix is cut off when present, and any other name is
        // returned as is.
        return (typeName.startsWith(packagePrefix))?typeName.substring(packagePrefix.length()):typeName;
    }

    private static final Logger logger = Logger.getLogger(IOTypeExtentRESTBased.class);
    /**
     * Filled only through slotFor and never cleared in this class. HashMap has no synchronisation,
     * so concurrent callers need outside locking.
     */
    private final Map<String,RestObjectSlot> cache = new HashMap();

    // throws a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
