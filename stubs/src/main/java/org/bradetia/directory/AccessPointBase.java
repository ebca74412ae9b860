package org.bradetia.directory;

/**
 * Stand-in for the information server: helpers of the server access points.
 */
public final class AccessPointBase {

    private AccessPointBase() {
    }

    /**
     * Extracts the revision from a version-control keyword such as {@code "$Revision: 2493a46e10e0 $"}.
     *
     * @return the revision ("2493a46e10e0"), the trimmed text if it holds no keyword, null for null
     */
    public static String extractRevision(String keyword) {
        if (keyword == null)
            return null;
        String s = keyword.trim();
        if (s.startsWith("$"))
            s = s.substring(1);
        if (s.endsWith("$"))
            s = s.substring(0, s.length() - 1);
        int colon = s.indexOf(':');
        if (s.regionMatches(true, 0, "Revision", 0, "Revision".length()))
            s = (colon < 0) ? "" : s.substring(colon + 1);
        return s.trim();
    }
}
