package org.bradetia.util.unit;

import javax.measure.quantity.Quantity;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * The quantity weight per volume (density times gravity).
 */
public interface SpecificWeight extends Quantity {

    /** Newton per cubic metre. */
    @SuppressWarnings("unchecked")
    Unit<SpecificWeight> UNIT = (Unit<SpecificWeight>) SI.NEWTON.divide(SI.CUBIC_METRE);
}
