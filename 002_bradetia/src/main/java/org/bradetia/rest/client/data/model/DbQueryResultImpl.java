/*
 * Holds the object versions returned for one query at one timestamp, and keeps up to 200 such
 * results in a static map so that repeated lookups of the same key share one instance. The id
 * combines the query's hash code with the timestamp's version string. Items start empty and are
 * replaced as a whole by setItems.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.util.TimeStamp;

/**
 * Implementation of a DbQueryResult for a client.
 * 
 */
public class DbQueryResultImpl implements DbQueryResult {

    private static final Logger log = Logger.getLogger(DbQueryResultImpl.class);

    private final String id; // hex query id
    private final TimeStamp timestamp;
    private List<DbObjectVersion> items;

    public DbQueryResultImpl(String key, TimeStamp timestamp) {
        this.id = key;
        this.timestamp = timestamp;
        // Empty until setItems is called, so size is 0 and iteration yields nothing.
        this.items = Collections.emptyList();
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
    public int size() {
        return items.size();
    }

    @Override
    public List<DbObjectVersion> getItems() {
        // Read-only view; changes go through setItems.
        return Collections.unmodifiableList(items);
    }

    public void setItems(Collection<? extends DbObjectVersion> items) {
        // Copies the input so that later changes to the caller's collection do not show here.
        this.items = new ArrayList<>(items);
    }

    @Override
    @Transient
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<DbObjectVersion> iterator() {
        // Iterates the read-only view, so the iterator's remove throws
        // UnsupportedOperationException.
        return getItems().iterator();
    }

    public static final int MAX_CACHED_QUERY_RESULTS = 200;
    /**
     * Insertion-ordered rather than access-ordered: when a 201st key is added, the earliest-added
     * entry is dropped even if it was read recently.
     */
    private static final Map<String, DbQueryResultImpl> cache = new LinkedHashMap<String, DbQueryResultImpl>() {
    
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, DbQueryResultImpl> eldest) {
            return size() > MAX_CACHED_QUERY_RESULTS;
        }
    
    };

    public static DbQueryResultImpl of(DbQuery dbq, TimeStamp timestamp) {
        return of(getKey(dbq, timestamp), timestamp);
    }

    public static DbQueryResultImpl of(String id, TimeStamp timestamp) {
        // The timestamp is used only when the id is new; an existing entry keeps its own
        // timestamp.
        return cache.computeIfAbsent(id, (k) -> new DbQueryResultImpl(k, timestamp));
    }

    /**
     * Returns an ID of the format <hashcode-hex-of-query>_<version-str>, which should
     * be sufficient to uniquely identify the query result.
     * 
     * @return a compound key built from the query hashcode and the timestamp version string
     */
    private static String getKey(DbQuery dbq, TimeStamp timestamp) {
        // %08x pads to eight hex digits, so hash 255 gives "000000ff" and a negative hash such as
        // -1 gives "ffffffff". Two queries with equal hashCode and the same version string share a
        // key and therefore a result.
        return String.format("%08x", dbq.hashCode()) + "_" + timestamp.getVersionString();
    }

}
