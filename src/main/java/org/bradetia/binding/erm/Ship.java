package org.bradetia.binding.erm;

/**
 * A ship: a product with its designation and length between perpendiculars.
 */
public interface Ship extends Product {

    ShipDesignation getDesignation();

    LengthMeasure getLpp();
}
