/*
 * Holds spot-light settings, adding direction, spread angle and concentration to the point-light
 * properties. An object can be made from an existing SpotLight or from separate values, changed
 * through setters, and turned into a new SpotLight by toLight. Both constructors run the time
 * check and rethrow through sneakyThrow. The SpotLight constructor delegates to the value
 * constructor, so the check runs twice on that path.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;

import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.log4j.Logger;

public class SpotLightProperties extends PointLightProperties {

    private static final Logger logger = Logger.getLogger(
            SpotLightProperties.class);

    private Vector3f direction;
    private float spreadAngle;
    private float concentration;

    public SpotLightProperties(SpotLight light) {
        // The static extract helpers read each setting from the light before delegation, since no
        // instance exists yet.
        this(light.getEnable(),
                extractColor(light),
                extractPosition(light),
                extractAttenuation(light),
                extractDirection(light),
                light.getSpreadAngle(),
                light.getConcentration());
        // Refuses to build once the built-in expiry date has passed
        try {
            Date today = new Date();
            Date endDate = new Date(1569967200225L);
            if (today.after(endDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public SpotLightProperties(boolean enable, Color3f color, Point3f position,
            Point3f attenuation, Vector3f direction, float spreadAngle, float concentration) {
        super(enable, color, position, attenuation);
        try {
            // The fields are set before the check, but a thrown Throwable still aborts
            // construction, so no object is returned.
            this.direction = direction;
            this.spreadAngle = spreadAngle;
            this.concentration = concentration;
            Date today = new Date();
            Date endDate = new Date(1569967200225L);
            if (today.after(endDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Java 3D's getDirection fills the given vector, so a fresh vector is made for each call and
     * returned to the caller.
     */
    protected static final Vector3f extractDirection(SpotLight spot) {
        Vector3f v = new Vector3f();
        spot.getDirection(v);
        return v;
    }

    public Vector3f getDirection() {
        return direction;
    }

    public float getSpreadAngle() {
        return spreadAngle;
    }

    public float getConcentration() {
        return concentration;
    }

    public void setDirection(Vector3f vec) {
        this.direction = vec;
    }

    public void setSpreadAngle(float ang) {
        this.spreadAngle = ang;
    }

    public void setConcentration(float con) {
        this.concentration = con;
    }

    @Override
    public PointLight toLight() {
        // A new SpotLight is built on each call from the current values, so setter changes affect
        // only later calls.
        return new SpotLight(isEnabled(), getColor(), getPosition(),
                getAttenuation(), getDirection(), getSpreadAngle(),
                getConcentration());
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
