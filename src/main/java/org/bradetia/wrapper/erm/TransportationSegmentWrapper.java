package org.bradetia.wrapper.erm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.geom.Line3D;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wraps a segment of a transportation network: the connection between two nodes of the network.
 * The nodes are shared sub-wrappers: the segment holds the same {@link TransportationNodeWrapper}s as
 * its network wrapper. The capacity of the segment is flattened (e.g. {@link #CAPACITY_BREADTH}).
 *
 * @param <T> the type of the wrapped segment
 */
public class TransportationSegmentWrapper<T extends TransportationSegment> extends AbstractInformationObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(TransportationSegmentWrapper.class);

    private static final String NODE1 = "node1";
    private static final String NODE2 = "node2";
    private static final String CAPACITY = "capacity";
    private static final String LENGTH = "length";

    /** the breadth of the capacity of the segment */
    public static final String CAPACITY_BREADTH;
    /** the internal attribute holding the wrapper of the first node */
    public static final String NODE1_WRAPPER;
    /** the internal attribute holding the wrapper of the second node */
    public static final String NODE2_WRAPPER;

    static {
        inheritAttributeProcessors(TransportationSegmentWrapper.class);
        setAttributeProcessor(TransportationSegmentWrapper.class, CAPACITY, AttributeProcessingType.FLATTEN);
        setAttributeProcessor(TransportationSegmentWrapper.class, NODE1, AttributeProcessingType.SUB_WRAP_SHARED, TransportationNodeWrapper.class);
        setAttributeProcessor(TransportationSegmentWrapper.class, NODE2, AttributeProcessingType.SUB_WRAP_SHARED, TransportationNodeWrapper.class);
        CAPACITY_BREADTH = flattenedAttrName(TransportationSegmentWrapper.class, CAPACITY, "breadth");
        NODE1_WRAPPER = wrappedAttrName(TransportationSegmentWrapper.class, NODE1);
        NODE2_WRAPPER = wrappedAttrName(TransportationSegmentWrapper.class, NODE2);
    }

    public TransportationSegmentWrapper(Class<T> type, ObjectManager objMgr, POID parentPOID, String name, Object... args) {
        super(type, objMgr, parentPOID, prependArg(name, args));
    }

    public TransportationSegmentWrapper(Class<T> type, ObjectManager objMgr, String name, Object... args) {
        super(type, objMgr, (POID) null, prependArg(name, args));
    }

    public TransportationSegmentWrapper(Class<T> type, AbstractInformationObjectWrapper parentWrapper, ObjectManager objMgr, String name, Object... args) {
        super(type, parentWrapper, objMgr, name, args);
    }

    public TransportationSegmentWrapper(T segment, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objMgr, Object... args) {
        super(segment, type, editable, parentWrapper, objMgr, args);
    }

    public TransportationSegmentWrapper(T segment, ObjectManager objMgr, Object... args) {
        super(segment, objMgr, args);
    }

    public TransportationSegmentWrapper(T segment, boolean editable, Object... args) {
        super(segment, editable, args);
    }

    public TransportationSegmentWrapper(T segment) {
        super(segment);
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    @Override
    public Class[] getParentTypes() {
        return new Class[] {TransportationNetwork.class};
    }

    @Override
    public Class getRootObjType() {
        return null;
    }

    /**
     * @return the wrapper of the network containing the segment, or <code>null</code>
     */
    public TransportationNetworkWrapper getNetworkWrapper() {
        return (getParentWrapper() instanceof TransportationNetworkWrapper) ? (TransportationNetworkWrapper) getParentWrapper() : null;
    }

    public TransportationNodeWrapper getNode1Wrapper() {
        return (TransportationNodeWrapper) getAttributeValue(NODE1_WRAPPER);
    }

    public void setNode1Wrapper(TransportationNodeWrapper node) {
        setAttributeValue(NODE1_WRAPPER, node);
    }

    public TransportationNodeWrapper getNode2Wrapper() {
        return (TransportationNodeWrapper) getAttributeValue(NODE2_WRAPPER);
    }

    public void setNode2Wrapper(TransportationNodeWrapper node) {
        setAttributeValue(NODE2_WRAPPER, node);
    }

    /**
     * @return the POIDs of the two nodes (a node that is not set is left out)
     */
    public POID[] getNodePOIDs() {
        List<POID> poids = new ArrayList<>();
        for (TransportationNodeWrapper node : new TransportationNodeWrapper[] {getNode1Wrapper(), getNode2Wrapper()}) {
            if (node != null && node.getPOID() != null) {
                poids.add(node.getPOID());
            }
        }
        return poids.toArray(new POID[poids.size()]);
    }

    /**
     * @return the node of this segment with the POID, compared without RCID and version, or
     * <code>null</code>
     */
    public TransportationNodeWrapper getNodeByPOIDAnyVersion(POID<TransportationNode> nodePOID) {
        Objects.requireNonNull(nodePOID);
        POID key = nodePOID.maskVKey();
        for (TransportationNodeWrapper node : new TransportationNodeWrapper[] {getNode1Wrapper(), getNode2Wrapper()}) {
            if (node != null && node.getPOID() != null && key.equals(node.getPOID().maskVKey())) {
                return node;
            }
        }
        return null;
    }

    /**
     * The line from the origin of the first node to the origin of the second one.
     *
     * @param flatten whether the heights are left out (z = 0)
     */
    public Line3D getLine3D(boolean flatten) {
        TransportationNodeWrapper node1 = getNode1Wrapper();
        TransportationNodeWrapper node2 = getNode2Wrapper();
        if (node1 == null || node2 == null) {
            throw new IllegalStateException("segment " + getPOID() + " is not connected to two nodes");
        }
        Point3d start = node1.getOrigin3D();
        Point3d end = node2.getOrigin3D();
        if (flatten) {
            start.z = 0;
            end.z = 0;
        }
        return new Line3D(start, end);
    }

    /**
     * The shortest distance from the point to the segment.
     *
     * @param point the point
     * @param ignoreHeight whether the heights are left out
     */
    public double getDistance(Point3d point, boolean ignoreHeight) {
        Point3d p = new Point3d(point);
        if (ignoreHeight) {
            p.z = 0;
        }
        return getLine3D(ignoreHeight).getShortestDistanceVector(p).length();
    }

    /**
     * Splits the segment at a point: a new node is made there, this segment ends at the new node and
     * a new segment leads from the new node to the former second node.
     *
     * @return the new segment (its first node is the new node)
     */
    public TransportationSegmentWrapper splitAt(Point3d point) {
        Objects.requireNonNull(point);
        TransportationNetworkWrapper network = requireNetworkWrapper();
        TransportationNodeWrapper newNode = network.newNodeWrapper();
        newNode.setOrigin3D(point);
        return splitAtNode(newNode);
    }

    /**
     * Splits the segment at a node: this segment ends at the node and a new segment leads from the
     * node to the former second node.
     *
     * @return the new segment (its first node is the given node)
     */
    public TransportationSegmentWrapper splitAtNode(TransportationNodeWrapper node) {
        Objects.requireNonNull(node);
        TransportationNetworkWrapper network = requireNetworkWrapper();
        TransportationNodeWrapper node2 = getNode2Wrapper();
        TransportationSegmentWrapper newSegment = network.newSegmentWrapper(node, node2);
        setNode2Wrapper(node);
        updateLength();
        newSegment.updateLength();
        if (log.isDebugEnabled()) {
            log.debug("split segment " + getPOID() + " at node " + node.getPOID() + ", new segment " + newSegment.getPOID());
        }
        return newSegment;
    }

    /**
     * A stored length follows the positions of the nodes.
     */
    private void updateLength() {
        if (Boolean.TRUE.equals(isDefined(LENGTH)) && getNode1Wrapper() != null && getNode2Wrapper() != null) {
            setAttributeValue(LENGTH, new LengthMeasure(getLine3D(false).getLength()));
        }
    }

    private TransportationNetworkWrapper requireNetworkWrapper() {
        TransportationNetworkWrapper network = getNetworkWrapper();
        if (network == null) {
            throw new IllegalStateException("segment " + getPOID() + " cannot be split without its network wrapper");
        }
        return network;
    }
}
