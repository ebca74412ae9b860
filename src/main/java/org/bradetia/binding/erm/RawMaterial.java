package org.bradetia.binding.erm;

/**
 * Raw material of a given material, taken from a stock.
 */
public interface RawMaterial extends StockOrRawMaterial, ErmObject {

    Material getMaterial();

    void setMaterial(Material material);

    MaterialStock getStock();

    void setStock(MaterialStock stock);

    void setTypeX(String typeX);
}
