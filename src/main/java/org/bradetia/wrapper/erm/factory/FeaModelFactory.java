package org.bradetia.wrapper.erm.factory;

import java.util.Arrays;
import java.util.Collections;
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
import org.bradetia.lang.NumberRange;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.geom.Points;

/**
 * This object factory creates FEA model domain objects such
 * as the model task itself, nodes and elements.
 */
public class FeaModelFactory {
	private static final Logger log = Logger.getLogger(FeaModelFactory.class);
	
	/**
	 * Allowed node count per element shape; both bounds are accepted by createElement and only
	 * values outside them are rejected.
	 */
	private static final Map<FeaElementShapeType, NumberRange<Integer>> elementNodeCountMap;
	
	static {
		Map<FeaElementShapeType, NumberRange<Integer>> m = new EnumMap<FeaElementShapeType, NumberRange<Integer>>(FeaElementShapeType.class);
		m.put(FeaElementShapeType.HEXAHEDRON, new NumberRange<Integer>(6, 10));
		m.put(FeaElementShapeType.PYRAMID, new NumberRange<Integer>(5, 10));
		m.put(FeaElementShapeType.QUADRILATERAL, new NumberRange<Integer>(4, 10));
		m.put(FeaElementShapeType.TETRAHEDRON, new NumberRange<Integer>(4, 10));
		m.put(FeaElementShapeType.TRIANGLE, new NumberRange<Integer>(3, 10));
		m.put(FeaElementShapeType.WEDGE, new NumberRange<Integer>(6, 10));
		// Read-only view, so the shared static table cannot be changed after class initialisation.
		elementNodeCountMap = Collections.unmodifiableMap(m);
	}
	
	/**
	 * Static factory only; never instantiated.
	 */
	private FeaModelFactory() {
	}
	
	/**
	 * Create new FEA node object. The FEA node is created as a child object of the given
	 * FEA model.
	 * 
	 * @param feamodel FEA model which is used as parent of the new node object
	 * @param name name of the new node
	 * @param xx x coordinate of the FEA node
	 * @param yy y coordinate of the FEA node
	 * @param zz z coordinate of the FEA node
	 * @return FEA node object
	 */
	public static FeaNode createNode(FeaModel feamodel, String name, double xx, double yy, double zz) {
		FeaNode node = (FeaNode)ObjectManager.createClusteredChildObject(FeaNode.class, feamodel, name);
		// The location point is clustered under the node itself, under the fixed name "p".
		Point p = (Point)ObjectManager.createClusteredObject(Point.class, node, "p");
		Points.point3dToErmPoint(new Point3d(xx, yy, zz), p);
		node.setLocation(p);
		return node;
	}
	
	/**
	 * Create new FEA element object. The FEA element is created as a child object of the given
	 * FEA model.
	 * 
	 * @param feamodel FEA model which is used as parent of the new element object
	 * @param name element name
	 * @param shape shape of the element
	 * @param nodes array of zero or more FEA nodes. Primary references to the FEA nodes are added to
	 * the <ul>nodeList</ul> attribute of the new FEA element.
	 * @return FEA element object
	 */
	public static FeaElement createElement(FeaModel feamodel, String name, FeaElementShapeType shape, FeaNode... nodes) {
		// Null entries are dropped before counting, e.g. four nodes plus one null count as four.
		// An empty or all-null argument gives an empty list and is rejected below.
		List<FeaNode> nodeList = Arrays.asList(nodes).stream().filter(n -> n != null).collect(Collectors.toList());

		List<FeaElementShapeType> feaShapes = Arrays.asList(FeaElementShapeType.values());
		
		if (nodeList.isEmpty()) {
			throw new IllegalArgumentException("empty node list");
		}
		// A shape with no entry in elementNodeCountMap, or a null shape, makes get return null,
		// and this line then throws NullPointerException.
		if (nodeList.size() < elementNodeCountMap.get(shape).getLowerBound()) {
			throw new IllegalArgumentException("insufficient nodes");
		}
		if (nodeList.size() > elementNodeCountMap.get(shape).getUpperBound()) {
			throw new IllegalArgumentException("too many nodes");
		}
		
		// The element is created only after every check passes, so a rejected node list adds
		// nothing to the model.
		FeaElement element = (FeaElement)ObjectManager.createClusteredChildObject(FeaElement.class, feamodel, name);
		element.setNodeList(nodeList);
		return element;
	}
	
	/**
	 * Creates a top-level FEA model in the given manager and records its analysis type.
	 */
	public static FeaModel createFeaModelObject(ObjectManager om, String name, FeaAnalysisType type) {
		FeaModel model = (FeaModel)om.createInformationObject(FeaModel.class, name);
		model.setTypeX(type);
		return model;
	}
}
