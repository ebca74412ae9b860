package org.bradetia.binding.erm;

/**
 * A simulation event of a product.
 */
public interface ProductSimulationEvent extends SimulationEvent {

    Product getProduct();
}
