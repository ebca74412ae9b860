/*
 * Lists the cross-section shapes a ProfileCrossSection reports through getTypeX; FLAT_BAR here and
 * FLAT_BAR in PlateType are constants of separate enums.
 */
package org.bradetia.binding.erm;

/**
 * The shapes of profile cross sections.
 */
public enum ProfileCrossSectionType {
    ANGLE_BAR,
    BULB_BAR,
    CHANNEL,
    CIRCULAR_HOLLOW,
    FLAT_BAR,
    HALF_ROUND_BAR,
    HEA_BAR,
    HEB_BAR,
    HEM_BAR,
    HEXAGON_BAR,
    I_BAR,
    IPB_BAR,
    IPE_BAR,
    OCTAGON_BAR,
    ROUND_BAR,
    ROUND_TUBE,
    SQUARE_BAR,
    SQUARE_TUBE,
    T_BAR,
    U_BAR,
    W_SHAPE,
    WELDED_ANGLE,
    Z_BAR
}
