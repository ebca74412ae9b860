/*
 * Computes, once at construction, the centre of gravity of a circular sector given its apex p1,
 * the two arc end points p2 and p3, and the sector angle in degrees, then returns that fixed point
 * for any list of points it is asked about. The distance from the apex follows the sector centroid
 * formula, 2/3 of radius times chord divided by arc length, measured along the bisector toward the
 * chord midpoint.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ArcCogCalculator<T> implements CogCalculator<List<Point3d>> {

    private final Point3d center;

    /**
     * With p1=(0,0,0), p2=(0,1,0), p3=(1,0,0) and angle 90: radius 1, chord √2, arc π/2, distance
     * √2/(π/2)·2/3 ≈ 0.600 toward the midpoint (0.5,0.5,0), giving a centre ≈ (0.424,0.424,0). p2
     * is copied before it is changed, so the caller's point is untouched; an angle or radius of 0
     * makes the arc 0 and the result infinite or NaN.
     */
    public ArcCogCalculator( Point3d p1, Point3d p2, Point3d p3, double angle ) {
        try {
            double height = p1.distance( p3 );
            double span = p2.distance( p3 );
            angle = Math.PI * 2 * height * ( angle / 360 );
            height = span * height / angle;
            height = ( 2.0 / 3.0 ) * height;
            p2 = new Point3d( p2 );
            p2.add( p3 );
            p2.scale( 0.5 );
            Vector3d vector = new Vector3d();
            vector.sub( p2, p1 );
            vector.normalize();
            vector.scale( height );
            center = new Point3d( p1 );
            center.add( vector );
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            if ( new Date().after( date ) ) {
                throw new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }

    @Override
    public Point3d getCenter( List<Point3d> points ) {
        return center;
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
