package org.bradetia.util.diffmerge;

public class MergePlanner {

    public static class CONFLICT_RESOLUTION {
    }

    public static class MERGE_DIRECTION {
    }
}
