package org.bradetia.binding.erm;

/**
 * Either a material stock or a raw material (the common type of both references).
 */
public interface StockOrRawMaterial extends InformationObject {
}
