package org.bradetia.binding.erm;

/**
 * Kinds of moulded form curves.
 */
public enum MouldedFormCurveType {
    STATION,
    BUTTOCK,
    WATERLINE;
}
