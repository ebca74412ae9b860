package org.bradetia.util.unit;

import javax.measure.quantity.Quantity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.jscience.economics.money.Currency;

/**
 * The quantity cost per time (e.g. operating cost of a facility).
 */
public interface CostRate extends Quantity {

    /** The standard unit: euro per second. */
    @SuppressWarnings("unchecked")
    Unit<CostRate> UNIT = (Unit<CostRate>) Currency.EUR.divide(SI.SECOND);

    /** Euro per hour, the unit cost rates are reported in. */
    @SuppressWarnings("unchecked")
    Unit<CostRate> PER_HOUR_UNIT = (Unit<CostRate>) Currency.EUR.divide(NonSI.HOUR);
}
