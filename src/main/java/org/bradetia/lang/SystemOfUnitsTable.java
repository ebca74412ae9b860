package org.bradetia.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AreaRateMeasure;
import org.bradetia.binding.erm.AreaSpreadingRateMeasure;
import org.bradetia.binding.erm.CostRateMeasure;
import org.bradetia.binding.erm.CurrentMeasure;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.FlowVolumeMeasure;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MoneyMeasure;
import org.bradetia.binding.erm.PowerMeasure;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.TemperatureMeasure;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.binding.erm.WeightMeasure;

/**
 * The table of the measure types of the model and their units: it finds the measure class for a
 * unit. Each measure class declares its unit in a static field {@code STANDARD_UNIT}; a unit
 * belongs to the first class in the table whose standard unit it can be converted to.
 */
public class SystemOfUnitsTable {

    private static final Logger log = Logger.getLogger(SystemOfUnitsTable.class);

    /** The measure classes, in the order of preference for units that fit several. */
    private static final List<Class<?>> MEASURE_TYPES = Arrays.asList(
            LengthMeasure.class,
            AreaMeasure.class,
            VolumeMeasure.class,
            AngleMeasure.class,
            TimeMeasure.class,
            MassMeasure.class,
            WeightMeasure.class,
            SpeedMeasure.class,
            TemperatureMeasure.class,
            PressureMeasure.class,
            PowerMeasure.class,
            CurrentMeasure.class,
            DensityMeasure.class,
            FlowVolumeMeasure.class,
            AreaRateMeasure.class,
            AreaSpreadingRateMeasure.class,
            MoneyMeasure.class,
            CostRateMeasure.class,
            RatioMeasure.class);

    private static final Map<Class<?>, Unit<?>> STANDARD_UNITS = new ConcurrentHashMap<>();

    private SystemOfUnitsTable() {
    }

    /**
     * The measure class for values in the given unit, or null when no measure type of the table
     * takes that unit.
     */
    public static Class<?> lookUpType(Unit<?> unit) {
        if (unit == null) {
            return null;
        }
        for (Class<?> type : MEASURE_TYPES) {
            Unit<?> standard = getStandardUnit(type);
            if (standard != null && standard.isCompatible(unit)) {
                return type;
            }
        }
        return null;
    }

    /** The unit that the measure class declares in its static field STANDARD_UNIT, or null. */
    public static Unit<?> getStandardUnit(Class<?> measureType) {
        Unit<?> unit = STANDARD_UNITS.get(measureType);
        if (unit == null) {
            try {
                Field field = measureType.getField("STANDARD_UNIT");
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Unit) {
                    unit = (Unit<?>) field.get(null);
                    STANDARD_UNITS.put(measureType, unit);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                log.debug("no STANDARD_UNIT in " + measureType.getName());
            }
        }
        return unit;
    }
}
