package org.bradetia.binding.erm;

/**
 * The kinds of spacing tables.
 */
public enum SpacingTableType {
    BUTTOCKS,
    FRAMES,
    STATIONS
}
