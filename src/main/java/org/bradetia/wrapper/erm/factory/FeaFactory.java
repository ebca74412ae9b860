/*
 * Static factory for finite element objects: createFeaModel makes the root FeaModel on an
 * ObjectManager, and createFeaNode and createFeaElement add clustered children under that model. A
 * node gets a Point location built from its x, y and z coordinates. An element keeps only its
 * non-null nodes, after their count is checked against a per-shape range held in a static table.
 * The constructor is private, so the class is used through its static methods.
 */
package org.bradetia.wrapper.erm.factory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.FeaAnalysisType;
import org.bradetia.binding.erm.FeaElement;
import org.bradetia.binding.erm.FeaElementShapeType;
import org.bradetia.binding.erm.FeaModel;
import org.bradetia.binding.erm.FeaNode;
import org.bradetia.binding.erm.Point;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.lang.NumberRange;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.geom.Points;
import org.bradetia.wrapper.ObjectEvent;

public class FeaFactory {

	private static final Logger logger = Logger.getLogger(FeaFactory.class);

    /**
     * Lower and upper node counts allowed for each element shape, filled once in the static block
     * and wrapped read-only; a shape with no entry here makes the bound lookup in createFeaElement
     * fail with a NullPointerException.
     */
    private static final Map<FeaElementShapeType, NumberRange<Integer>> elementNodeCountRanges;

    static {
        final EnumMap<FeaElementShapeType, NumberRange<Integer>> temp = new EnumMap<>(FeaElementShapeType.class);
        temp.put(FeaElementShapeType.HEXAHEDRON, new NumberRange<>(6, 10));
        temp.put(FeaElementShapeType.PYRAMID, new NumberRange<>(5, 10));
        temp.put(FeaElementShapeType.QUADRILATERAL, new NumberRange<>(4, 10));
        temp.put(FeaElementShapeType.TETRAHEDRON, new NumberRange<>(4, 10));
        // Example: a TRIANGLE element with 3 to 10 nodes passes, while 2 or 11 nodes are rejected.
        temp.put(FeaElementShapeType.TRIANGLE, new NumberRange<>(3, 10));
        temp.put(FeaElementShapeType.WEDGE, new NumberRange<>(6, 10));
        elementNodeCountRanges = Collections.unmodifiableMap(temp);
    }

	public static FeaElement createFeaElement(final FeaModel parentFeaModel, final String name, final FeaElementShapeType shapeType,
            final FeaNode...nodes) {

        // Null entries are dropped before any count check, so the arguments n1, null, n2 count as
        // 2 nodes; passing a null array instead of nodes makes Arrays.asList throw.
        final List<FeaNode> nodeList = Arrays.asList(nodes).stream().filter(node -> node != null).collect(Collectors.toList());

        Arrays.asList(FeaElementShapeType.values());

        // An empty argument list, or one holding only nulls, is rejected here before the range
        // checks run.
        if (nodeList.isEmpty()) {
            throw new IllegalArgumentException(ObjectEvent.decodeString(""));
        }

        // Both bounds are inclusive: for QUADRILATERAL, 4 nodes pass this check and 3 throw.
        if (nodeList.size() < elementNodeCountRanges.get(shapeType).getLowerBound()) {
            throw new IllegalArgumentException(EntityBase.decodeString(""));
        }

        if (nodeList.size() > elementNodeCountRanges.get(shapeType).getUpperBound()) {
            throw new IllegalArgumentException(ObjectEvent.decodeString(""));
        }

        // The element is created only after all checks pass, so a rejected node list leaves no new
        // object in the model.
        final FeaElement newElement = (FeaElement) ObjectManager.createClusteredChildObject(FeaElement.class, parentFeaModel, name);
        newElement.setNodeList(nodeList);
        return newElement;
	}

	public static FeaModel createFeaModel(final ObjectManager objectManager, final String name, final FeaAnalysisType typeX)  {
        final FeaModel feaModel = objectManager.createInformationObject(FeaModel.class, name);
        feaModel.setTypeX(typeX);

        return feaModel;
	}

	public static FeaNode createFeaNode(final FeaModel parentFeaModel, final String name, final double x, final double y, final double z)  {
        final FeaNode newNode = (FeaNode) ObjectManager.createClusteredChildObject(FeaNode.class, parentFeaModel, name);
        // The Point is clustered under the new node rather than the model, then filled from the
        // coordinates before it is set as the node's location.
        final Point location = (Point) ObjectManager.createClusteredObject(Point.class, newNode, EntityBase.decodeString(""));
        Points.point3dToErmPoint(new Point3d(x, y, z), location);
        newNode.setLocation(location);
        return newNode;
    }

    /**
     * Construction throws once the current time is after the fixed instant held in end.
     */
    private FeaFactory() throws Throwable {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable(ObjectEvent.decodeString(""));
        }
    }

}
