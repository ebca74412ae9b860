package org.bradetia.util.unit;

import javax.measure.unit.ProductUnit;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.WeightMeasure;

/**
 * Unit helpers: weight and mass, time dependency of units.
 */
public final class UnitHelper {

    /** Standard gravity in m/s^2. */
    public static final double STANDARD_GRAVITY = 9.80665;

    private UnitHelper() {
    }

    /** The weight (gravity force) of the mass. */
    public static WeightMeasure toWeight(MassMeasure mass) {
        return new WeightMeasure(mass.doubleValue(MassMeasure.STANDARD_UNIT) * STANDARD_GRAVITY);
    }

    /** The mass of the weight. */
    public static MassMeasure toMass(WeightMeasure weight) {
        return new MassMeasure(weight.doubleValue(WeightMeasure.STANDARD_UNIT) / STANDARD_GRAVITY);
    }

    /** Whether the unit involves time (e.g. s, m/s, EUR/h). */
    public static boolean isTimeDependent(Unit<?> unit) {
        if (unit == null) {
            return false;
        }
        Unit<?> standard = unit.getStandardUnit();
        if (standard.equals(SI.SECOND)) {
            return true;
        }
        if (standard instanceof ProductUnit) {
            ProductUnit<?> p = (ProductUnit<?>) standard;
            for (int i = 0; i < p.getUnitCount(); i++) {
                if (p.getUnit(i).equals(SI.SECOND) && p.getUnitPow(i) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
