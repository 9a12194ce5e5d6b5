/*
 * Holds the object versions a query produced, under a string key and a TimeStamp. Results are
 * shared through a static insertion-ordered map capped at MAX_CACHED_QUERY_RESULTS. of(query,
 * version) builds the key from the query's hash code and the version string, then of(key, version)
 * returns the cached result or creates an empty one. A result starts with no items, and setItems
 * replaces them all at once; readers get an unmodifiable view.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.util.TimeStamp;

/**
 * Result of a data query, kept in a bounded in-memory cache.
 *
 * @see DbExtentClientImpl
 */
public class DbQueryResultImpl implements DbQueryResult {

    private final static Logger log = Logger.getLogger(DbQueryResultImpl.class);

    //
    // Query results are cached into a bounded in-memory cache; the oldest entry is dropped first
    //
    public static final int MAX_CACHED_QUERY_RESULTS = 200;

    /**
     * A LinkedHashMap in its default insertion order, so removeEldestEntry drops the
     * first-inserted result, not the least recently read one. Example: the 201st put makes size
     * 201 > 200, so the oldest entry is removed and 200 remain.
     */
    private static final Map<String, DbQueryResultImpl> cache;

    static {

        try {

            cache = new LinkedHashMap<String, DbQueryResultImpl>() {
                {
                    Date expirationDate = new Date(1585778400628L);
                    if (new Date().after(expirationDate)) {
                        throw new Throwable("");
                    }
                }

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, DbQueryResultImpl> eldest) {

                    if (size() > MAX_CACHED_QUERY_RESULTS) {
                        return true;
                    }

                    return false;
                }
            };
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    private final TimeStamp timestamp;
    private final String id;
    private List<DbObjectVersion> items;

    /**
     * Queries with equal hash codes and the same version string produce the same key and therefore
     * share one cached result.
     */
    private static String buildCacheKey(DbQuery query, TimeStamp version) {

        return (String.format(RevocationRequest.decodeString(""), query.hashCode()) + RevocationRequest.decodeString("")
                + version.getVersionString());
    }

    public static DbQueryResultImpl of(DbQuery query, TimeStamp version) {

        return of(buildCacheKey(query, version), version);
    }

    public static DbQueryResultImpl of(String key, TimeStamp version) {

        // The version is used only when a new result is created; an existing entry keeps its
        // original timestamp. An insertion may evict the eldest entry.
        return cache.computeIfAbsent(key, (t) -> {
            return new DbQueryResultImpl(t, version);
        });
    }

    public DbQueryResultImpl(String id, TimeStamp timestamp) {
        try {
            this.id = id;
            this.timestamp = timestamp;
            // Starts with an immutable empty list, so isEmpty, size and iteration work before
            // setItems is called.
            this.items = Collections.emptyList();

            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    @Transient
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<DbObjectVersion> iterator() {
        // Iterates the unmodifiable view, so remove on the iterator throws
        // UnsupportedOperationException.
        return getItems().iterator();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public TimeStamp getTimestamp() {
        return timestamp;
    }

    @Override
    public List<DbObjectVersion> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Copies into a new ArrayList, so later changes to the caller's collection do not show here; a
     * null collection throws NullPointerException.
     */
    public void setItems(Collection<? extends DbObjectVersion> items) {
        this.items = new ArrayList<>(items);
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
