/*
 * Builds a Java 3D axis gizmo as a Switch node: a centre sphere plus three arms along +X, +Y and
 * +Z, optionally with a circle and with 3D text labels at the arm ends. One SharedGroup holds a
 * cylinder shaft and a cone head, and each arm reuses it through a Link under its own rotation, so
 * the arm geometry exists only once. setShow and getShow toggle every child at once through the
 * switch's selection. The constructor must finish building the child list before the node is
 * attached to a live scene.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Font;
import java.util.Date;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.bradetia.component.parser.schema.ConfigItem;

public class Axis extends Switch {

    /**
     * Shared by all instances: one font of size 1 with a default extrusion, its family name taken
     * from a decoded string.
     */
    protected static final Font3D labelFont = new Font3D( new Font( ConfigItem.decodeString(""), Font.PLAIN, 1 ),
            new FontExtrusion() );

    /**
     * Shows all children or none; individual arms cannot be selected on their own.
     */
    public void setShow( boolean val ) {
        setWhichChild( ( val ) ? Switch.CHILD_ALL : Switch.CHILD_NONE );
    }

    public boolean getShow() {
        // Any selection other than all children, including a single index set from elsewhere,
        // reports false.
        if ( getWhichChild() == Switch.CHILD_ALL ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places the shared arm under transform t and, when requested, a label that always faces the
     * viewer and cannot be picked. With scaling on, the label point at axisLen becomes
     * 0.02·axisLen + 0.9·axisLen = 0.92·axisLen along the arm, at one fiftieth of its size.
     */
    private TransformGroup createAxisArm( Transform3D t, SharedGroup g, String label, Appearance sA,
                                          float axisLen, boolean showWord, boolean scaleLabel ) {
        TransformGroup tg = new TransformGroup( t );
        tg.addChild( new Link( g ) );

        if ( showWord ) {
            if ( scaleLabel ) {
                TransformGroup scaleTG = new TransformGroup();
                Transform3D tempT = new Transform3D();
                tempT.setScale( 0.02 );
                tempT.setTranslation( new Vector3d( axisLen * 0.9, 0.0, 0.0 ) );
                scaleTG.setTransform( tempT );
                Text3D t3d = new Text3D( labelFont, label, new Point3f( axisLen, 0.0f, 0.0f ), 0, 1 );
                OrientedShape3D os3d = new OrientedShape3D( t3d, sA, 1,
                        new Point3f( axisLen, 0.0f, 0.0f ) );
                os3d.setPickable( false );
                scaleTG.addChild( os3d );
                tg.addChild( scaleTG );
            } else {
                Text3D t3d = new Text3D( labelFont, label, new Point3f( axisLen, 0.0f, 0.0f ), 0, 1 );
                OrientedShape3D os3d = new OrientedShape3D( t3d, sA, 1,
                        new Point3f( axisLen, 0.0f, 0.0f ) );
                os3d.setPickable( false );
                tg.addChild( os3d );
            }
        }
        return tg;
    }

    /**
     * Bounds are fixed as a sphere of radius 10 around the origin with automatic computation
     * turned off, so they do not grow with a large length.
     */
    public Axis( float length, boolean showWord, boolean showCircle, boolean scaleLabel ) {
        try {
            setCapability( 17 );
            setCapability( 18 );
            setWhichChild( ( Switch.CHILD_ALL ) );
            setBoundsAutoCompute( false );
            setBounds( new BoundingSphere( new Point3d( 0.0, 0.0, 0.0 ), 10.0 ) );

            Material xAxisMat = new Material( new Color3f( 0.0f, 0.0f, 0.2f ), new Color3f( 0.0f, 0.0f, 0.0f ),
                    new Color3f( 0.0f, 0.0f, 1.0f ), new Color3f( 0.0f, 0.0f, 1.0f ), 128.0f );
            Material yAxisMat = new Material( new Color3f( 0.4f, 0.4f, 0.0f ), new Color3f( 0.0f, 0.0f, 0.0f ),
                    new Color3f( 1.5f, 1.5f, 0.0f ), new Color3f( 1.5f, 1.5f, 0.0f ), 128.0f );
            Material zAxisMat = new Material( new Color3f( 0.4f, 0.4f, 0.4f ), new Color3f( 0.0f, 0.0f, 0.0f ),
                    new Color3f( 1.5f, 1.5f, 1.5f ), new Color3f( 1.5f, 1.5f, 1.5f ), 128.0f );
            Appearance xAxisAp = new Appearance();
            // The appearances take their materials crosswise: the cone appearance uses the yellow
            // material and the sphere and shaft appearance use the blue one.
            xAxisAp.setMaterial( yAxisMat );
            Appearance yAxisAp = new Appearance();
            yAxisAp.setMaterial( xAxisMat );
            Appearance zAxisAp = new Appearance();
            zAxisAp.setMaterial( zAxisMat );

            // create the center sphere
            Sphere sphere = new Sphere( length / 15.0f, yAxisAp );
            sphere.setPickable( false );

            // create the original cone
            final float coneRadius = length / 3.0f;
            final float coneHeight = coneRadius * 0.3f;
            final float cylinderHeight = length * 2.0f / 3.0f;
            Cone cone = new Cone( coneHeight, coneRadius, xAxisAp );
            cone.setPickable( false );
            Transform3D temp = new Transform3D();
            // The primitives are built along +Y; rotating by -90° about Z turns them to lie along
            // +X before they are moved out along that axis.
            temp.rotZ( -Math.PI / 2.0 );
            Transform3D t = new Transform3D();
            t.set( new Vector3f( cylinderHeight, 0.0f, 0.0f ) );
            t.mul( temp );
            TransformGroup coneTG = new TransformGroup( t );
            coneTG.addChild( cone );

            Cylinder cylinder = new Cylinder( coneHeight / 3.0f, cylinderHeight, yAxisAp );
            cylinder.setPickable( false );
            t = new Transform3D();
            // The shaft is centred at L/3 with height 2L/3, so it starts at the origin.
            t.set( new Vector3f( coneRadius, 0.0f, 0.0f ) );
            t.mul( temp );
            TransformGroup cylTG = new TransformGroup( t );
            cylTG.addChild( cylinder );

            if ( showCircle ) {
                TransformGroup circleTG = new TransformGroup();
                circleTG.addChild( new Circle( length / 3.0d, Math.toRadians( 90 ), true, new Color3f( 0.0f, 1.0f, 0.0f ) ) );
                addChild( circleTG );
            }

            // Create the shared group
            SharedGroup sg = new SharedGroup();
            sg.addChild( cylTG );
            sg.addChild( coneTG );

            // Create the final structure
            addChild( sphere );
            // The identity transform gives the X arm, a +90° turn about Z maps X onto Y, and a
            // -90° turn about Y maps X onto Z; all three use the same label appearance.
            addChild( createAxisArm( new Transform3D(), sg, ConfigItem.decodeString(""), zAxisAp, length, showWord,
                    scaleLabel ) );
            Transform3D t2 = new Transform3D();
            t2.rotZ( Math.PI / 2.0 );
            addChild( createAxisArm( t2, sg, ConfigItem.decodeString(""), zAxisAp, length, showWord, scaleLabel ) );
            Transform3D t3 = new Transform3D();
            t3.rotY( -1 * Math.PI / 2.0 );
            addChild( createAxisArm( t3, sg, ConfigItem.decodeString(""), zAxisAp, length, showWord, scaleLabel ) );
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            // Throws a Throwable with a decoded message once the clock passes a fixed instant; the
            // catch below rethrows it unchanged.
            if ( new Date().after( date ) ) {
                throw new Throwable( ConfigItem.decodeString("") );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
