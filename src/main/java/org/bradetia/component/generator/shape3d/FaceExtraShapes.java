package org.bradetia.component.generator.shape3d;

import java.util.BitSet;
import java.util.Locale;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.geometry.Text2D;

/**
 * The helper shapes of a {@link Face}: the normal arrow and, when the arrow is drawn away from the
 * face (at a display position), the line from the centre of gravity of the face to that position
 * with its length as a label. Each part can be shown and hidden while the scene is live.
 */
public class FaceExtraShapes extends Group {

    /** length of the normal arrow (model units) */
    private static final float ARROW_LENGTH = 1.0f;
    private static final int ARROW = 0;
    private static final int LINE = 1;
    private static final int DISTANCE = 2;

    private final Switch switcher = new Switch(Switch.CHILD_MASK);
    private final BitSet visible = new BitSet(3);
    private final Arrow arrow = new Arrow(ARROW_LENGTH);
    private final LineArray line = new LineArray(2, LineArray.COORDINATES);
    private final TransformGroup distanceGroup = new TransformGroup();
    private final Text2D distanceText;

    public FaceExtraShapes() {
        setCapability(ALLOW_CHILDREN_READ);
        switcher.setCapability(Switch.ALLOW_SWITCH_READ);
        switcher.setCapability(Switch.ALLOW_SWITCH_WRITE);
        switcher.setPickable(false);

        switcher.addChild(arrow);

        line.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
        line.setCoordinate(0, new Point3d());
        line.setCoordinate(1, new Point3d());
        Appearance lineAppearance = new Appearance();
        lineAppearance.setColoringAttributes(new ColoringAttributes(new Color3f(1.0f, 1.0f, 0.0f),
                ColoringAttributes.SHADE_FLAT));
        Shape3D lineShape = new Shape3D(line, lineAppearance);
        lineShape.setPickable(false);
        switcher.addChild(lineShape);

        distanceText = new Text2D("", new Color3f(1.0f, 1.0f, 0.0f), "SansSerif", 24, java.awt.Font.PLAIN);
        distanceText.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        distanceText.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        distanceText.setPickable(false);
        distanceGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        distanceGroup.addChild(distanceText);
        switcher.addChild(distanceGroup);

        switcher.setChildMask(visible);
        addChild(switcher);
    }

    /**
     * Shows the normal arrow at the display position and the line (with its length) from the
     * centre of gravity to the display position.
     */
    public void setPositions(Point3d cog, Point3d cogDisplay, Vector3d normal, Arrow.DIRECTION direction) {
        placeArrow(cogDisplay, normal, direction);
        placeLine(cog, cogDisplay);
    }

    /**
     * Moves the arrow to the display position (keeping its direction) and shows the line from the
     * centre of gravity to it.
     */
    public void updateLine(Point3d cog, Point3d cogDisplay, Vector3d normal) {
        placeArrow(cogDisplay, normal, arrow.getDirection());
        placeLine(cog, cogDisplay);
    }

    /** hides the line and its length */
    public void clearLineAndDistance() {
        show(LINE, false);
        show(DISTANCE, false);
    }

    /** shows only the normal arrow at the display position */
    public void setNormalOnly(Point3d cog, Point3d cogDisplay, Vector3d normal, Arrow.DIRECTION direction) {
        placeArrow(cogDisplay, normal, direction);
        clearLineAndDistance();
    }

    /** hides the normal arrow */
    public void clearNormal() {
        show(ARROW, false);
    }

    /** shows only the normal arrow of the normal data (at its position) */
    public void setNormalData(NormalData normalData) {
        placeArrow(normalData.getPosition(), normalData.getNormal(), normalData.getDirection());
        clearLineAndDistance();
    }

    private void placeArrow(Point3d position, Vector3d normal, Arrow.DIRECTION direction) {
        if (position == null || normal == null || normal.length() == 0.0) {
            show(ARROW, false);
            return;
        }
        arrow.setDirection(direction == null ? Arrow.DIRECTION.DIR_1 : direction);
        // the arrow points along +z: turn +z onto the normal
        Vector3d n = new Vector3d(normal);
        n.normalize();
        Vector3d z = new Vector3d(0.0, 0.0, 1.0);
        Transform3D t = new Transform3D();
        double cos = z.dot(n);
        if (cos < -1.0 + 1.0e-12) {
            t.set(new AxisAngle4d(1.0, 0.0, 0.0, Math.PI));
        } else if (cos < 1.0 - 1.0e-12) {
            Vector3d axis = new Vector3d();
            axis.cross(z, n);
            axis.normalize();
            t.set(new AxisAngle4d(axis, Math.acos(cos)));
        }
        t.setTranslation(new Vector3d(position));
        arrow.setTransform(t);
        show(ARROW, true);
    }

    private void placeLine(Point3d cog, Point3d cogDisplay) {
        if (cog == null || cogDisplay == null || cog.distance(cogDisplay) < 1.0e-9) {
            clearLineAndDistance();
            return;
        }
        line.setCoordinate(0, cog);
        line.setCoordinate(1, cogDisplay);
        distanceText.setString(String.format(Locale.ROOT, "%.3f", cog.distance(cogDisplay)));
        Point3d middle = new Point3d();
        middle.interpolate(cog, cogDisplay, 0.5);
        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3d(middle));
        distanceGroup.setTransform(t);
        show(LINE, true);
        show(DISTANCE, true);
    }

    private void show(int child, boolean on) {
        visible.set(child, on);
        switcher.setChildMask(visible);
    }
}
