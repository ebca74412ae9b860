package org.bradetia.binding.erm;

/**
 * A feature of a part.
 */
public interface Feature extends ErmObject {
}
