package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.naming.InvalidNameException;
import javax.naming.Name;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.directory.rest.RestDBID;
import org.bradetia.directory.schema.Context;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.ldap.LDAPFilterParser;
import org.bradetia.util.text.ParseException;

/**
 * This class is the abstract base class for REST backend representatives in memory.
 */

public abstract class DirectoryEntryRESTBased implements DirectoryEntry, ObjectInstance {

    /**
     * Reads the system property tgis.queryTimeout and falls back to 2*60*1000 = 120000 when it is
     * absent or not a number.
     */
    private static final Logger log = Logger.getLogger(DirectoryEntryRESTBased.class);
    public final static Logger queryLog = Logger.getLogger("org.bradetia.directory.queryLog");
    public static final long QUERY_TIMEOUT = Long.getLong("tgis.queryTimeout",2*60*1000); // 2 minutes
    /**
     * The trailing l makes the product a long: 50*60*1000000 = 3,000,000,000, which is above the
     * int maximum of 2,147,483,647.
     */
    public static final long SLOW_QUERY_TIMELIMIT = Long.getLong("tgis.querySlownessTimelimit",50*60*1000000l);
    private final DbEntry dbEntry;
    private final DirectoryEntryRESTBased parent;
    private POID poid;

    /**
     * Standard Constructor, to be used by concrete classes
     *
     * @param parent  the parent directory entry
     * @param entry     the associated REST client object (mandatory)
     */

    public DirectoryEntryRESTBased( DirectoryEntryRESTBased parent, DbEntry entry) {
        this.dbEntry = entry;
         this.parent = parent;
         this.poid = null;
    }

    public abstract void close();

    /**
     * Protected accessor for database entry
     *
     * @return the remote database entry representing this entry
     */

    DbEntry getDbEntry() {
        return dbEntry;
    }

    /**
     * Protected accessor for related database instance
     *
     * @return associated database instance
     */

    DbInstanceClientImpl getDbInstance() {
        // Walks up the parent chain until an entry that overrides this method answers. The result
        // is null when no ancestor overrides it.
        return Optional.ofNullable(this.parent)
                .map(DirectoryEntryRESTBased::getDbInstance).orElse(null);
    }

    /**
     * Accessor for related REST client
     *
     * @return related remote data client
     */

    DataClient getDataClient() {
        // Requires an ancestor that supplies a database instance, because getDbInstance() returns
        // null otherwise.
        return getDbInstance().getLocalInfoDir().getDataClient();
    }

    /**
     * Do not call this unless the caller knows what he is doing ...
     *
     * @param ts the timestamp to update the entry create date with
     */

    public void updateCreateTimeStamp(TimeStamp ts) {
        // intentionally does nothing; the created date is kept by the remote database
    }

    /**
     * Accessor for object class
     *
     * @return the corresponding LDAP objectClass attribute value
     * @throws DirectoryException when the operation fails
     */
    
    public String getObjectClass() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Accessor for DBID :
     * These correspond to the pathname of a directory object
     *
     * @return the respective directory object's DBID
     * @throws DirectoryException when the operation fails
     */

    @Override
    public DBID getDBID() throws DirectoryException {
        // The DBID is built from the remote entry's URI, so two in-memory entries for the same URI
        // have equal DBIDs.
        return new RestDBID(getDbEntry().getURI());
    }

    /**
     * Accessor for DBID of the parent directory object
     *
     * @return the respective parent directory object's DBID
     * @throws DirectoryException when the operation fails
     */

    public DBID getParentDBID() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Accessor for parent directory object
     *
     * @return the actual parent directory object
     */

    public DirectoryEntryRESTBased getParent() {
        return parent;
    }

    /**
     * Accessor for common name (distinguishing attribute value in RDN)
     *
     * @return the text value of the common name distinguishing attribute in the RDN
     * @throws DirectoryException when the operation fails
     */
    
    public String getCommonName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Accessor for creation timestamp
     *
     * @return the entry creation date/time
     * @throws DirectoryException when the operation fails
     */
    
    public TimeStamp getCreateTimestamp() throws DirectoryException {
        return DateHelper.toTimeStamp(this.dbEntry.getCreated());
    }

    /**
     * Accessor for last modification timestamp
     *
     * @return the entry modification date/time
     * @throws DirectoryException when the operation fails
     */
    
    public TimeStamp getModifyTimestamp() throws DirectoryException {
        // An entry without a modification date reports a freshly constructed TimeStamp instead of
        // null.
        return Optional.ofNullable(this.dbEntry.getModified())
                .map(DateHelper::toTimeStamp).orElse(new TimeStamp());
    }

    /**
     * operation to check if the directory entry is marked invalid ("retired") or not
     *
     * @return a boolean value specifying if this directory entry is marked invalid ("retired") or not
     * @throws DirectoryException when the operation fails
     */
    
    public boolean isRetired() throws DirectoryException {
        return false;
    }

    /**
     * operation to mark the directory entry invalid ("retired") or not
     *
     * @param newRCID the new RCID to set on the directory (null or empty string -> keep)
     * @param retired boolean flag indicating an invalid directory entry if true and a valid one otherwise
     * @throws DirectoryException when the operation fails
     */

    public void setRetired(String newRCID, boolean retired) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Accessor for all aliases that point to the same entity
     *
     * @return a Map with aliases for this directory entry (empty if none)
     */

    public Map<String,String> getAliases() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * set aliases that should point to the same entity
     *
     * @param aliases a Map with aliases the directory entry will have
     * @throws DirectoryException when the operation fails
     */

    public void setAliases(Map<String,String> aliases) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Accessor for associated information directory
     *
     * @return the information directory which contains this entry
     */

    @Override
    public InformationDirectoryREST getInfoDir() {
        // Delegates to the parent until an overriding ancestor answers. The result is null for a
        // chain with no such ancestor.
        return (InformationDirectoryREST) Optional.ofNullable(this.parent)
                .map(DirectoryEntryRESTBased::getInfoDir).orElse(null);
    }

    /**
     * Accessor for base entry of associated information directory (root entry suffix)
     *
     * @return the base entry of the information directory which contains this entry
     */

    public DirectoryEntry getBase() {
        return getInfoDir().getBaseEntry();
    }

    /**
     * Accessor for topmost scope containing this object
     *
     * @return full qualified literal containing this object i.e. the context for this entry or
     * a directory entry relating to the top-level domain scope context
     */

    public DirectoryEntry getToplevelScope() {
        // Returns this entry if it is a Context itself. Otherwise it climbs parents to the nearest
        // Context, or returns null when the root is passed without finding one.
        DirectoryEntryRESTBased tlsc = this;
        while (!(tlsc instanceof Context)) {
            tlsc = tlsc.parent;
            if (tlsc == null)
                return null;
        }
        return tlsc;
    }

    /**
     * Accessor for resolving an entry by name
     *
     * @param name the RDN of the entry to be searched (relative to this entry)
     * @return the entry representing the given RDN
     */

    public DirectoryEntry lookup(Name name) {
        // An empty name resolves to this entry itself.
        if (name.isEmpty())
            return this;
        RestDBID dbid;
        try {
            // The whole name is appended to this entry's DBID before the sub-entries are compared
            // against it.
            dbid = new RestDBID((RestDBID)this.getDBID(),name);
        } catch (InvalidNameException ex) {
            throw new DirectoryException("invalid composite name specified for lookup: " + name);
        }
        DirectoryEntryRESTBased entry = null;
        // Only direct sub-entries are compared, and the first one with an equal DBID wins. No
        // match gives null rather than an exception.
        for (DirectoryEntryRESTBased subEntry : subEntries().values())
            if (subEntry.getDBID().equals(dbid)) {
                entry = subEntry;
                break;
            }
        if (entry == null)
            return null;
        if (name.size() > 1) {
            // The first name component is consumed here and the rest is resolved relative to the
            // matched entry.
            Name subRdn = name.getSuffix(1);
            return entry.lookup(subRdn);
        } else
            return entry;
    }

    /**
     * Accessor for searching a subtree based on POIDs
     *
     * @param query the query string specifying a constraint for the search
     * @return a List of matching POIDs
     */

    public List<POID<? extends Instance>> searchPOID(String query) {
        return searchPOID(query,false);
    }

    public List<POID<? extends Instance>> searchPOID(FilterExpression query) {
        return searchPOID(query,false);
    }

    public List<POID<? extends Instance>> searchPOID(String query, boolean includeExtents) {
        // Only the matching POIDs are kept. The list order is the key iteration order of the
        // returned map.
        Map<POID<? extends Instance>,Object> result = searchPOID(query,null,includeExtents);
        return new ArrayList<>(result.keySet());
    }

    public List<POID<? extends Instance>> searchPOID(FilterExpression query, boolean includeExtents) {
        Map<POID<? extends Instance>,Object> result = searchPOID(query,null,includeExtents);
        return new ArrayList<>(result.keySet());
    }

    public Map<POID<? extends Instance>,Object> searchPOID(String query, String attr) {
        return searchPOID(query,attr,false);
    }

    public Map<POID<? extends Instance>,Object> searchPOID(FilterExpression out, String attr) {
        return searchPOID(out,attr,false);
    }

    public Map<POID<? extends Instance>, Object> searchPOID(String queryExpr, String attr, boolean includeExtents) {
        FilterExpression query;
        try {
            // A null or empty query string becomes a null filter. A parse failure is rethrown as
            // IllegalArgumentException carrying the parser message.
            query = StringHelper.isNullOrEmpty(queryExpr) ? null : LDAPFilterParser.convertToFilterExpression(queryExpr);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("query syntax error: " + ex.getMessage(), ex);
        }
        return searchPOID(query,attr,includeExtents);
    }

    public Map<POID<? extends Instance>, Object> searchPOID(FilterExpression query, String attr, boolean includeExtents) {
        // Searches below this entry for current, non-retired objects. The raw cast widens the
        // DbObjectVersion values to Object.
        return (Map)doSearchPOIDWithAttr(this, query, attr, false, includeExtents, false);
    }

    protected Map<POID<? extends Instance>, DbObjectVersion> doSearchPOIDWithAttr(DirectoryEntryRESTBased root,
                                                                             FilterExpression query, String attrName,
                                                                             boolean allVersions, boolean includeExts, boolean retired) throws DirectoryException {
        // The original root is passed up unchanged, so the search scope stays the entry the caller
        // started from while an ancestor performs it. An entry without a parent must override
        // this, because getParent() is null there.
        return getParent().doSearchPOIDWithAttr(root, query, attrName, allVersions, includeExts, retired);
    }

    /**
     * Operation for searching a subtree
     *
     * @param queryExpr the query string specifying a constraint for the search
     * @return a List of terminal entries below this one matching the given query.
     */
    
    public List<DirectoryEntry> search(String queryExpr) {
        log.info("query: " + queryExpr);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Operation for "ONELEVEL" searching a subtree
     *
     * @param queryExpr the query string specifying a constraint for the search
     * @return a List of child entries of this one matching the given query.
     */

    public List<DirectoryEntry> searchOneLevel(String queryExpr) {
        FilterExpression query;
        try {
            query = StringHelper.isNullOrEmpty(queryExpr) ? null : LDAPFilterParser.convertToFilterExpression(queryExpr);
            log.debug("searchOneLevel() query: " + query);
        } catch (ParseException ex) {
            throw new IllegalArgumentException("query syntax error",ex);
        }
        // Candidates are this entry's adapters (only at the base entry), its sub-entries and, for
        // a context, its IO type extents. The query filters only these direct children.
        List candidates = new ArrayList();
        if (getBase() == this)
            candidates.addAll(getInfoDir().getAdapters());
        candidates.addAll(this.subEntries().values());
        if (this instanceof ContextRESTBased)
            candidates.addAll(((ContextRESTBased)this).getIOTypeExtents());
        DirectoryEntryRESTSearchQuery searchQuery = new DirectoryEntryRESTSearchQuery(candidates,query);
        List<DirectoryEntry> result = (List<DirectoryEntry>)searchQuery.execute();
        return result;
    }

    /**
     * Operation for "ONELEVEL" searching a subtree
     *
     * @param queryExpr the query string specifying a constraint for the search
     * @return a List of child entries of this one matching the given query.
     */

    public List<DirectoryEntry> searchOneLevel(String queryExpr,boolean execute) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<POID<? extends Instance>> searchPOIDOneLevel(String query) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Operation for searching a subtree having a given base class
     *
     * @param baseClass the base (object class) qualification
     * @param queryExpr the query string specifying a constraint for the search
     * @return a List of entries below this one matching the given query
     */

    public List<DirectoryEntry> search(String baseClass, String queryExpr) {
        // queryExpr must itself be a parenthesised filter. For example, "person" and "(cn=a)" give
        // "(&(objectClass=person)(cn=a))".
        return this.search("(&(objectClass=" + baseClass + ")" + queryExpr + ")");
    }

    /************* generic ObjectInstance interface implementation *************/

    @Override
    public org.bradetia.binding.POID getPOID() {
        // The POID is computed on the first call and cached, so later calls return the same
        // object.
        if (poid == null) {
            poid = RestDBID.mapToMemoryPOID(this);
        }
        return poid;
    }

    public void commit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isCommitted() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * do *NOT* use !!! .. just implemented to fulfill the Comparable contract required by the ObjectSynchronizer ..
     *
     * @param t the object to compare with
     * @return an ordering value
     */

    @Override
    public int compareTo(ObjectInstance t) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /********* generic protected getter for sub-entries interface implementation ***********************/

    protected Map<POID,DirectoryEntryRESTBased> subEntries()  {
        // The default has no children. The empty map is immutable, so callers must not modify it,
        // and subclasses override this to expose their children.
        return Collections.EMPTY_MAP;
    }

}
