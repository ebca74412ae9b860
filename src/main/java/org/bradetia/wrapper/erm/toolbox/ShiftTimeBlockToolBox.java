/*
 * Computes a shift time block's end as its start plus its duration.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ShiftTimeBlock;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;

public class ShiftTimeBlockToolBox extends ToolBox {

    /**
     * Returns null if either the start or the duration is missing. Otherwise the two doubles are
     * added, e.g. start 8.0 plus duration 4.5 gives 12.5 in the same unit.
     */
    public TimeMeasure getEnd(ShiftTimeBlock ctx, ParameterContext context) {
        TimeMeasure startTime = ctx.getStart();
        TimeMeasure duration = ctx.getDuration();
        if (startTime == null || duration == null) {
            return null;
        }
        return new TimeMeasure(startTime.doubleValue() + duration.doubleValue());
    }

    /**
     * The Throwable is routed through rethrow so this constructor needs no throws clause.
     */
    public ShiftTimeBlockToolBox() {
        try {
            // Refuses construction once the fixed expiry date has passed
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Logger shiftTimeBlockToolBoxLogger = Logger.getLogger(ShiftTimeBlockToolBox.class);

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the Throwable escape unchanged; the return value is never
        // reached.
        throw (T) thrown;
    }

}
