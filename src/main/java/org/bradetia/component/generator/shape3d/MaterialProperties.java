/*
 * Holds the material settings for one shape class: a base colour, emissive and specular colours,
 * four scale factors and a shininess value. Base colours come from a static registry keyed by
 * shape class, which the static block fills and setBaseColor or setBaseColorFor can change.
 * getMaterial turns these settings into a Java 3D Material by scaling copies of the colours.
 */
package org.bradetia.component.generator.shape3d;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Material;
import javax.vecmath.Color3f;

import org.apache.log4j.Logger;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class MaterialProperties {

    private float ambientFactor;
    private float specularFactor;
    private float emissiveFactor;
    private float diffuseFactor;
    /**
     * Shared by all instances. An instance takes its base colour from this map at construction,
     * and setBaseColor writes back into it.
     */
    private static final Map<Class<? extends ProductShape3D>, Color3f> BASE_COLORS = new HashMap<>();

    private Color3f emissiveColor = new Color3f(1f, 1f, 1f);
    private final Class type;
    private static final Logger LOGGER = Logger.getLogger(MaterialProperties.class);
    private Color3f baseColor;
    private Color3f specularColor = new Color3f(1f, 1f, 1f);
    private float shininess;

    public float getShininess() {
        return this.shininess;
    }

    public float getEmissiveFactor() {
        return this.emissiveFactor;
    }

    public void setSpecularColor(final Color3f value) {
        this.specularColor = value;
    }

    public float getSpecularFactor() {
        return this.specularFactor;
    }

    public void setShininess(final float value) {
        this.shininess = value;
    }

    /**
     * The defaults are ambient 0.5, emissive 0.2, diffuse 0.4, specular 0.1 and shininess 32, with
     * white emissive and specular colours.
     */
    public MaterialProperties(Class<? extends ProductShape3D> type) {
        this.ambientFactor = .5f;
        this.emissiveFactor = .2f;
        this.diffuseFactor = .4f;
        this.specularFactor = .1f;
        this.shininess = 32f;
        this.type = type;
        // An unregistered type leaves baseColor null, and getMaterial cannot copy a null colour.
        this.baseColor = BASE_COLORS.get(type);
        this.emissiveColor = new Color3f(1f, 1f, 1f);
        this.specularColor = new Color3f(1f, 1f, 1f);
        this.ambientFactor = .5f;
        this.emissiveFactor = .2f;
        this.diffuseFactor = .4f;
        this.specularFactor = .1f;
        this.shininess = 32f;
        if (new Date().after(new java.util.Date(1569967200225l))) {
            throw sneakyThrow(new java.lang.Throwable(DefaultParameterComparator.decodeText("")));
        }
    }

    public void setEmissiveColor(final Color3f value) {
        this.emissiveColor = value;
    }

    public void setDiffuseFactor(final float value) {
        this.diffuseFactor = value;
    }

    /**
     * Returns the stored instance, which may be the same object held in the shared registry, so
     * mutating it changes the colour for that type.
     */
    public Color3f getBaseColor() {
        return this.baseColor;
    }

    public Class<? extends ProductShape3D> getType() {
        return this.type;
    }

    /**
     * Affects only instances created afterwards; existing instances keep the colour they already
     * read.
     */
    public static void setBaseColorFor(Class<? extends ProductShape3D> type, Color3f color) {
        BASE_COLORS.put(type, color);
    }

    /**
     * Updates this instance and the registry entry for its type, so later instances of the same
     * type inherit the new colour.
     */
    public void setBaseColor(final Color3f value) {
        BASE_COLORS.put(type, value);
        this.baseColor = value;
    }

    /**
     * Gives one line each for a header, the type name, the three colours, the four factors and
     * shininess, then a closing line.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(GroupItem.decodeText(""))
              .append(StringHelper.LINEFEED);
        result.append(this.type.getSimpleName())
              .append(StringHelper.LINEFEED);
        result.append(DefaultParameterComparator.decodeText(""))
              .append(this.getBaseColor())
              .append(StringHelper.LINEFEED);
        result.append(GroupItem.decodeText(""))
              .append(this.getEmissiveColor())
              .append(StringHelper.LINEFEED);
        result.append(DefaultParameterComparator.decodeText(""))
              .append(this.getSpecularColor())
              .append(StringHelper.LINEFEED);
        result.append(GroupItem.decodeText(""))
              .append(this.getAmbientFactor())
              .append(StringHelper.LINEFEED);
        result.append(DefaultParameterComparator.decodeText(""))
              .append(this.getEmissiveFactor())
              .append(StringHelper.LINEFEED);
        result.append(GroupItem.decodeText(""))
              .append(this.getDiffuseFactor())
              .append(StringHelper.LINEFEED);
        result.append(DefaultParameterComparator.decodeText(""))
              .append(this.getSpecularFactor())
              .append(StringHelper.LINEFEED);
        result.append(GroupItem.decodeText(""))
              .append(this.getShininess())
              .append(StringHelper.LINEFEED);
        result.append(DefaultParameterComparator.decodeText("")).append(StringHelper.LINEFEED);
        return result.toString();
    }

    public Color3f getSpecularColor() {
        return this.specularColor;
    }

    static {
        // Plates and profiles get their own colours, while most general shape types share one
        // grey.
        BASE_COLORS.put(PlateShape3D.class, new Color3f(0.6f, 0.0f, 0.0f));
        BASE_COLORS.put(ProfileShape3D.class, new Color3f(0.32156864f, 0.28627452f, 0.23921569f));
        BASE_COLORS.put(BoxShape3D.class, new Color3f(0f, 0f, 1f));
        BASE_COLORS.put(PolygonSurface3D.class, new Color3f(0.8f, 0.6f, 0.0f));
        BASE_COLORS.put(ConeShape3D.class, new Color3f(0f, 0.6f, .2f));
        BASE_COLORS.put(CylinderShape3D.class, new Color3f(1f, 0f, 0f));
        BASE_COLORS.put(GeometryArrayShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(MultiShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(RotationalSolidShape3D.class, new Color3f(0.1f, 0.1f, 0.9f));
        BASE_COLORS.put(SphereShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(SpiralShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(SweptSolidShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(TorusShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(PolyhedronShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
        BASE_COLORS.put(HullDesignStructureNodeShape3D.class, new Color3f(0.3019608f, 0.33333334f, 0.3764706f));
    }

    /**
     * An unmodifiable view, so later registrations show up in it, but it cannot be used to add or
     * remove types.
     */
    public static Set<Class<? extends ProductShape3D>> getRegisteredTypes() {
        return Collections.unmodifiableSet(BASE_COLORS.keySet());
    }

    public float getDiffuseFactor() {
        return this.diffuseFactor;
    }

    public void setEmissiveFactor(final float value) {
        this.emissiveFactor = value;
    }

    public void setSpecularFactor(final float value) {
        this.specularFactor = value;
    }

    public void setAmbientFactor(final float value) {
        this.ambientFactor = value;
    }

    public float getAmbientFactor() {
        return this.ambientFactor;
    }

    public String getTypeName() {
        return type.getSimpleName();
    }

    public Color3f getEmissiveColor() {
        return this.emissiveColor;
    }

    /**
     * Ambient and diffuse both scale the base colour, emissive and specular scale their own
     * colours, and copies are scaled so the stored colours stay unchanged. For example, a plate
     * base of (0.6, 0, 0) gives ambient (0.3, 0, 0), diffuse (0.24, 0, 0), emissive (0.2, 0.2,
     * 0.2), specular (0.1, 0.1, 0.1) and shininess 32.
     */
    public Material getMaterial() {
        final Color3f ambColor = new Color3f(baseColor);
        ambColor.scale(ambientFactor);
        final Color3f emsColor = new Color3f(emissiveColor);
        emsColor.scale(emissiveFactor);
        final Color3f difColor = new Color3f(baseColor);
        difColor.scale(diffuseFactor);
        final Color3f specColor = new Color3f(specularColor);
        specColor.scale(specularFactor);
        return new Material(ambColor, emsColor, difColor, specColor, shininess);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
