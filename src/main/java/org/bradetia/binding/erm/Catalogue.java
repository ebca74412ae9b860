package org.bradetia.binding.erm;

/**
 * A catalogue of items.
 */
public interface Catalogue extends ErmObject {
}
