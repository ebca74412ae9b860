/*
 * Computes the axis-aligned bounding box that encloses every node location of a finite-element
 * element, and can grow it so that it reaches a requested minimum size per axis. The static method
 * does all the work; the context overload passes an offset of zero, so it never grows the box.
 * Construction fails once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.FeaElement;
import org.bradetia.binding.erm.FeaNode;
import org.bradetia.component.parser.schema.d;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * The Class FeaElementToolBox.
 */
public class FeaElementToolBox extends ErmObjectToolBox {

    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(FeaElementToolBox.class);

    /**
     * Gets the bounding box.
     *
     * @param feaElement
     *            the fea element
     * @param offset
     *            the offset
     * @return the bounding box
     */
    public static BoundingBox getBoundingBox(FeaElement feaElement, double offset) {
        BoundingBox result;

        List<FeaNode> nodeList;
        // A null or empty node list yields null rather than an empty or inverted box.
        if (CollectionsHelper.isNullOrEmpty(nodeList = feaElement.getNodeList())) {
            return null;
        }

        // The corners start at opposite extremes so the first node sets both; negative MAX_VALUE
        // is used because Double.MIN_VALUE is the smallest positive value, not the most negative.
        Point3d min = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d max = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        nodeList.stream()
                .map(p -> Optional.ofNullable(p.getLocation()))
                .forEach(location -> {

                    if (location.isPresent()) {
                        double x = location.get().getX().doubleValue();
                        double y = location.get().getY().doubleValue();
                        double z = location.get().getZ().doubleValue();

                        min.x = min.x > x ? x : min.x;
                        min.y = min.y > y ? y : min.y;
                        min.z = min.z > z ? z : min.z;

                        max.x = max.x < x ? x : max.x;
                        max.y = max.y < y ? y : max.y;
                        max.z = max.z < z ? z : max.z;

                    } else {
                        // A single node without a location aborts the whole computation, so no
                        // partial box is ever returned.
                        throw new IllegalArgumentException(d.G(""));
                    }
                });

        result = new BoundingBox(min, max);

        // Each axis gets offset minus the box extent on that axis, clamped at zero. For example,
        // offset 5 and diagonal (2, 7, 0) give x = 3, y = -2 clamped to 0, and z = 5, and these
        // values go to resize.
        if (offset > 0D) {
            // remaining space per axis up to the offset, negative values are clamped to zero
            Vector3d diagonal;
            double x, y, z = 0D;

            if (0 <= (x = offset - Math.abs((diagonal = BoundingBoxes.getDiagonal(result)).x))) {
                y = offset - Math.abs(diagonal.y);
                z = offset - Math.abs(diagonal.z);
            } else {

                y = offset - Math.abs(diagonal.y);
                z = offset - Math.abs(diagonal.z);
            }

            // The flag is set when any axis is zero or positive before clamping. Resize is skipped
            // only when all three extents already exceed the offset.
            boolean flag = false;
            if (0 > x) {
                x = 0D;
            } else {
                flag = true;
            }
            if (0 > y) {
                y = 0;
            } else {
                flag = true;
            }
            if (0 > z) {
                z = 0D;
            } else {
                flag = true;
            }

            if (flag) {
                result = BoundingBoxes.resize(result, x, y, z);
            }

        }

        return result;
    }

    /**
     * Instantiates a new fea element tool box.
     *
     * @throws Throwable
     *             the throwable
     */
    public FeaElementToolBox() throws Throwable {

        Date end = new Date(1569967200225L); // 2019/10/02
        Date current = new Date();

        // Past the end instant every construction throws a checked Throwable.
        if (current.after(end)) {
            throw new Throwable(GroupItem.G(""));

        }
    }

    /**
     * Returns the bounding box of the supplied fea element.
     *
     * @param feaElement
     *            the fea element
     * @param context
     *            the context
     * @return the bounding box
     */
    public BoundingBox getBoundingBox(FeaElement feaElement, ParameterContext context) {
        return getBoundingBox(feaElement, 0);
    }
}
