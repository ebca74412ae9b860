/*
 * Derives the perimeter length and the area of an interior cutout from its contour geometry,
 * preferring the cutout's shape and falling back to its manufacturing shape. Both methods return
 * null when the geometry's definition is not a Contour.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.Contours;

public class InteriorCutoutToolBox extends FeatureToolBox{

    public InteriorCutoutToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static final Logger logger = Logger.getLogger(InteriorCutoutToolBox.class);

    public LengthMeasure getPerimeterLength(InteriorCutout cutout, ParameterContext parameterContext) {
        // A shape that is not a CurveGeometry throws ClassCastException here. If both the shape
        // and the manufacturing shape are null, the getDefinition call below throws
        // NullPointerException.
        CurveGeometry geometry = (CurveGeometry)cutout.getShape();
        if (geometry == null) {
            geometry = (CurveGeometry)cutout.getManufacturingShape();
        }
        GeometryDefinition curvegeom;
        if ((curvegeom = geometry.getDefinition()) != null && curvegeom instanceof Contour) {
            Contour contour = (Contour)curvegeom;
            return LengthMeasure.valueOf(Contours.getLength(contour));
        }
        return null;
    }

    public AreaMeasure getArea(InteriorCutout cutout, ParameterContext parameterContext) {
        CurveGeometry geometry = (CurveGeometry)cutout.getShape();
        if (geometry == null) {
            geometry = (CurveGeometry)cutout.getManufacturingShape();
        }
        GeometryDefinition curvegeom;
        if ((curvegeom = geometry.getDefinition()) != null && curvegeom instanceof Contour) {
            Contour contour = (Contour)curvegeom;
            // The area comes from converting the contour to a curve and taking that curve's 3D
            // area.
            return AreaMeasure.valueOf(Contours.ermContour2Curve(contour, null, false).getArea3D());
        }
        return null;
    }
}
