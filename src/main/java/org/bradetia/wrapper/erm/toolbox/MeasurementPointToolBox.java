/*
 * Reads a measurement point's allowable maximum dimension from the corrosion allowance of the
 * steel part it belongs to.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.util.ParameterContext;

public class MeasurementPointToolBox extends InformationObjectToolBox {

    private static final Logger logger = Logger.getLogger(MeasurementPointToolBox.class);

    public MeasurementPointToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public LengthMeasure getAllowableMaxDim(MeasurementPoint point, ParameterContext parameterContext) {
        // The point must be non-null. A point without a part yields null, and the part's allowance
        // may itself be null.
        SteelPart part = point.getPart();
        if (part != null) {
            return part.getCorrosionAllowance();
        }
        return null;
    }
}
