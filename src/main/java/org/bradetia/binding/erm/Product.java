package org.bradetia.binding.erm;

/**
 * A product (ship, product component tree root).
 */
public interface Product extends ErmObject {
}
