package org.bradetia.binding.erm;

/**
 * The definition of a stock type.
 */
public interface StockTypeDefinition extends ProductionTypeDefinition {
}
