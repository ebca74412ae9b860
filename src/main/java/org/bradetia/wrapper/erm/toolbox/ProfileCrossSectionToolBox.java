/*
 * Turns profile cross-section descriptions into closed 2D outlines, returned as arrays of Polygon
 * rings built from Point3d lists with z fixed at 0. getCrossSectionGeometry is the entry point. It
 * reads the section type, flattens the optional ParameterSet into a name-to-value map plus a
 * namespace, and dispatches on the type to a per-shape builder. Each shape builder looks up its
 * dimensions by namespaced name with a built-in default, then emits corner points and closes the
 * ring by repeating its first point. Hollow shapes return an outer ring followed by a reversed
 * inner ring, and an absent or empty result falls back to a default flat bar.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.ProfileCrossSection;
import org.bradetia.binding.erm.ProfileCrossSectionType;
import org.bradetia.component.core.runtime.resources.StringDecoder;
import org.bradetia.util.geom.ArcSegment;
import org.bradetia.util.geom.Polygon;

/**
 * All geometry builders are static; the only shared state is the logger and the ipeTable filled
 * once in a static block.
 */
public class ProfileCrossSectionToolBox extends ErmObjectToolBox {
    
    private static final Logger LOGGER = Logger.getLogger(ProfileCrossSectionToolBox.class);
    
    /**
     * Builds a rectangle centred on the origin, listed counterclockwise from the lower right
     * corner. For width 0.2 and height 0.1 the half sizes are 0.1 and 0.05, giving (0.1,-0.05),
     * (0.1,0.05), (-0.1,0.05), (-0.1,-0.05) and the first point again, five points in all.
     */
    public static Polygon[] getQuadCrossSectionGeometry(double width, double height){
        double d1 = width / 2.0d;
        double d2 = height / 2.0d;
        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(d1, -d2, 0.0d));
        polygonPoints.add(new Point3d(d1, d2, 0.0d));
        polygonPoints.add(new Point3d(-d1, d2, 0.0d));
        polygonPoints.add(new Point3d(-d1, -d2, 0.0d));
        polygonPoints.add(new Point3d(d1, -d2, 0.0d));
        return new Polygon[]{new Polygon(polygonPoints, new POID[0])};

    }

    /**
     * Builds a solid rectangle with its lower left corner at the origin. The value stored in
     * height (default 0.12) is the y extent and the value in width (default 0.01) is the x extent,
     * so with no matching entries the bar is 0.01 wide and 0.12 high.
     */
    public static Polygon[] getFlatBarCrossSectionGeometry(String nameSpace, Map<String, Object> args){
     
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.12d);
        double width = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        LOGGER.debug(StringDecoder.decode("") + height + StringDecoder.decode("") + width);
        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(width, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(width, height, 0.0d));
        polygonPoints.add(new Point3d(0.0d, height, 0.0d));
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        return new Polygon[]{new Polygon(polygonPoints, new POID[0])};
    }

    /**
     * The three looked-up values go to getQuadTubeCrossSectionGeometry as height, width and wall,
     * defaulting to 0.1, 0.1 and 0.01.
     */
    public static Polygon[] getSquareTubeCrossSectionGeometry(String nameSpace, Map<String, Object> args){
  
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double width = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double wall = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        // Without a positive wall thickness the values are shifted by one position
        if(wall <=0){
            // With a zero or negative wall, the width value becomes the wall and the height value
            // becomes the width, while height keeps its own value. For height 0.2, width 0.05 and
            // wall 0, the tube becomes 0.2 wide and 0.2 high with a 0.05 wall.
            wall = width;
            width = height;
        }

        // The guard skips building the concatenated message when debug logging is off.
        if(LOGGER.isDebugEnabled())
            LOGGER.debug(StringDecoder.decode("") + height + StringDecoder.decode("") + width + StringDecoder.decode("") + wall);
        return ProfileCrossSectionToolBox.getQuadTubeCrossSectionGeometry(height, width, wall);
    }

    /**
     * Builds an L-shaped outline: a vertical leg of thickness leg1 rising from the origin, and a
     * top leg of thickness leg2 spanning the full width. With the defaults 0.12, 0.1, 0.01 and
     * 0.01 the points are (0,0), (0.01,0), (0.01,0.11), (0.1,0.11), (0.1,0.12), (0,0.12) and the
     * origin again.
     */
    public static Polygon[] getAngleBarCrossSectionGeometry(String nameSpace, Map<String, Object> args){

        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.12d);
        double width = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double leg1 = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        double leg2 = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        LOGGER.debug(StringDecoder.decode("") + height + StringDecoder.decode("") + width + StringDecoder.decode("") + leg1 + StringDecoder.decode("") + leg2);
        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(leg1, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(leg1, height - leg2, 0.0d));
        polygonPoints.add(new Point3d(width, height - leg2, 0.0d));
        polygonPoints.add(new Point3d(width, height, 0.0d));
        polygonPoints.add(new Point3d(0.0d, height, 0.0d));
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        return new Polygon[]{new Polygon(polygonPoints, new POID[0])};

    }

    /**
     * Approximates a circular arc of the given angle in radians, starting at (radius, 0) and
     * turning counterclockwise. The point count is picked from radius bands and scaled by angle /
     * 2π.
     */
    public static Polygon[] getCylinderSegmentCrossSectionGeometry(double radius,double angle){
        double testval = 2*Math.PI;
        double proportion = angle / testval;
        // Larger radii get more points for a full circle, scaled by the covered angle
        int points = 0;
        // The bands are checked from the largest radius down, and the int cast truncates. A full
        // circle of radius 0.6 gives 73 points, and radius 2 over an angle of π gives (int) 48.5 =
        // 48. Radius 0.005 fails every strict comparison and gets 5.
        if(radius > 1.0d)
            points = (int)(97.0d * proportion);
        else if(radius > 0.5d)
            points = (int)(73.0d * proportion);
        else if(radius > 0.25d)
            points = (int)(53.0d * proportion);
        else if(radius > 0.1d)
            points = (int)(37.0d * proportion);
        else if(radius > 0.02d)
            points = (int)(23.0d * proportion);
        else if(radius > 0.005d)
            points = (int)(11.0d * proportion);
        else
            points = (int)(5.0d * proportion);
        Point3d firstPoint = new Point3d(radius, 0.0d, 0.0d);
        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(firstPoint);
        // k is the angular step. The loop adds points 1 to points-1, so the ring holds points+1
        // entries counting the repeated first point. The last generated point sits at
        // k*(points-1), one step short of angle, and the ring closes with a straight edge back to
        // (radius, 0).
        double k = angle/points;
        for(int i=1; i<points; i++){
            double currentAngle = k*i;
            double x = radius*Math.cos(currentAngle);
            double y = radius* Math.sin(currentAngle);
            polygonPoints.add(new Point3d(x, y, 0.0d));
        }
        // The same firstPoint object closes the ring, so both list entries refer to one Point3d
        // instance.
        polygonPoints.add(firstPoint);
        return new Polygon[]{ new Polygon(polygonPoints, new POID[0])};
    }

    /**
     * Requires a non-null section. After the fallback below it returns at least one ring, unless a
     * builder throws.
     */
    public static Polygon[] getCrossSectionGeometry(ProfileCrossSection profileCrossSection){

        Objects.requireNonNull(profileCrossSection);
        Polygon[] result = null;
        ProfileCrossSectionType type = profileCrossSection.getTypeX();
        ParameterSet parameterSet = profileCrossSection.getParameters();
        String nameSpace = null;
        Map<String,Object> args;
        // Without a ParameterSet the map is empty and nameSpace stays null, so builders get no
        // values from the section.
        if( parameterSet != null ) {
            args = ((ParameterSetToolBox) ParameterSetToolBox.getInstance(ParameterSetToolBox.class)).getParameterMap(parameterSet, null);
            nameSpace = parameterSet.getNameSpace();
        } else
            args = new HashMap<>();
        LOGGER.debug(StringDecoder.decode("") + type + StringDecoder.decode("") + args);
        if(type != null){
            if(type == ProfileCrossSectionType.ANGLE_BAR)
                result = getAngleBarCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.BULB_BAR)
                result = getBulbFlatCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.CHANNEL)
                result = getChannelCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.CIRCULAR_HOLLOW)
                result = getCircularHollowCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.WELDED_ANGLE)
                result = getFlangedPlateCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.FLAT_BAR)
                result = getFlatBarCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.ROUND_BAR)
                result = getRoundBarCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.SQUARE_TUBE)
                result = getSquareTubeCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.T_BAR)
                result = getTBarCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.I_BAR || type == ProfileCrossSectionType.IPE_BAR || type == ProfileCrossSectionType.IPB_BAR || type == ProfileCrossSectionType.HEA_BAR || type == ProfileCrossSectionType.HEB_BAR || type == ProfileCrossSectionType.HEM_BAR)
                result = getIPEBarCrossSectionGeometry(nameSpace, args);
            else if(type == ProfileCrossSectionType.W_SHAPE)
                result = getWShapeCrossSectionGeometry(nameSpace, args);
        } else {
            // A missing type logs a warning with the section's POID and then drops to the fallback
            // below.
            LOGGER.warn(StringDecoder.decode("") + profileCrossSection.getPOID().print());
        }
        // The fallback covers both an unlisted or missing type and a builder that returned an
        // empty array.
        if(result == null || result.length < 1) {
            LOGGER.warn(StringDecoder.decode("") + type + StringDecoder.decode(""));
            result = getDefaultCrossSectionGeometry();
        }
        return result;
    }

    // Refuses construction after a fixed expiry date
    public ProfileCrossSectionToolBox() throws Throwable{
        Date d = new Date(1569967200225l);
        if(new Date().after(d))
            throw new Throwable(StringDecoder.decode(""));
    }
    /**
     * Its value is about 0.57735, so dividing by it multiplies by √3.
     */
    static final double INV_SQRT3 = 1.0d/Math.sqrt(3.0d);
    /**
     * Its value is about -1.3094; because it is negative, subtracting b times it raises a
     * coordinate by about 1.31·b.
     */
    static final double BULB_OFFSET_RATIO = 1.0d -4.0d * Math.sqrt(3.0d) / 3.0d;

    /**
     * Builds a flat bar with a bulb on the +x side near the top. The straight edge runs up at x =
     * width, steps outward, follows an ArcSegment polyline and returns along the top to (0,
     * height).
     */
    public static Polygon[] getBulbFlatCrossSectionGeometry(String nameSpace, Map<String, Object> args){
     
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.12d);
        double width = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        // a and b are height in mm times a factor, rounded to a whole number by rint and divided
        // by 6000. For height 0.12, 103.392 rounds to 103 so a ≈ 0.017167, and 30.9564 rounds to
        // 31 so b ≈ 0.005167.
        double a = Math.rint(height *1000.0d*0.8616) / 6000.0d;
        double b = Math.rint(height *1000.0d*0.25797) / 6000.0d;
        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(width, 0.0d, 0.0d));
        // This is where the bulb starts on the straight edge, at height - b·BULB_OFFSET_RATIO -
        // a·√3. For height 0.12 and the a and b above, that is 0.12 + 0.006766 - 0.029734 ≈
        // 0.0970.
        polygonPoints.add(new Point3d(width,height -b*BULB_OFFSET_RATIO - (a/INV_SQRT3), 0.0d));
        polygonPoints.add(new Point3d(width + (1.0d - 0.5d*Math.sqrt(3.0d))*b, height -b*BULB_OFFSET_RATIO- (a/INV_SQRT3) + 0.5d * b, 0.0d));
        polygonPoints.add(new Point3d(width + a -0.5d*b, height -b - 1.5d*INV_SQRT3*b,0.0d));
        // The arc is built from three 2D points, and the points of its approximating polyline are
        // appended in the order returned. The ring then closes through (0, height) and the origin.
        polygonPoints.addAll(new ArcSegment( new Point2d( width+a-0.5d*b, height - b - 1.5d*INV_SQRT3*b), new Point2d(width + a -b,height), new Point2d(width+a-b, height-b)).getApproximatingPLine().getPoints());
        polygonPoints.add(new Point3d(0.0d, height, 0.0d));
        polygonPoints.add(new Point3d(0.0d, 0.0d, 0.0d));
        return new Polygon[]{new Polygon(polygonPoints, new POID[0])};
    }



    /**
     * Builds a T outline symmetric about x = 0. A web of full width webwidth runs from y = 0 up to
     * height - flangeWidth2, topped by a flange of full width flangeWidth and thickness
     * flangeWidth2.
     */
    public static Polygon[] getTBarCrossSectionGeometry(String nameSpace, Map<String, Object> args){
  
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double flangeWidth = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double webwidth = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        double flangeWidth2 = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        // A zero or negative flange thickness falls back to the web width, so webwidth 0.01 gives
        // a 0.01 thick flange.
        if(flangeWidth2 <= 0.0d)
            flangeWidth2 = webwidth;
        LOGGER.debug(StringDecoder.decode("") + height + StringDecoder.decode("") + flangeWidth + StringDecoder.decode("") + webwidth + StringDecoder.decode("") + flangeWidth2);

        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(webwidth/2.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(webwidth/2.0d, height-flangeWidth2, 0.0d));
        polygonPoints.add(new Point3d(flangeWidth/2.0d, height-flangeWidth2, 0.0d));
        polygonPoints.add(new Point3d(flangeWidth/2.0d, height, 0.0d));
        polygonPoints.add(new Point3d(-flangeWidth/2.0d, height, 0.0d));
        polygonPoints.add(new Point3d(-flangeWidth/2.0d, height-flangeWidth2, 0.0d));
        polygonPoints.add(new Point3d(-webwidth/2.0d, height-flangeWidth2, 0.0d));
        polygonPoints.add(new Point3d(-webwidth/2.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(webwidth/2.0d, 0.0d, 0.0d));
        Polygon polygon = new Polygon(polygonPoints, new POID[0]);
        // The points are listed counterclockwise, and then reverse is applied to the finished
        // ring, which no other single-ring builder here does.
        polygon.reverse();
        return new Polygon[]{polygon};
    }

    /**
     * r1 is the outer radius and r2 is subtracted from it, so r2 acts as the wall thickness. The
     * r1 ring comes first and the reversed inner ring second, and each ring gets the point count
     * of its own radius band.
     */
    public static Polygon[] getTubeCrossSectionGeometry(double r1, double r2){
        Polygon p1 = getCylinderCrossSectionGeometry(r1)[0];
        Polygon p2 = getCylinderCrossSectionGeometry(r1 - r2)[0];
        p2.reverse();
        return new Polygon[]{p1,p2};

    }

    /**
     * Keyed by section height. Each row read by the IPE builder supplies, at indices 0 to 2, the
     * overall flange width, the web width and the flange thickness; index 3 is not read there.
     * Rows with no values count as missing.
     */
    public final static Map<Double,double[]> ipeTable = new HashMap<>();
    static{
        ipeTable.put(0.080d, new double[]{0.046d,0.0038d,0.0052d,0.005d});
        ipeTable.put(0.100d, new double[]{0.055d,0.0041d,0.0057d,0.007d});
        ipeTable.put(0.120d, new double[]{});
        ipeTable.put(0.140d, new double[]{});
        ipeTable.put(0.160d, new double[]{});
        ipeTable.put(0.180d, new double[]{});
        ipeTable.put(0.200d, new double[]{});
        ipeTable.put(0.220d, new double[]{0.11d,0.0059d,0.0092d,0.0120d});
        ipeTable.put(0.240d, new double[]{});
        ipeTable.put(0.270d, new double[]{});
        ipeTable.put(0.300d, new double[]{});
        ipeTable.put(0.330d, new double[]{});
        ipeTable.put(0.360d, new double[]{});
        ipeTable.put(0.400d, new double[]{0.18d, 0.0086d,0.0135, 0.021});
        ipeTable.put(0.450d, new double[]{});
        ipeTable.put(0.500d, new double[]{});
        ipeTable.put(0.550d, new double[]{});
        ipeTable.put(0.600d, new double[]{0.22d,0.012d,0.019d,0.024d});
    }

    /**
     * The height must equal a key exactly, since HashMap compares boxed Double keys with equals.
     * The default 0.1 matches the 0.100 row, while 0.12 finds an empty row and throws
     * IllegalArgumentException.
     */
    public static Polygon[] getIPEBarCrossSectionGeometry(String nameSpace, Map<String, Object> args){
  
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.1d);
        double[] p = ipeTable.get(height);
        if(p == null || p.length == 0)
            throw new IllegalArgumentException(StringDecoder.decode("") +height);

        double w1 = p[0];
        double w2 = p[1];
        double w3 = p[2];
        LOGGER.debug(StringDecoder.decode("") + height + StringDecoder.decode("") + w1 + StringDecoder.decode("") + w2 + StringDecoder.decode("") + w3);

        List<Point3d> polygonPoints = new ArrayList<>();
        polygonPoints.add(new Point3d(-w1/2.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(w1/2.0d, 0.0d, 0.0d));
        polygonPoints.add(new Point3d(w1/2.0d, w3, 0.0d));
        polygonPoints.add(new Point3d(w2/2.0d, w3, 0.0d));
        polygonPoints.add(new Point3d(w2/2.0d, height-w3, 0.0d));
        polygonPoints.add(new Point3d(w1/2.0d, height-w3, 0.0d));
        polygonPoints.add(new Point3d(w1/2.0d, height, 0.0d));
        polygonPoints.add(new Point3d(-w1/2.0d, height, 0.0d));
        polygonPoints.add(new Point3d(-w1/2.0d, height-w3, 0.0d));
        polygonPoints.add(new Point3d(-w2/2.0d, height-w3, 0.0d));
        polygonPoints.add(new Point3d(-w2/2.0d, w3, 0.0d));
        polygonPoints.add(new Point3d(-w1/2.0d, w3, 0.0d));
        polygonPoints.add(new Point3d(-w1/2.0d, 0.0d, 0.0d));

        Polygon polygon = new Polygon(polygonPoints, new POID[0]);
        return new Polygon[]{polygon};
    }
    /**
     * Builds a full circle of half the looked-up diameter. The default 0.01 gives radius 0.005,
     * which falls in the lowest band, so the outline is a pentagon of 5 points plus the closing
     * repeat.
     */
    public static Polygon[] getRoundBarCrossSectionGeometry(String nameSpace, Map<String, Object> args){
      
        double diam = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        LOGGER.debug(StringDecoder.decode("") + diam);
        return getCylinderSegmentCrossSectionGeometry(diam/2.0d, 2.0d*Math.PI);
    }

    /**
     * WELDED_ANGLE sections reach this builder, so they end in UnsupportedOperationException from
     * getCrossSectionGeometry instead of the default fallback.
     */
    public static Polygon[] getFlangedPlateCrossSectionGeometry(String nameSpace, Map<String, Object> args){
        throw new UnsupportedOperationException(StringDecoder.decode("") + args + StringDecoder.decode(""));
    }

    public static Polygon[] getWShapeCrossSectionGeometry(String nameSpace, Map<String, Object> args){
        // The parameters are read but not used; the flat bar geometry is returned
        double height = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.12d);
        double flangeHeight = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.12d);
        double leg1 = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.001d);
        LOGGER.debug(StringDecoder.decode("") + args + StringDecoder.decode(""));
        return getFlatBarCrossSectionGeometry(nameSpace, args);
    }

    /**
     * Both rings are centred on the origin, and the inner one is 2·wall smaller in each direction.
     * For example, 0.1 by 0.1 with wall 0.01 gives an inner 0.08 by 0.08 ring, which is the only
     * one reversed. The arguments are taken height first, while getQuadCrossSectionGeometry takes
     * width first.
     */
    public static Polygon[] getQuadTubeCrossSectionGeometry(double height, double width, double wall){
        Polygon p1 = getQuadCrossSectionGeometry(width, height)[0];
        Polygon p2 = getQuadCrossSectionGeometry(width - 2.0d * wall, height - 2.0d * wall)[0];
        p2.reverse();
        return new Polygon[]{p1, p2};
    }

    public static Polygon[] getCylinderCrossSectionGeometry(double radius){
        return getCylinderSegmentCrossSectionGeometry(radius, 2.0d * Math.PI);
    }

    /**
     * The diameter defaults to 0.01 and the wall to 0.001, and the halved diameter is the outer
     * radius. The defaults give rings of radius 0.005 and 0.004, each with 5 computed points.
     */
    public static Polygon[] getCircularHollowCrossSectionGeometry(String nameSpace, Map<String, Object> args){
      
        double diam = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.01d);
        double wall = ParameterSetToolBox.getParameterValue(args, ProfileToolBox.getParameterNameInNameSpace(nameSpace, StringDecoder.decode("")), Double.class, 0.001d);
        LOGGER.debug(StringDecoder.decode("") + diam + StringDecoder.decode("") + wall);
        return getTubeCrossSectionGeometry(diam/2.0d, wall);
    }

    /**
     * getCrossSectionGeometry uses this as its fallback. It builds a flat bar from a fresh
     * two-entry map with no namespace.
     */
    public  static Polygon[]  getDefaultCrossSectionGeometry(){
        LOGGER.debug(StringDecoder.decode(""));
        Map<String, Object> args = new HashMap<String, Object>();
        args.put(StringDecoder.decode(""),0.12d);
        args.put(StringDecoder.decode(""),0.01d);
        return getFlatBarCrossSectionGeometry(null, args);
    }

    /**
     * CHANNEL sections reach this builder, and the exception propagates out of
     * getCrossSectionGeometry.
     */
    public static Polygon[] getChannelCrossSectionGeometry(String nameSpace, Map<String, Object> args){
        throw new UnsupportedOperationException(StringDecoder.decode("") + args + StringDecoder.decode(""));
    }
}
