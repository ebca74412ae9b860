package org.bradetia.util.diffmerge;

/**
 * The outcome of a merge: the merged object is the target given to the {@link Merger}.
 */
public class MergeResult {
}
