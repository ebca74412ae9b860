/*
 * Equipment whose only added value is its cleaning capacity, given as an area rate.
 */
package org.bradetia.binding.erm;

/**
 * Equipment for cleaning.
 */
public interface CleaningEquipment extends Equipment {
    AreaRateMeasure getCleaningCapacity();
}
