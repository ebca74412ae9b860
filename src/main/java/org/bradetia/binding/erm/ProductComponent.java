package org.bradetia.binding.erm;

/**
 * A component of a product.
 */
public interface ProductComponent extends Part {
}
