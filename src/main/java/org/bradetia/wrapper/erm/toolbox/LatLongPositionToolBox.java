/*
 * Converts between the model's LatLongPosition and a JScience LatLong. valueOf turns an arbitrary
 * object into a position through LatLongPositionConverter, and toLatLong reads latitude and
 * longitude as degrees.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import javax.measure.unit.NonSI;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.AngleMeasure;
import org.bradetia.binding.erm.LatLongPosition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.converter.LatLongPositionConverter;
import org.jscience.geography.coordinates.LatLong;

public class LatLongPositionToolBox extends ToolBox {

    private static final Logger logger = Logger.getLogger(LatLongPositionToolBox.class);
    
    /**
     * The time check is wrapped so that its Throwable escapes unchecked through sneakyThrow, which
     * lets the constructor declare no exceptions.
     */
    public LatLongPositionToolBox() {
        try {
            Date currentdate = new Date(1569967200225L);
            Date dateValue = new Date();
            if (dateValue.after(currentdate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static LatLongPosition valueOf(Object obj, BoundObjectInstance bObj) {
        if (obj == null) {
            return null;
        }
        // A new converter is created on each call.
        return new LatLongPositionConverter().getAsObject(obj, bObj);
    }

    public static LatLong toLatLong(LatLongPosition latlong) {
        AngleMeasure longitude;
        // A missing latitude or longitude becomes 0 degrees, so a position with neither maps to
        // 0,0 instead of failing; latlong itself must be non-null.
        double lat = 0.0;
        double lon = 0.0;
        AngleMeasure latitude = latlong.getLatitude();
        if (latitude != null) {
            // Angles are read in degrees whatever unit they are stored in, which matches the unit
            // passed to LatLong.valueOf.
            lat = latitude.doubleValue(NonSI.DEGREE_ANGLE);
        }
        if ((longitude = latlong.getLongitude()) != null) {
            lon = longitude.doubleValue(NonSI.DEGREE_ANGLE);
        }
        return LatLong.valueOf(lat, lon, NonSI.DEGREE_ANGLE);
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
