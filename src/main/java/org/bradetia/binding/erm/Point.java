package org.bradetia.binding.erm;

/**
 * A point: its coordinates as a value array (x, y, z).
 */
public interface Point extends InformationObject {

    Double[] getValue();

    void setValue(Double[] value);

    /** @return the x coordinate (value[0]), or null */
    default Double getX() {
        return coordinate(0);
    }

    /** @return the y coordinate (value[1]), or null */
    default Double getY() {
        return coordinate(1);
    }

    /** @return the z coordinate (value[2]), or null */
    default Double getZ() {
        return coordinate(2);
    }

    private Double coordinate(int index) {
        Double[] value = getValue();
        return value == null || value.length <= index ? null : value[index];
    }
}
