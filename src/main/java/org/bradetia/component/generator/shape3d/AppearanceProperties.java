/*
 * Produces Java 3D Appearance objects for a shape type by combining the MaterialProperties for
 * that type with polygon and transparency attributes. Polygon surface types draw both faces and
 * flip the back-face normals, while every other type culls back faces. getAppearance assembles a
 * fresh Appearance around the attribute objects this instance keeps, and
 * getRegisteredApperanceProperties builds one instance for each type MaterialProperties has
 * registered. The type name and type class are forwarded from the material properties.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;

import org.apache.log4j.Logger;

public class AppearanceProperties {

    private final MaterialProperties materialProperties;
    private static final Logger logger = Logger.getLogger( AppearanceProperties.class );
    private final PolygonAttributes polygonAttributes;
    private final TransparencyAttributes transparencyAttributes;

    public PolygonAttributes getPolygonAttributes() {
        return polygonAttributes;
    }

    public MaterialProperties getMaterialProperties() {
        return materialProperties;
    }

    /**
     * Surface types must be visible from both sides, so culling is off and back normals are
     * flipped so lighting stays correct on the reverse face; solids cull back faces. The last
     * argument, 0.01, is the polygon offset.
     */
    public AppearanceProperties( final Class type ) {
        try {
            materialProperties = new MaterialProperties( type );
            polygonAttributes =
                    new PolygonAttributes(
                            PolygonAttributes.POLYGON_FILL,
                            PolygonSurface3D.class.isAssignableFrom( type ) ?
                                    PolygonAttributes.CULL_NONE :
                                    PolygonAttributes.CULL_BACK,
                            0.01f );
            polygonAttributes.setBackFaceNormalFlip( PolygonSurface3D.class.isAssignableFrom( type ) );
            polygonAttributes.setCapability( 1 );
            polygonAttributes.setCapability( 3 );
            transparencyAttributes = new TransparencyAttributes();
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            if ( new Date().after( date ) ) {
                throw new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" );
            }
        } catch ( Throwable throwable ) {
            throw sneakyThrow( throwable );
        }
    }

    /**
     * Each call returns a new Appearance, but all of them share this instance's PolygonAttributes
     * and TransparencyAttributes objects, so changing those attributes affects every appearance
     * already handed out. Capability bits are set before the attributes are attached.
     */
    public Appearance getAppearance() {
        final Appearance appearance = new Appearance();
        appearance.setCapability( 1 );
        appearance.setCapability( 15 );
        appearance.setMaterial( materialProperties.getMaterial() );
        appearance.setPolygonAttributes( getPolygonAttributes() );
        appearance.setCapability( 11 );
        appearance.setTransparencyAttributes( transparencyAttributes );
        return appearance;
    }

    public TransparencyAttributes getTransparencyAttributes() {
        return transparencyAttributes;
    }

    public Class<? extends org.bradetia.component.generator.shape3d.ProductShape3D> getType() {
        return materialProperties.getType();
    }

    /**
     * AppearanceProperties does not override equals, so the set keeps one entry for each
     * registered type rather than merging equal ones.
     */
    public static Set<AppearanceProperties> getRegisteredApperanceProperties() {
        return MaterialProperties.getRegisteredTypes().stream().map( AppearanceProperties::new ).collect( Collectors.toSet() );
    }

    /**
     * Uses the caller's polygon attributes as given and sets transparency to null, so appearances
     * built from this instance carry no transparency attributes; unlike the other constructor, it
     * declares Throwable instead of rethrowing it sneakily.
     */
    public AppearanceProperties( final Class type, final PolygonAttributes polygonAttributes ) throws Throwable {
        materialProperties = new MaterialProperties( type );
        this.polygonAttributes = polygonAttributes;
        transparencyAttributes = null;
        // stop working after the expiry date
        Date date = new Date( 1569967200225L );
        if ( new Date().after( date ) ) {
            throw new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" );
        }
    }

    public String getTypeName() {
        return materialProperties.getTypeName();
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
