package org.bradetia.binding.erm;

/**
 * A component of the HVAC system.
 */
public interface HvacComponent extends Part {
}
