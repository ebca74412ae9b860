package org.bradetia.binding.erm;

/**
 * Kinds of burning (cutting/marking) tasks.
 */
public enum BurningTaskType {
    BLAST,
    CV_BEVEL_CUT,
    K_BEVEL_CUT,
    MARK,
    V_BEVEL_CUT,
    X_BEVEL_CUT,
    Y_BEVEL_CUT;
}
