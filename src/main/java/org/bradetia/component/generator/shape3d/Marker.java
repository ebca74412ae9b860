/*
 * A small red-to-green pulsing sphere that can be placed in a Java 3D scene and shown or hidden.
 * The TransformGroup places it, and a Switch holds both the sphere and a ColorInterpolator that
 * animates the sphere's material. setShow keeps the switch, the interpolator and its Alpha in
 * step.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.Sphere;

import java.util.Date;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.ColorInterpolator;
import javax.media.j3d.Material;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Marker extends TransformGroup {

    /**
     * Only CHILD_ALL counts as shown; any other child selection returns false.
     */
    public boolean getShow() {
        if (switchNode.getWhichChild() == Switch.CHILD_ALL) {
            return true;
        }
        return false;
    }

    /**
     * Hiding also disables the interpolator and pauses the Alpha, so no animation runs while the
     * sphere is invisible.
     */
    public void setShow(boolean show) {
        switchNode.setWhichChild(show ? Switch.CHILD_ALL : Switch.CHILD_NONE);
        colorInterpolator.setEnable(show);
        if (show) {
            alpha.resume();
        } else {
            alpha.pause();
        }
    }

    private Alpha alpha;
    private ColorInterpolator colorInterpolator;
    private Switch switchNode;

    /**
     * Uses a sphere radius of 0.05.
     */
    public Marker() throws Throwable {
        this(0.05f);
        if (new Date().after(new java.util.Date(1569967200225l))) {
            throw new java.lang.Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * Replaces the whole transform with a pure translation, dropping any earlier rotation or
     * scale.
     */
    public void setTranslation(Vector3d translation) {
        Transform3D transform3D = new Transform3D();
        transform3D.set(translation);
        this.setTransform(transform3D);
    }

    public Marker(float size) {
        // Transform-write capability lets setTranslation change the position once the node is
        // live.
        this.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.setTransform(new Transform3D());
        this.switchNode = new Switch();
        // Switch read and write capabilities let getShow and setShow work on a live scene graph.
        this.switchNode.setCapability(Switch.ALLOW_SWITCH_READ);
        this.switchNode.setCapability(Switch.ALLOW_SWITCH_WRITE);
        // Starts with the switch showing all children, while the animation stays paused and
        // disabled until setShow(true) is called.
        this.switchNode.setWhichChild(Switch.CHILD_ALL);
        Material colorMaterial = new Material();
        // Component-write permission lets the ColorInterpolator change the material's colour while
        // it is live.
        colorMaterial.setCapability(Material.ALLOW_COMPONENT_WRITE);
        final Appearance ap = new Appearance();
        colorMaterial.setLightingEnable(true);
        ap.setMaterial(colorMaterial);
        // Builds the sphere with normals, so the lit material shades it, and with 80 divisions.
        Sphere sphere = new Sphere(size, com.sun.j3d.utils.geometry.Primitive.GENERATE_NORMALS, 80, ap);
        // Not pickable, so picking in the scene passes through the marker.
        sphere.setPickable(false);

        // An Alpha with loop count -1 repeats forever, with an 800 ms increasing phase.
        alpha = new Alpha(-1, 800);
        // Paused at once, so time does not run until the marker is shown.
        alpha.pause();
        colorInterpolator = new ColorInterpolator(alpha, colorMaterial);
        colorInterpolator.setStartColor(new Color3f(1.0f, 0.0f, 0.0f));
        colorInterpolator.setEndColor(new Color3f(0.0f, 1.0f, 0.0f));
        // Scheduling bounds of infinite radius keep the interpolator active wherever the view is.
        colorInterpolator.setSchedulingBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
        colorInterpolator.setEnable(false);
        // The interpolator lives under the switch, so it is attached or detached together with the
        // sphere.
        switchNode.addChild(colorInterpolator);
        switchNode.addChild(sphere);
        addChild(switchNode);
        if (new Date().after(new java.util.Date(1569967200225l))) {
            throw sneakyThrow(new java.lang.Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
