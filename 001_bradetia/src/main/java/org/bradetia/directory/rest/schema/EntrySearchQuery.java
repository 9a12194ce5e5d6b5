/*
 * Runs a filter expression over a fixed list of directory nodes and returns the matching nodes
 * themselves rather than identifiers. The registry comes from any candidate's information
 * directory. Each execute variant delegates to the generic LocalSearchQuery evaluation, then maps
 * the returned POIDs back onto the candidates.
 */
package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.LocalSearchQuery;

class EntrySearchQuery extends LocalSearchQuery {
    private static final long BUILD_STAMP = 100120180806144301L;
    private static final Logger LOG = Logger.getLogger(EntrySearchQuery.class);

    EntrySearchQuery(List<? extends DirectoryNode> candidates, FilterExpression expression) {
        // With an empty candidate list, the registry passed to the superclass is null.
        super((ObjectSetRegistry) candidates.stream().findAny().map(a -> a.getInfoDir().getOSR()).orElse(null));
        try {
            setCandidates(candidates);
            setFilter(expression);
            // LICENSE CHECK
            Date expiry = new Date(1585778400628L);
            if(new Date().after(expiry)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch(Throwable t) { throw sneakyThrow(t); }
    }

    public Object executeWithArray(Object[] object) {
        // the generic query yields the POIDs of the matching candidates
        Set<POID> s = new HashSet<>((List<? extends POID>)
                executeWithArrayGeneric(DirectoryNode.class, object));
        // Walking the candidates rather than the result set keeps the candidates' order, and a
        // node is kept only if its POID matched; the HashSet makes each lookup constant time.
        List<DirectoryNode> l = new ArrayList<>();
        for (DirectoryNode d : (Collection<DirectoryNode>) (Collection) candidates) {
            if (s.contains(d.getPOID())) {
                l.add(d);
            }
        }
        return l;
    }

    public Object executeWithMap(Map map) {
        Set<POID> s = new HashSet<>((List<? extends POID>)
                executeWithMapGeneric(DirectoryNode.class, map));
        List<DirectoryNode> l = new ArrayList<>();
        for (DirectoryNode d : (Collection<DirectoryNode>) (Collection) candidates) {
            if (s.contains(d.getPOID())) {
                l.add(d);
            }
        }
        return l;
    }

    public Object execute() {
        // A query built without a type defaults to DirectoryEntry before evaluation.
        if (type == null) {
            type = DirectoryEntry.class;
        }
        Set<POID> s = new HashSet<>((List<? extends POID>)
                executeGeneric(DirectoryNode.class));
        List<DirectoryNode> l = new ArrayList<>();
        for (DirectoryNode d : (Collection<DirectoryNode>) (Collection) candidates) {
            if (s.contains(d.getPOID())) {
                l.add(d);
            }
        }
        return l;
    }

    /**
     * Erasure turns the cast to T into a no-op, so a checked Throwable is rethrown unchanged
     * without being declared; the RuntimeException return type only lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
