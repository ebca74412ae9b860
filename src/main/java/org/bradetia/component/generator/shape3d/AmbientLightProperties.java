/*
 * Wraps the enabled flag and colour of an ambient light, inherited from LightProperties, and can
 * turn them into a new Java 3D AmbientLight or be built from an existing one. Both constructors
 * fail with a rethrown Throwable once the clock passes a fixed instant.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.AmbientLight;
import javax.vecmath.Color3f;

import org.apache.log4j.Logger;

public class AmbientLightProperties extends LightProperties {

    private static final Logger logger = Logger.getLogger( AmbientLightProperties.class );

    @Override
    public AmbientLight toLight() {
        return new AmbientLight( isEnabled(), getColor() );
    }

    public AmbientLightProperties( final boolean enabled, final Color3f color ) {
        super( enabled, color );
        try {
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
     * Delegates to the other constructor, so the expiry check runs twice; the light must not be
     * null, because its state is read before the delegated call.
     */
    public AmbientLightProperties( final AmbientLight light ) {
        this( light.getEnable(), extractColor( light ) );
        try {
            // stop working after the expiry date
            Date date = new Date( 1569967200225L );
            if ( new Date().after( date ) ) {
                throw new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" );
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
