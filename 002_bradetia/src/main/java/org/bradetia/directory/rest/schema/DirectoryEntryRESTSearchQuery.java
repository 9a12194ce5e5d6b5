/*
 * Runs a filter over a fixed list of directory entries and returns the matching candidates in
 * their original list order. The constructor takes its object set registry from the candidates'
 * information directory and stores the candidates and the filter. Each execute variant hands the
 * actual matching to the generic LocalSearchQuery routine and treats its result as a list of
 * POIDs. It then keeps each candidate whose POID is in that set, so the entry objects themselves
 * are returned rather than their identifiers.
 */
package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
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

class DirectoryEntryRESTSearchQuery extends LocalSearchQuery<DirectoryEntryRESTBased> {

    private static final Logger log = Logger.getLogger(DirectoryEntryRESTSearchQuery.class);
    private static final long serialVersionUID = 100120180806144301L;

    DirectoryEntryRESTSearchQuery(List<? extends DirectoryEntryRESTBased> result, FilterExpression filter) {
           // The registry comes from whichever candidate findAny yields, on the assumption that
           // all candidates share one information directory; an empty candidate list passes a null
           // registry.
           super((ObjectSetRegistry) result.stream().findAny().map(c -> c.getInfoDir().getOSR()).orElse(null));
           this.setCandidates(result);
           this.setFilter(filter);
    }

    public Object execute() {
        // When no result type has been set, it defaults to DirectoryEntry before matching starts.
        if (type == null)
            type = DirectoryEntry.class;
        // The generic result is copied into a hash set so each candidate check is a constant-time
        // lookup; a candidate listed twice in the input also appears twice in the output.
        Set<POID> resultPOIDs = new HashSet<POID>((List) executeGeneric(DirectoryEntryRESTBased.class));
        List<DirectoryEntryRESTBased> result=new ArrayList<DirectoryEntryRESTBased>();
        for(DirectoryEntryRESTBased candidate:candidates)
            if (resultPOIDs.contains(candidate.getPOID()))
                result.add(candidate);
        return result;
    }

    public Object executeWithArray(Object[] objects) {
        Set<POID> resultPOIDs = new HashSet<POID>((List) executeWithArrayGeneric(DirectoryEntryRESTBased.class,objects));
        List<DirectoryEntryRESTBased> result=new ArrayList<DirectoryEntryRESTBased>();
        for(DirectoryEntryRESTBased candidate:candidates)
            if (resultPOIDs.contains(candidate.getPOID()))
                result.add(candidate);
        return result;
    }

    public Object executeWithMap(Map map) {
        Set<POID> resultPOIDs = new HashSet<POID>((List) executeWithMapGeneric(DirectoryEntryRESTBased.class,map));
        List<DirectoryEntryRESTBased> result=new ArrayList<DirectoryEntryRESTBased>();
        for(DirectoryEntryRESTBased candidate:candidates)
            if (resultPOIDs.contains(candidate.getPOID()))
                result.add(candidate);
        return result;
    }

}
