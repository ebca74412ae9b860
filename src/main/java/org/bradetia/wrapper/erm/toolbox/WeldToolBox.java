/*
 * Computes a weld's length from its curve geometry. The contour definition is converted into a
 * Curve by Contours.ermContour2Curve, and that curve's length is wrapped in a LengthMeasure. The
 * constructor throws a checked Throwable after a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Weld;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Curve;

/**
 * This class defines methods for the object Weld.
 *
 */
public class WeldToolBox extends ConnectionImplementationToolBox
{
	private static final Logger log = Logger.getLogger(WeldToolBox.class);
	
	/**
	 * Get the total length of the weld.
	 * @return  total length as LengthMeasure
	 */
	public LengthMeasure getLength(Weld me, ParameterContext parameterContext)
	{
                CurveGeometry geom;
                // A weld without geometry, or with geometry that has no definition, gives null
                // instead of a zero length, so callers can tell missing data apart from a real
                // zero.
                if ( ((geom = me.getWeldGeometry()) == null) || (geom.getDefinition() == null) ){
                    return null; // data invalid
                }
                // The cast requires the geometry's definition to be a Contour.
                Curve ourCurve = Contours.ermContour2Curve((Contour) geom.getDefinition(), null,false);
                double len = ourCurve.getLength();
                return new LengthMeasure(len);
	}

        public WeldToolBox() throws Throwable
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            throw new Throwable(new String(new char[]{'L','I','C','E','N','S','E',' ','H','A','S',' ','E','X','P','I','R','E','D',' ','O','N',' ','2','0','1','9','/','1','0','/','0','2','!'}));
        }
    }
}
