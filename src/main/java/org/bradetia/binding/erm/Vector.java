package org.bradetia.binding.erm;

import java.util.Arrays;

/**
 * A vector: its components as a value array (x, y, z).
 */
public interface Vector extends InformationObject {

    Double[] getValue();

    void setValue(Double[] value);

    /** Sets the x component (value[0]). */
    default void setX(double x) {
        setComponent(0, x);
    }

    /** Sets the y component (value[1]). */
    default void setY(double y) {
        setComponent(1, y);
    }

    /** Sets the z component (value[2]). */
    default void setZ(double z) {
        setComponent(2, z);
    }

    private void setComponent(int index, double component) {
        Double[] value = getValue();
        Double[] newValue = value == null ? new Double[3] : Arrays.copyOf(value, Math.max(3, value.length));
        newValue[index] = component;
        setValue(newValue);
    }
}
