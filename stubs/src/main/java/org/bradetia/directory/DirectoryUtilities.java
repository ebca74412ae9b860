package org.bradetia.directory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.Query;

/**
 * Stand-in for the information server: search helpers over the object store.
 */
public final class DirectoryUtilities {

    private DirectoryUtilities() {
    }

    /**
     * Searches an extent (see {@code Context.getIOTypeExtent(Class)}) with an LDAP-like filter (see
     * {@link FilterExpression#valueOf(String)}).
     *
     * @param lastVersionsOnly true: of several versions of an object only the newest is returned
     * @return the POIDs found, ordered
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static <T> List<POID<T>> findLastVersions(Query<T> extent, String filter, boolean lastVersionsOnly) {
        extent.setFilter((filter == null) ? null : FilterExpression.valueOf(filter));
        List<POID<T>> found = extent.execute();
        if (!lastVersionsOnly)
            return found;
        Map<POID, POID<T>> newest = new LinkedHashMap<>();
        for (POID<T> p : found) {
            POID key = p.maskVersion();
            POID<T> prev = newest.get(key);
            if ((prev == null) || (p.getVersion().compareTo(prev.getVersion()) > 0))
                newest.put(key, p);
        }
        return new ArrayList<>(newest.values());
    }
}
