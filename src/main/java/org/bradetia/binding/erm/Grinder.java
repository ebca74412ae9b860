package org.bradetia.binding.erm;

/**
 * A grinder.
 */
public interface Grinder extends CuttingEquipment {
}
