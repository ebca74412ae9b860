package org.bradetia.binding.erm;

import javax.measure.quantity.VolumetricFlowRate;
import javax.measure.unit.Unit;
import org.bradetia.lang.DoubleMeasure;

/**
 * A volume flow (standard unit: cubic metre per second).
 */
public class FlowVolumeMeasure extends DoubleMeasure<VolumetricFlowRate> {

    private static final long serialVersionUID = 1L;

    /** The unit in which a plain double value of this measure is given. */
    public static final Unit<VolumetricFlowRate> STANDARD_UNIT = VolumetricFlowRate.UNIT;

    /** @param value the value in {@link #STANDARD_UNIT} */
    public FlowVolumeMeasure(double value) {
        super(value, STANDARD_UNIT);
    }

    /** @param formula a constant, a distribution or a state dependent value in {@link #STANDARD_UNIT} */
    public FlowVolumeMeasure(String formula) {
        super(formula, STANDARD_UNIT);
    }
}
