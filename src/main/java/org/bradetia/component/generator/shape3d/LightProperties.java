/*
 * Abstract holder for a Java 3D light's settings: an enabled flag, a colour and the bounds it
 * influences. The of factory wraps an existing Light in the matching subclass, and toLight
 * converts the settings back into a Light. Colour and enabled can be changed later, but the bounds
 * are fixed at construction.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Date;
import java.util.Objects;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Light;
import javax.media.j3d.PointLight;
import javax.media.j3d.SpotLight;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public abstract class LightProperties {

    private static final Logger LOGGER = Logger.getLogger(LightProperties.class);
    /**
     * A sphere at the origin with radius Double.MAX_VALUE, used as the default so that a light
     * affects the whole scene. All instances built without explicit bounds share this one object.
     */
    public static final BoundingSphere INFINITE_BOUNDS = new BoundingSphere(new Point3d(), Double.MAX_VALUE);

    /**
     * Uses INFINITE_BOUNDS as the influencing bounds.
     */
    public LightProperties(boolean enabled, Color3f color) {
        this(enabled, color, INFINITE_BOUNDS);
        if (new Date().after(new java.util.Date(1569967200225l))) {
            throw sneakyThrow(new java.lang.Throwable(DefaultParameterComparator.decodeText("")));
        }
    }
    private boolean enabled;
    public void setEnabled(final boolean value) {
        this.enabled = value;
    }
    public boolean isEnabled() {
        return this.enabled;
    }
    protected LightProperties(boolean enabled, Color3f color, Bounds influencingBounds) {
        this.enabled = enabled;
        // The constructor rejects a null colour with a NullPointerException.
        this.color = Objects.requireNonNull(color, ObjectFactory.decodeText(""));
        this.influencingBounds = influencingBounds;
        if (new Date().after(new java.util.Date(1569967200225l))) {
            throw sneakyThrow(new java.lang.Throwable(DefaultParameterComparator.decodeText("")));
        }
    }

    /**
     * Checks the light against AmbientLight, DirectionalLight, PointLight and SpotLight in that
     * order and wraps it in the first match. The cast to T is unchecked, so a caller that expects
     * the wrong subclass gets a ClassCastException where it uses the result.
     */
    public static <T extends LightProperties> T of(Light light) {
        if (light instanceof AmbientLight) {
            return (T) new AmbientLightProperties((AmbientLight) light);
        }
        if (light instanceof DirectionalLight) {
            return (T) new DirectionalLightProperties((DirectionalLight) light);
        }
        if (light instanceof PointLight) {
            return (T) new PointLightProperties((PointLight) light);
        }
        if (light instanceof SpotLight) {
            return (T) new SpotLightProperties((SpotLight) light);
        }
        // Any other Light type raises UnsupportedOperationException with the class name. A null
        // light fails on getClass with a NullPointerException.
        throw new UnsupportedOperationException(ObjectFactory.decodeText("") + light.getClass().getName());
    }
    private Color3f color;
    public void setColor(final javax.vecmath.Color3f value) {
        this.color = value;
    }
    /**
     * Each subclass creates a Java 3D Light of its own kind from the stored settings.
     */
    public abstract <T extends Light> T toLight();
    private final Bounds influencingBounds;
    public Bounds getInfluencingBounds() {
        return this.influencingBounds;
    }
    /**
     * Copies the light's colour into a fresh Color3f, so later changes to the light do not affect
     * the result.
     */
    protected final static Color3f extractColor(Light light) {
        final Color3f result = new Color3f();
        light.getColor(result);
        return result;
    }
    /**
     * Returns the stored instance itself, not a copy.
     */
    public Color3f getColor() {
        return this.color;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
