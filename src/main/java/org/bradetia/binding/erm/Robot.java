package org.bradetia.binding.erm;

/**
 * A production robot.
 */
public interface Robot extends ProductionEquipment {
}
