package org.bradetia.binding.erm;

/**
 * An item of a catalogue.
 */
public interface CatalogueItem extends CatalogueItemInstance {
}
