package org.bradetia.util.attr;

/**
 * An attribute whose values are analysed statistically (the keys of the statistics of an
 * analysis). Attributes with few distinct values (types, materials, standard thicknesses,
 * levels) are counted per value, sorted in slots, and shown as a histogram; the others get a
 * fitted distribution.
 */
public interface Attributes {

    /** @return true if the values are counted per value (slot), i.e. shown as histogram */
    boolean isSortedInSlots();
}
