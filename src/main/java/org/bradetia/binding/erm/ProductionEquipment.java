package org.bradetia.binding.erm;

/**
 * Equipment used in production (cutting, bending, welding, painting...).
 */
public interface ProductionEquipment extends Equipment {
}
