/*
 * Presents one remote context, reached through a REST data client, as a directory Context. It
 * keeps three per-instance caches: information-object entries keyed by POID, type extents keyed by
 * type name, and event logs keyed by category name. Lookups check the cache first and, on a miss,
 * ask the data client and insert the result with computeIfAbsent, so repeated lookups return one
 * wrapper per key. Retirement, event creation and searches all work through these caches or the
 * data client. close() empties all three caches, closing each wrapper, and then evicts the remote
 * context from the client-side cache.
 */
package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.AlreadyRetiredException;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.DirectoryEventListener;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.rest.RestDBID;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Product;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbExtentClientImpl;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.geom.Vectors;

/**
 * Context whose remote entry, held by the parent class, is a DbContextClientImpl; getDbContext
 * casts that entry back.
 */
public class ContextRESTBased
        extends DirectoryEntryRESTBased
        implements Context {
    static private final org.apache.log4j.Logger
            log = org.apache.log4j.Logger.getLogger(ContextRESTBased.class);
    /**
     * Extent wrappers keyed by the extent's type name; entries are added only by addIOTIfAbsent,
     * under this map's monitor.
     */
    private final transient Map<String, IOTypeExtentRESTBased>
            typeExtents = new HashMap<>();
    /**
     * Information-object entries keyed by POID, guarded by synchronizing on the map itself. The
     * active and retired forms of one object can sit under different keys, so getIOEntry checks
     * both.
     */
    private final Map<POID<?>, InformationObjectEntryRESTBased> infoObjects;
    private ProductRESTBased productContext;

    /**
     * Event log wrappers keyed by category name, which is the remote log's event type.
     */
    private final transient Map<String, EventLogRESTBased>
            eventLogs = new HashMap<>();

    public ContextRESTBased(DirectoryEntryRESTBased parent, DbContext dbContext) {
        super( Objects.requireNonNull(parent, "valid parent required")
             , Objects.requireNonNull(dbContext, "valid remote DbContext required")
        );
        
        infoObjects = new HashMap<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void close () {
        // Each wrapper is closed before iterator.remove drops it; removing through the iterator
        // avoids the ConcurrentModificationException that map.remove inside a for-each would
        // raise.
        Iterator<Map.Entry<POID<?>, InformationObjectEntryRESTBased>>
                iterator = infoObjects.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<POID<?>, InformationObjectEntryRESTBased> ioEntry = iterator.next();
            ioEntry.getValue().close();
            iterator.remove();
        }

        Iterator<Map.Entry<String, IOTypeExtentRESTBased>>
                iterator1 = typeExtents.entrySet().iterator();
        while (iterator1.hasNext()) {
            final Map.Entry<String, IOTypeExtentRESTBased> iotEntry = iterator1.next();
            iotEntry.getValue().close();
            iterator1.remove();
        }

        Iterator<Map.Entry<String, EventLogRESTBased>>
                iterator2 = eventLogs.entrySet().iterator();
        while (iterator2.hasNext()) {
            final Map.Entry<String, EventLogRESTBased> evlEntry = iterator2.next();
            evlEntry.getValue().close();
            iterator2.remove();
        }

        // The remote context is evicted from the client cache only after every cached child
        // wrapper has been closed and dropped.
        DbContextClientImpl.evict(getDbContext());
    }

    public String getDescription () {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDescription (String description) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DbContextClientImpl getDbContext() {
        return (DbContextClientImpl) getDbEntry();
    }

    @Override
    public DBID getDBID() throws DirectoryException {
        // The DBID is built from the remote context's URI.
        return new RestDBID(getDbContext().getURI());
    }

    @Override
    public String getCommonName() throws DirectoryException {
        return getDbContext().getContextName();
    }

    @SuppressWarnings("unchecked")
    public boolean isRetired(POID poid) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public IOTypeExtent getIOTypeExtent (String typeName) throws DirectoryException {
        // Maps the type name to its remote data type and builds an extent client for it. If a
        // wrapper for that extent's type name is already cached, the cached one is returned and
        // the newly built extent is discarded.
        return addIOTIfAbsent(
                DbExtentClientImpl.of(getDbContext(), IOTypeExtentRESTBased.mapToDataType(typeName)));
    }

    public Set<IOTypeExtent> getIOTypeExtents () throws DirectoryException {
        // Fetches every extent of this context from the server and routes each type name through
        // getIOTypeExtent, so the set holds the cached wrappers rather than new ones.
        final List<DbExtent> extents = getDataClient().getExtents(getDbContext());
        Set<IOTypeExtent> tex = new HashSet<>();
        for (DbExtent extent : extents) {
            tex.add(getIOTypeExtent(extent.getTypeName()));
        }

        return tex;
    }

    /**
     * Gathers the latest entry of any POID from each slot of the extent. Slots with no entry are
     * skipped, so the list can be shorter than the slot count. The cast requires every slot entry
     * to be REST-based.
     */
    protected List<DirectoryEntryRESTBased> getObjectsOfType(IOTypeExtent typeExtent) {
        List<DirectoryEntryRESTBased> objects = new ArrayList<>();

        final Collection<org.bradetia.directory.schema.IOSlot>
                productIOSs = typeExtent.getSlots();
        for (org.bradetia.directory.schema.IOSlot productIOS : productIOSs) {
            final InformationObjectEntryRESTBased
                    latestEntry = (InformationObjectEntryRESTBased) productIOS.getLatestEntry(POID.ANY);
            if (latestEntry != null) objects.add(latestEntry);
        }

        return objects;
    }

    /**
     * Returns the live cache map, so any change a caller makes alters this context's cache.
     */
    protected synchronized Map<POID<?>, InformationObjectEntryRESTBased>  getIOEntries () {
        return infoObjects;
    }

    // event listeners (categories, logs, etc) //

    public Map<String, EventCategory> getEventCategories() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @SuppressWarnings("unchecked")
    public POID latestVersion (POID id, boolean nonRetired) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Marks an object retired and returns its entry. Wildcard and version-condition POIDs are
     * rejected, and X500 links are retired directly on their entry. For an information object, the
     * retired form of its POID is looked up. If that form is already retired, the call fails
     * unless the new effectivity reaches products the existing one does not.
     */
    @SuppressWarnings("unchecked")
    public DirectoryEntryRESTBased retire (POID poid, String rcid, String creator, Product productContext, Effectivity effectivity) {
        if (poid.isWildcard()) {
            throw new DirectoryException("can't retire based on wildcard POID " +poid.toString());
        }

        if (poid.isVC()) {
            throw new DirectoryException("can't retire a version condition POID " +poid.toString());
        }

        // Link entries skip the effectivity checks below; a missing link is an error rather than a
        // null result.
        if (poid.isA(X500EntryLink.class)) {
            final DirectoryEntryRESTBased entry = (DirectoryEntryRESTBased)getEntry(poid);
            if (entry == null) {
                throw new DirectoryException("trying to retire non-existent X500EntryLink " +poid);
            }

            entry.setRetired(rcid, true);
            return entry;
        }

        InformationObjectEntryRESTBased ioe = getIOEntry(poid);
        if (ioe == null) {
            throw new DirectoryException("trying to retire non-existent InformationObject " +poid);
        }

        // toRetired gives the end-of-life key under which an already retired version of the same
        // object would be found.
        final POID eolPOID = poid.toRetired();
        final InformationObjectEntryRESTBased eolIOE = getIOEntry(eolPOID);
        if (eolIOE != null && eolIOE.isRetired()) {
            final Effectivity existingEffectivity = eolIOE.getEffectivity();
            boolean alreadyRemoved = true;

            // A GLOBAL retirement already covers every product, so alreadyRemoved stays true and
            // the call ends in AlreadyRetiredException.
            if (existingEffectivity != Effectivity.GLOBAL) {
                final Context context = getInfoDir().getContextByRCID( poid.getRCID() );
                // For a scoped existing retirement, a null requested effectivity lets the
                // retirement go ahead instead of failing.
                if (effectivity == null) alreadyRemoved = false;
                else {
                    final Set<POID> existingEffectiveProducts = context.getEffectiveProducts(existingEffectivity);
                    final Set<POID> requestedEffectiveProducts = context.getEffectiveProducts(effectivity);

                    // There is something left to retire only when the requested products are not a
                    // subset of those already covered. For example, existing {A,B} with requested
                    // {A,C} leaves C uncovered, so the scopes are merged; a request of {A} alone
                    // would fail as already retired.
                    if (!existingEffectiveProducts.containsAll(requestedEffectiveProducts)) {
                        final List<Effectivity.Scope>
                                existingScopes = new ArrayList<>(existingEffectivity.getScopes());
                        // Requested scopes go in first. Existing scopes whose names match a
                        // requested one are then removed from existingScopes, and only the
                        // unmatched remainder is appended, so the requested flags win on a name
                        // match.
                        final Effectivity combinedEffectivity = new Effectivity();

                        for (Effectivity.Scope scope : effectivity.getScopes()) {
                            combinedEffectivity.addScope((POID) scope, scope.isInheritable());
                        }

                        // drop existing scopes already requested; narrowing an inheritable scope is refused
                        for (Iterator<Effectivity.Scope> existingScopeIter = existingScopes.iterator(); existingScopeIter.hasNext(); ) {
                            final Effectivity.Scope existingScope = existingScopeIter.next();
                            boolean found = false;

                            for (Effectivity.Scope requestedScope : combinedEffectivity.getScopes()) {
                                if (existingScope.getName().equals(requestedScope.getName())) {
                                    // For example, an existing inheritable scope P with a
                                    // requested non-inheritable P throws. The reverse,
                                    // non-inheritable replaced by inheritable, is accepted and the
                                    // requested inheritable scope is kept.
                                    if (existingScope.isInheritable() && !requestedScope.isInheritable()) {
                                        throw new AlreadyRetiredException("can't un-retire effective product scopes");
                                    }

                                    found = true;
                                    existingScopeIter.remove();
                                    break;
                                }
                            }
                        }

                        // Existing scopes with no requested counterpart are carried over with
                        // their own inheritability flags.
                        for (Effectivity.Scope additionalScope : existingScopes) {
                            combinedEffectivity.addScope((POID) additionalScope, additionalScope.isInheritable());
                        }

                        effectivity = combinedEffectivity;
                        alreadyRemoved = false;
                    }
                }
            }

            if (alreadyRemoved) throw new AlreadyRetiredException("object " +poid+ " already retired");
        }

        // ioe.getPOID() is read after setRetired, so the entry is cached under whatever POID it
        // reports once retired.
        ioe.setRetired(rcid, true);

        synchronized(infoObjects) {
            infoObjects.put(ioe.getPOID(), ioe);
        }

        return ioe;
    }

    /**
     * Checks the cache and then the server. When the server has no such log, the cache is left
     * unchanged and null is returned, which addEventCategory and addEvent use to detect an unknown
     * category.
     */
    public EventCategory getEventCategory(String name) throws DirectoryException {
        EventLogRESTBased evLog = eventLogs.get(name);
        if (evLog == null) {
            final DbEventLog dbel = getDataClient().getEventLog(getDbContext(), name);
            if (dbel != null) {
                // computeIfAbsent keeps any wrapper stored under this name between the get above
                // and this point.
                evLog = eventLogs.computeIfAbsent(name, n -> new EventLogRESTBased(this, dbel));
            }
        }

        return evLog;
    }

    /**
     * Creates the log on the server only when neither the cache nor the server has a category of
     * this name; an existing one raises IllegalStateException and nothing is created.
     */
    public void addEventCategory (EventCategory ec) throws DirectoryException {
        if (getEventCategory(ec.getName()) == null) {
            final DbEventLogTemplate dbEvLogTempl = new DbEventLogTemplate(getDbContext(),
                                                                           ec.getName(), ec.getDescription(), ec.getStateDefinitions());
            final DbEventLog dbel = getDataClient().createEventLog(dbEvLogTempl);
            eventLogs.computeIfAbsent(ec.getName(), n -> new EventLogRESTBased(this, dbel));
        } else {
            throw new IllegalStateException("EventCategory " +ec.getName()+ " already exists in Context " +getCommonName());
        }
    }

    public EventLog getEventLog (EventCategory ec) throws DirectoryException {
        // The cast relies on the wrapper returned by getEventCategory also being an EventLog; an
        // unknown category yields null.
        return (EventLog) getEventCategory(ec.getName());
    }

    public List<EventLog> getEventLogs () throws DirectoryException {
        // Wraps any server log not yet cached. The result is a read-only copy of every cached log,
        // so logs cached earlier are still included even if the server no longer lists them.
        final List<DbEventLog> dbels = getDataClient().getEventLogs(getDbContext());
        for (DbEventLog dbel : dbels) {
            if (!eventLogs.containsKey(dbel.getEventType())) {
                eventLogs.computeIfAbsent( dbel.getEventType(), n -> new EventLogRESTBased(this, dbel) );
            }
        }

        return Collections.unmodifiableList(new ArrayList<>(eventLogs.values()));
    }

    public void addEvent (Event event) {
        // An event whose category has no log in the cache or on the server raises
        // DirectoryException instead of being dropped.
        final EventLog eventLog = getEventLog(event.getCategory());
        if (eventLog == null) {
            throw new DirectoryException("trying to fire event of unknown category " +event.getCategory()+ " in project " +getCommonName());
        } else eventLog.addEvent(event);
    }

    public Event createEvent (State state, Priority prio, AccessPoint ap, Collection targets) {
        // The event is appended to its category's log before it is returned; an unknown category
        // throws, so no event is returned in that case.
        final Event event = new EventInstance(state, prio, ap, null, targets);
        addEvent(event);

        return event;
    }

    public Event createEvent(EventCategory category, String stateName, Priority prio, AccessPoint ap, Collection targets) {
        // The state is built by the category from its name, then the call goes to the state-based
        // overload.
        final State state = category.createState(stateName);
        return createEvent(state, prio, ap, targets);
    }

    public void addEventListener(DirectoryEventListener listener, EventCategory evc, TimeStamp since) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeEventListener (DirectoryEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    // context Product //
    public void setProductContext (Product product) throws UnsupportedOperationException {
        // Stores the product as given; null is accepted, and any Product that is not REST-based
        // fails the cast with ClassCastException.
        productContext = (ProductRESTBased) product;
    }

    public Product getProductContext () {
        return productContext;
    }

    public void setProductContext(org.bradetia.binding.erm.Product productIO) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<POID> getEffectiveProducts(Effectivity effectivity) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    // X500 aspects //

    public DirectoryEntry getEntry (POID poid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String mapX500RCID (String rcid, Class<? extends BoundObjectInstance> type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Looks up the given POID, then its opposite lifecycle form: the active form for an
     * end-of-life POID, the retired form otherwise. For example, asking for an active POID also
     * finds an entry cached by retire under its retired key. Only when both lookups miss is the
     * server asked; its version is cached under the requested POID, and null is returned if the
     * server has none.
     */
    public <T extends ObjectInstance> InformationObjectEntryRESTBased getIOEntry(POID<T> poid) {
        InformationObjectEntryRESTBased ioe;
        synchronized (infoObjects) {
            ioe = infoObjects.get(poid);

            if (ioe == null) {
                final POID actualPOID = poid.isEOL() ? poid.toActive() : poid.toRetired();
                ioe = infoObjects.get(actualPOID);
            }
        }

        // The remote call runs outside the lock, so other cache lookups are not blocked;
        // computeIfAbsent then keeps any entry cached for this POID in the meantime.
        if (ioe == null) {
            final DbObjectVersion dbov = getDataClient().getObjectVersion(getDbContext(), poid);
            if (dbov != null) {
                synchronized(infoObjects) {
                    ioe = infoObjects.computeIfAbsent(poid, p -> new InformationObjectEntryRESTBased(this, dbov));
                }
            }
        }

        return ioe;
    }

    @SuppressWarnings("unchecked")
    public InformationObjectEntryRESTBased addIOEntryIfAbsent(DbObjectVersion dbov) {
        final InformationObjectEntryRESTBased ioe;
        synchronized(infoObjects) {
            // The wrapper class is chosen from the POID's type: product types get
            // ProductRESTBased, everything else a plain entry. If the POID is already cached, that
            // entry is returned and the given version data is discarded.
            ioe = infoObjects.computeIfAbsent(dbov.getPOID(),
                                              p -> org.bradetia.binding.erm.Product.class.isAssignableFrom(dbov.getPOID().getType())
                                                    ? new ProductRESTBased(this, dbov)
                                                    : new InformationObjectEntryRESTBased(this, dbov));
        }

        return ioe;
    }

    @SuppressWarnings("unchecked")
    public IOTypeExtentRESTBased addIOTIfAbsent(DbExtent dbext) {
        final IOTypeExtentRESTBased ioe;
        synchronized(typeExtents) {
            // Keyed by type name, so two extents with the same type name share the first wrapper
            // created.
            ioe = typeExtents.computeIfAbsent( dbext.getTypeName(), __ -> new IOTypeExtentRESTBased(this, dbext) );
        }

        return ioe;
    }

    /** this call returns a map of matching poids to their corresponding object versions
     *
     * @param filter FilterExpression
     * @param includeVersions boolean -- set this flag to true to return
     *   all versions that match the filter. when using this flag, most
     *   large context queries will be time and resource-intensive
     * @return Map[ (POID, DbObjectVersion), ...+]
     * @throws DirectoryException
     */
    @Override
    protected Map<POID<? extends Instance>, DbObjectVersion> doSearchPOIDWithAttr(DirectoryEntryRESTBased ctxEntry,
                                                                                  FilterExpression filter, String attrName, boolean includeVersions,
                                                                                  boolean includeExts, boolean includeRetired) throws DirectoryException {
        final Map<POID<? extends Instance>, DbObjectVersion> poidsMap = new HashMap<>();
        Map<POID<? extends Instance>, POID> poidExtVersionMap = null;

        if (!includeExts) {
            poidExtVersionMap = new HashMap<>();
        }

        final DbQuery query = new DbQuery(filter);
        // Without includeVersions, the server returns only the latest version of each matching
        // object.
        query.setIncludeLatestVersionOnly(!includeVersions);
        query.setIncludeExtensions(includeExts);
        query.setIncludeRetiredVersions(includeRetired);

        // The root-base names are never requested as the extra attribute. For example, attrName
        // "name" gives ("rootBase","name") with extensions and ("name") without; a null or
        // root-base attrName gives ("rootBase") or no names at all.
        if (attrName != null && !attrName.equals("tgisRootBase") && !attrName.equals("rootBase")) {
            if (includeExts) query.setReturningAttributeNames("rootBase", attrName);
            else query.setReturningAttributeNames(attrName);
        } else {
            if (includeExts) query.setReturningAttributeNames("rootBase");
            else query.setReturningAttributeNames();
        }

        // The DN lookup and message are built only when one of the two loggers has debug enabled.
        if (queryLog.isDebugEnabled() || log.isDebugEnabled()) {
            final String debugMsg = "doSearchPOIDWithAttr(): " +ctxEntry.getDBID().toDN()+ ", query '" +query+ "'";
            log.debug(debugMsg); queryLog.debug(debugMsg);
        }

        long startTime = System.nanoTime();

        final DbQueryResult dbQueryResult = getDataClient().queryObjectVersions(ctxEntry.getDbEntry(), query);
        for (DbObjectVersion dbqItem : dbQueryResult) {
            // A repeated POID in the result replaces the earlier item, so the map can be smaller
            // than dbQueryResult.size(), which the debug message reports side by side.
            poidsMap.put( dbqItem.getPOID(), dbqItem );
        }

        // Elapsed nanoseconds; dividing by 1e6 gives milliseconds, so 2,500,000 ns is logged as
        // 2.5 ms.
        long queryDuration = System.nanoTime() - startTime;

        if (queryLog.isDebugEnabled() || log.isDebugEnabled()) {
            // SLOW_QUERY_TIMELIMIT is compared against nanoseconds, so it must be given in that
            // unit.
            if (queryDuration > SLOW_QUERY_TIMELIMIT) {
                log.debug("****** slow query:");
                queryLog.debug("****** slow query:");
            }

            final String debugMsg = "doSearchPOIDWithAttr(): " +poidsMap.size()+ " matching entries (from " +dbQueryResult.size()+ " returned) retrieved in " + Vectors.round(queryDuration / 1e6, 1e3) + " ms";

            log.debug(debugMsg); queryLog.debug(debugMsg);
        } else {
            // With debug logging off, a slow query still logs a warning that includes the DN and
            // the query.
            if (queryDuration > SLOW_QUERY_TIMELIMIT) {
                final String qMsg = "doSearchPOIDWithAttr(): " +ctxEntry.getDBID().toDN()+ ", include versions " +includeVersions+ " '" +query+ "'";
                log.warn("slow query detected: (" + Vectors.round(queryDuration / 1e6, 1e3)+ " ms) - " +qMsg);
            }
        }

        return poidsMap;
    }

    @Override
    protected Map<POID, DirectoryEntryRESTBased> subEntries() {
        // Maps each extent's POID to its wrapper; the cast requires REST-based extents, and an
        // extent with a POID already present replaces the earlier one.
        final Map<POID, DirectoryEntryRESTBased> subEntries = new HashMap<>();

        getIOTypeExtents().forEach( iot -> {
            final DirectoryEntryRESTBased based = subEntries.put(iot.getPOID(), (DirectoryEntryRESTBased) iot);
        });

        return subEntries;
    }
}
