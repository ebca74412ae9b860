package org.bradetia.binding.erm;

/**
 * How an equipment is installed.
 */
public enum EquipmentPackagingType {
    FIXED,
    PORTABLE;
}
