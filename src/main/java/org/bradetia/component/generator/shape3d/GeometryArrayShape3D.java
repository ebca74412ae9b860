package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Represents a mesh shape built from a geometry array, associated with a persistent object
 */
public class GeometryArrayShape3D extends ProductShape3D
{

    // Choose the proper logger for each class
    private static final Logger logger = Logger.getLogger(GeometryArrayShape3D.class);

    /**
     * Generates normals, stripifies the geometry, transforms it and attaches it as a face.
     * @param geometryInfo GeometryInfo
     */
    private void buildFace( GeometryInfo geometryInfo )
    {
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals( geometryInfo );

        Stripifier st = new Stripifier();
        st.stripify( geometryInfo );

        GeometryArray array = geometryInfo.getGeometryArray();
        array.setCapability( 2 );
        array.setCapability( 3 );
        array.setCapability( 1 );
        array.setCapability( 5 );

        Face face = new Face( poid, array, new DefaultCogCalculator(),
                getDefaultAppearance(), shapes.numChildren() + 1 );

        // transform the geometry coordinates

        Enumeration geometry = face.getFace().getAllGeometries();
        while ( geometry.hasMoreElements() )
        {
            GeometryArray ga = (GeometryArray) geometry.nextElement();

            for (int loop = 0; loop < ga.getVertexCount(); loop++)
            {
                Point3d vertex = new Point3d();
                Vector3f normal = new Vector3f();

                ga.getCoordinate( loop, vertex );
                ga.getNormal( loop, normal );

                if ( transform != null )
                {
                    transform.transform( vertex );
                    transform.transform( normal );
                }

                ga.setCoordinate( loop, vertex );
                normal.normalize();
                ga.setNormal( loop, normal );
            }
        }

        attachFace( face );
    }

    /**
     * 
     * @param itsPOID POID
     * @param transform Transform3D
     * @param coordinates Point3d[]
     * @param primitive int
     * @param generateContours boolean
     */
    @SneakyThrows
    public GeometryArrayShape3D( POID itsPOID, Transform3D transform,
            Point3d[] coordinates, int primitive, boolean generateContours )
    {
        super( itsPOID, transform, NormalData.decode( "" ), false, generateContours );

        if ( primitive == GeometryInfo.TRIANGLE_ARRAY
                || primitive == GeometryInfo.QUAD_ARRAY)
        {
            GeometryInfo geometryInfo = new GeometryInfo( primitive );
            geometryInfo.setCoordinates( coordinates );
            geometryInfo.recomputeIndices();

            buildFace( geometryInfo );
        }
        else
            throw new IllegalArgumentException( DefaultParameterComparator.decode( "" ) );

        // the shape can no longer be created after this date
        if ( new Date().after( new Date( 1569967200225L ) ) )
            throw new Throwable( NormalData.decode( "" ) );
    }

    /**
     * 
     * @param itsPOID POID
     * @param transform Transform3D
     * @param vertexes List
     * @param stripCounts int[]
     * @param indexes List
     * @param primitive int
     * @param generateContours boolean
     */
    @SneakyThrows
    public GeometryArrayShape3D( POID itsPOID, Transform3D transform,
            List<Point3d> vertexes, int[] stripCounts, List<Integer> indexes, int primitive,
            boolean generateContours )
    {
        super( itsPOID, transform, DefaultParameterComparator.decode( "" ), false, generateContours );

        {
            Point3d[] coords = new Point3d[ indexes.size() ];
            int i = 0;

            for ( Iterator iter = indexes.iterator(); iter.hasNext(); )
            {
                coords[ i++ ] = (Point3d) ( vertexes.get( ( (Integer) iter
                        .next() ).intValue() ) );
            }

            GeometryInfo geometryInfo = new GeometryInfo( primitive );
            if ( primitive == GeometryInfo.POLYGON_ARRAY )
                geometryInfo.setStripCounts( stripCounts );

            geometryInfo.setCoordinates( coords );
            geometryInfo.recomputeIndices();

            buildFace( geometryInfo );
        }

        // the shape can no longer be created after this date
        if ( new Date().after( new Date( 1569967200225L ) ) )
            throw new Throwable( NormalData.decode( "" ) );
    }

    /**
     * 
     * @param itsPOID POID
     * @param transform Transform3D
     * @param coordinates Point3d[]
     * @param stripCounts int[]
     * @param generateContours boolean
     */
    @SneakyThrows
    public GeometryArrayShape3D( POID itsPOID, Transform3D transform,
            Point3d[] coordinates, int[] stripCounts, boolean generateContours )
    {
        super( itsPOID, transform, DefaultParameterComparator.decode( "" ), false, generateContours );

        {
            GeometryInfo geometryInfo = new GeometryInfo(
                    GeometryInfo.POLYGON_ARRAY );
            geometryInfo.setStripCounts( stripCounts );
            geometryInfo.setCoordinates( coordinates );
            geometryInfo.recomputeIndices();

            buildFace( geometryInfo );
        }

        // the shape can no longer be created after this date
        if ( new Date().after( new Date( 1569967200225L ) ) )
            throw new Throwable( NormalData.decode( "" ) );
    }
}
