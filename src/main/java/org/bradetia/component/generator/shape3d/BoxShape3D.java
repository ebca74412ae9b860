/*
 * Builds a rectangular box shape from eight corner points, either centred on the origin from three
 * edge lengths or anchored at a first corner and sized from the distance to a second corner.
 * buildBox applies the inherited transform to the corners in place, lists the six faces as closed
 * five-point loops, and either sends each face to addFace or, when multipleGraphs is off, merges
 * all thirty points into one geometry with an optional quad outline. The result is saved to the
 * cache, and a cache IOException is only logged. The constructor that takes only an identity
 * builds no geometry.
 */
package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class BoxShape3D extends ProductShape3D {

    private static final Logger logger5 = Logger.getLogger( BoxShape3D.class );


    /**
     * Corners are transformed in place, so callers must pass points they own; both constructors
     * build fresh points for this.
     */
    private void buildBox( POID typePOID, Point3d origin, Point3d maxX, Point3d maxY,
                           Point3d maxZ, Point3d minX, Point3d minY, Point3d minZ, Point3d center ) {
        if ( transform != null ) {
            transform.transform( origin );
            transform.transform( maxX );
            transform.transform( maxY );
            transform.transform( maxZ );
            transform.transform( minX );
            transform.transform( minY );
            transform.transform( minZ );
            transform.transform( center );
        }
        // Each face repeats its first corner as a fifth point to close the loop. In per-face mode
        // the list is cleared after each addFace, otherwise it keeps growing to 6·5 = 30 points.
        List<Point3d> list = new ArrayList<Point3d>();
        list.add( origin );
        list.add( maxZ );
        list.add( maxY );
        list.add( maxX );
        list.add( origin );
        if ( multipleGraphs )
        {
            addFace( typePOID, list, getDefaultAppearance() );
            list.clear();
        }
        list.add( minX );
        list.add( minY );
        list.add( minZ );
        list.add( center );
        list.add( minX );
        if ( multipleGraphs ) {
            addFace( typePOID, list, getDefaultAppearance() );
            list.clear();
        }
        list.add( origin );
        list.add( maxX );
        list.add( minY );
        list.add( minX );
        list.add( origin );
        if ( multipleGraphs ) {
            addFace( typePOID, list, getDefaultAppearance() );
            list.clear();

        }
        list.add( maxY );
        list.add( maxZ );
        list.add( center );
        list.add( minZ );
        list.add( maxY );

        if ( multipleGraphs )
        {
            addFace( typePOID, list, getDefaultAppearance() );

            list.clear();
        }

        list.add( maxX );
        list.add( maxY );
        list.add( minZ );
        list.add( minY );
        list.add( maxX );
        if ( multipleGraphs ) {
            addFace( typePOID, list, getDefaultAppearance() );
            list.clear();
        }
        list.add( maxZ );
        list.add( origin );
        list.add( minX );
        list.add( center );
        list.add( maxZ );

        // Only the merged mode builds a contour; per-face mode draws no outline here.
        if ( multipleGraphs ) {
            addFace( typePOID, list, getDefaultAppearance() );
            list.clear();
        } else {
            Point3d[] coords = list.toArray( new Point3d[ list.size() ] );
            addGeometry( typePOID, createGeometry( coords, new int[]{1, 1, 1, 1, 1, 1}, new int[]{5, 5, 5, 5, 5, 5} ), getDefaultAppearance() );
            if ( isShowContour() ) {
                // 24 vertices = 6 faces × 4 corners; the closing point at every fifth position (4,
                // 9, …, 29) is dropped so each quad gets exactly its four corners, copied so that
                // the contour does not share point objects with the face geometry.
                QuadArray contour = new QuadArray( 24, GeometryArray.COORDINATES );
                int count = 0;
                for ( int i = 0; i < coords.length; i++ ) {
                    // skip the closing point of each face
                    if ( i == 4 || i == 9 || i == 14 || i == 19 || i == 24 || i == 29 ) {
                        continue;
                    }
                    contour.setCoordinate( count++, new Point3d( coords[ i ] ) );
                }
                addGeometry( typePOID, contour, getContourAppearance() );
            }
        }

        // Runs in both modes after the geometry is added; an IOException is logged and
        // construction continues.
        try {
            saveToCache();
        } catch ( IOException e ) {
            logger5.error( e );
        }
    }


    public BoxShape3D( POID identity, Transform3D transform, double xLength,
                       double yLength, double zLength, boolean multipleGraphs ) {
        super( identity, transform, DefaultParameterComparator.xorDecode(""), multipleGraphs );
        try {
            // Corners sit at ±half of each length around the origin: lengths 2, 4, 6 give "origin"
            // (-1,-2,-3) and "minZ" (1,2,3).
            Point3d origin = new Point3d( -xLength / 2.0, -yLength / 2.0, -zLength / 2.0 );
            Point3d maxX = new Point3d( xLength / 2.0, -yLength / 2.0, -zLength / 2.0 );
            Point3d maxY = new Point3d( xLength / 2.0, yLength / 2.0, -zLength / 2.0 );
            Point3d maxZ = new Point3d( -xLength / 2.0, yLength / 2.0, -zLength / 2.0 );
            Point3d minX = new Point3d( -xLength / 2.0, -yLength / 2.0, zLength / 2.0 );
            Point3d minY = new Point3d( xLength / 2.0, -yLength / 2.0, zLength / 2.0 );
            Point3d minZ = new Point3d( xLength / 2.0, yLength / 2.0, zLength / 2.0 );
            Point3d center = new Point3d( -xLength / 2.0, yLength / 2.0, zLength / 2.0 );
            buildBox( identity, origin, maxX, maxY, maxZ, minX, minY, minZ, center );
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            if ( new Date().after( date ) ) {
                throw new Throwable( ConfigItem.decodeString("") );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }

    /**
     * coordinate[0..2] is the first corner and coordinate[3..5] the second; the box always grows
     * from the first corner in the positive direction by the absolute differences, so
     * [0,0,0,-2,3,1] spans x 0..2, y 0..3, z 0..1. Fewer than six entries or a null entry throws.
     */
    public BoxShape3D( POID typePoid, Transform3D transform, Double[] coordinate, boolean multipleGraphs ) {
        super( typePoid, transform, DefaultParameterComparator.xorDecode(""), multipleGraphs );
        try {
            double rx = Math.abs( coordinate[ 0 ] - coordinate[ 3 ] );
            double ry = Math.abs( coordinate[ 1 ] - coordinate[ 4 ] );
            double rz = Math.abs( coordinate[ 2 ] - coordinate[ 5 ] );

            Point3d origin = new Point3d( coordinate[ 0 ], coordinate[ 1 ], coordinate[ 2 ] );
            Point3d maxX = new Point3d( coordinate[ 0 ] + rx, coordinate[ 1 ], coordinate[ 2 ] );
            Point3d maxY = new Point3d( coordinate[ 0 ] + rx, coordinate[ 1 ] + ry, coordinate[ 2 ] );
            Point3d maxZ = new Point3d( coordinate[ 0 ], coordinate[ 1 ] + ry, coordinate[ 2 ] );
            Point3d minX = new Point3d( coordinate[ 0 ], coordinate[ 1 ], coordinate[ 2 ] + rz );
            Point3d minY = new Point3d( coordinate[ 0 ] + rx, coordinate[ 1 ], coordinate[ 2 ] + rz );
            Point3d minZ = new Point3d( coordinate[ 0 ] + rx, coordinate[ 1 ] + ry, coordinate[ 2 ] + rz );
            Point3d center = new Point3d( coordinate[ 0 ], coordinate[ 1 ] + ry, coordinate[ 2 ] + rz );

            buildBox( typePoid, origin, maxX, maxY, maxZ, minX, minY, minZ, center );
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            if ( new Date().after( date ) ) {
                throw new Throwable( ConfigItem.decodeString("") );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }

    /**
     * Passes a null transform and multipleGraphs true, builds no faces, and declares Throwable
     * instead of rethrowing it sneakily.
     */
    public BoxShape3D( POID shapePOID ) throws Throwable {
        super( shapePOID, null, DefaultParameterComparator.xorDecode(""), true );
        // stop working after the expiry date
        Date date = new Date( 1569967200225L );
        if ( new Date().after( date ) ) {
            throw new Throwable( ConfigItem.decodeString("") );
        }

    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
