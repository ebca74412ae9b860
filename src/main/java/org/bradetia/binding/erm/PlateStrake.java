package org.bradetia.binding.erm;

/**
 * A strake of plates (a row of shell plates).
 */
public interface PlateStrake extends ErmObject {
}
