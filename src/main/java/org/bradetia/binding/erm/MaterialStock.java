/*
 * Extends a facility with high and low stock marks and a stock type definition.
 */
package org.bradetia.binding.erm;

/**
 * A stock of material.
 */
public interface MaterialStock extends Facility {
    void setCapacity(MaximumObject capacity);

    void setHighMark(Integer highMark);

    void setLowMark(Integer lowMark);

    void setStockType(StockTypeDefinition stockType);
}
