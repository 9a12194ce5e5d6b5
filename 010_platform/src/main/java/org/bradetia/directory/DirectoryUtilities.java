package org.bradetia.directory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;

/** Helpers working on the results of directory searches. */
public final class DirectoryUtilities
{
    private DirectoryUtilities()
    {
    }

    /**
     * Keeps the newest version of each object (same source, type and name) of a list of POIDs.
     *
     * @param entry the entry the POIDs were found in
     * @param poids the POIDs of object versions
     * @param excludeRetired whether retired versions are dropped before choosing
     * @return the newest versions, in the order their objects first appear
     */
    public static <P extends POID> List<P> findLastVersions(DirectoryEntry entry, List<P> poids,
            boolean excludeRetired)
    {
        Map<String, P> latest = new LinkedHashMap<>();
        for (P poid : poids)
        {
            // Retired versions are dropped before comparing, so a retired newer version does not
            // hide an older active one.
            if (excludeRetired && poid.isEOL())
            {
                continue;
            }
            // Versions of one object share RCID, type name and name.
            String key = poid.getRCID() + POID.PART_SEPARATOR + poid.getTypeName() + POID.PART_SEPARATOR
                    + poid.getName();
            P known = latest.get(key);
            // Versions are compared as strings, so "10" sorts before "9". On equal versions the
            // first one seen is kept.
            if (known == null || version(known).compareTo(version(poid)) < 0)
            {
                latest.put(key, poid);
            }
        }
        return new ArrayList<>(latest.values());
    }

    private static String version(POID poid)
    {
        return poid.toActive().getVersion();
    }
}
