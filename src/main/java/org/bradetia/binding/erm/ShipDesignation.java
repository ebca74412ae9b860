package org.bradetia.binding.erm;

/**
 * The designation of a ship (e.g. its IMO number).
 */
public interface ShipDesignation extends InformationObject {

    String getIMONumber();
}
