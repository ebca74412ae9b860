/*
 * Wraps a transportation network bean, exposing its capacity limits as flattened attributes and
 * its nodes and segments as lists of child wrappers. A static initializer registers the attribute
 * processors, builds the attribute name constants and registers validation constraints, and the
 * accessors then read and write through those names. The geometric queries copy the node or
 * segment list and then filter or scan it by distance. init resolves the root object, with a
 * fallback for internal networks, and restores the counters used to name new nodes and segments.
 * Every constructor throws once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.ProductionDomain;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.WeightMeasure;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.geom.Line3D;
import org.bradetia.util.unit.UnitHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * The type parameter lets callers narrow the bean type, and getObject casts back to it.
 */
public class TransportationNetworkWrapper<T extends TransportationNetwork> extends AbstractInformationObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(TransportationNetworkWrapper.class);
    /**
     * Holds the next index for generated node names. It is set only in init, so newNodeWrapper
     * needs init to have run; getAndIncrement gives each caller a distinct number even across
     * threads.
     */
    private AtomicInteger nodeCounter;
    /**
     * Holds the next index for generated segment names, kept the same way as nodeCounter.
     */
    private AtomicInteger segmentCounter;

    /**
     * These flattened attribute names are assigned once in the static initializer, and the
     * accessors below read and write through them.
     */
    public static final String CAPACITY_LENGTH;
    public static final String CAPACITY_BREADTH;
    public static final String CAPACITY_HEIGHT;

    public static final String CAPACITY_COUNT;
    public static final String CAPACITY_MASS;
    public static final String CAPACITY_WEIGHT;
    public static final String CAPACITY_SPECIFICLOAD;

    public static final String CAPACITY_PADDINGX;
    public static final String CAPACITY_PADDINGY;

    /**
     * These wrapped attribute names hold the child node and segment lists, which getNodeWrappers
     * and getSegmentWrappers read.
     */
    public static final String NODES_WRAPPER;
    public static final String SEGMENTS_WRAPPER;

    static {
        // One bean attribute is registered for flattening. The two registrations after it bind
        // further attributes to TransportationNodeWrapper and TransportationSegmentWrapper
        // children through SUB_WRAP_INVERSE.
        setAttributeProcessor(TransportationNetworkWrapper.class, ObjectEvent.decodeString(""), AttributeProcessingType.FLATTEN);

        setAttributeProcessor(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                AttributeProcessingType.SUB_WRAP_INVERSE,
                TransportationNodeWrapper.class);

        setAttributeProcessor(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""),
                AttributeProcessingType.SUB_WRAP_INVERSE,
                TransportationSegmentWrapper.class);

        // Each capacity name is built by flattenedAttrName from two decoded parts. It must be
        // assigned before the constraints below refer to it.
        CAPACITY_LENGTH = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                ObjectEvent.decodeString(""));

        CAPACITY_BREADTH = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                ObjectEvent.decodeString(""));
        CAPACITY_HEIGHT = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                ObjectEvent.decodeString(""));
        CAPACITY_COUNT = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                "");
        CAPACITY_MASS = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""),
                ObjectFactory.decodeText(""));
        CAPACITY_SPECIFICLOAD = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""),
                ObjectFactory.decodeText(""));
        CAPACITY_PADDINGX = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""),
                ObjectFactory.decodeText(""));
        CAPACITY_PADDINGY = flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""),
                ObjectFactory.decodeText(""));
        NODES_WRAPPER = wrappedAttrName(TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""));
        SEGMENTS_WRAPPER = wrappedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""));

        // The constraints are collected in one builder and become active only when it is handed to
        // the ValidationProcessor singleton.
        ValidationConfigurationBuilder valConsBuilder = new ValidationConfigurationBuilder();
        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.notNull,
                TransportationNetworkWrapper.class,
                ObjectEvent.decodeString(""));

        // Length, breadth and height accept zero, because the minimum is 0 and not a small
        // positive value.
        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.min,
                TransportationNetworkWrapper.class,
                CAPACITY_LENGTH, 0d);

        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.min,
                TransportationNetworkWrapper.class,
                CAPACITY_BREADTH, 0d);

        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.min,
                TransportationNetworkWrapper.class,
                CAPACITY_HEIGHT, 0d);

        // The count must be at least 1, so a network limited to zero items fails validation.
        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.min,
                TransportationNetworkWrapper.class,
                CAPACITY_COUNT, 1);

        // A mass of 0 fails this minimum, while 0.000001 passes. setMaximumWeight converts to mass
        // before storing, so weights are written under this constrained name as well.
        valConsBuilder.createConstraint(
                ValidationConstraint.ValidationConstraintType.min,
                TransportationNetworkWrapper.class,
                CAPACITY_MASS, 0.000001);

        // Specific load and both paddings have no constraint in this builder.
        ValidationProcessor.getInstance().addValidationConfiguration(valConsBuilder);

        // CAPACITY_WEIGHT is assigned after the builder is registered, so no constraint here
        // refers to it. The weight accessors go through the mass attribute instead.
        CAPACITY_WEIGHT = "" + flattenedAttrName(TransportationNetworkWrapper.class,
                ObjectFactory.decodeText(""),
                ObjectEvent.decodeString(""));
    }

    //<editor-fold desc="Constructors">
    public TransportationNetworkWrapper(Class<T> beanType, AbstractInformationObjectWrapper parent, ObjectManager objMgr, String objectName, Object... objAttrs) {
        // Every constructor runs its superclass constructor first and then the time check, so the
        // base setup has already happened when the check throws.
        super(beanType, parent, objMgr, objectName, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            // The current wall-clock time is compared with a fixed instant. Once it is later, a
            // Throwable with a decoded message is thrown and caught just below.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns and rethrows the same Throwable unchecked and undeclared.
            // Callers therefore receive a raw Throwable, not an Exception; the throw keyword only
            // tells the compiler the constructor ends here.
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(T rawBean) {
        super(rawBean);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(Class<T> beanType, ObjectManager objMgr, String objectName, Object... objAttrs) {
        // The cast on null selects the superclass overload that takes a parent POID, and no parent
        // is given here.
        super(beanType, objMgr, (POID) null, objectName, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(T rawBean, ObjectManager objMgr, Object... objAttrs) {
        super(rawBean, objMgr, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(Class<T> beanType, ObjectManager objMgr, POID parentPOID, String objectName, Object... objAttrs) {
        super(beanType, objMgr, parentPOID, objectName, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(T rawBean, boolean copyChildren, Object... objAttrs) {
        // The copyChildren flag is passed to the superclass unchanged, and the time check follows
        // as in the other constructors.
        super(rawBean, copyChildren, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectEvent.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public TransportationNetworkWrapper(T rawBean, Class<T> outputType, boolean copyChildren, PersistentObjectWrapper parent, ObjectManager objMgr, Object... objAttrs) {
        super(rawBean, outputType, copyChildren, parent, objMgr, objAttrs);
        // Refuse to create wrappers after the expiry date
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    //</editor-fold>

    public LengthMeasure getMaximumBreadth() {
        // The value comes back as stored under the flattened breadth name, with no unit
        // conversion.
        return getAttributeValueOfType(CAPACITY_BREADTH, LengthMeasure.class);
    }

    public LengthMeasure getMaximumHeight() {
        return getAttributeValueOfType(CAPACITY_HEIGHT, LengthMeasure.class);
    }

    public void setMaximumBreadth(LengthMeasure maximumBreadth) {
        setAttributeValue(CAPACITY_BREADTH, maximumBreadth);

    }

    public void setMaximumHeight(LengthMeasure maximumHeight) {
        setAttributeValue(CAPACITY_HEIGHT, maximumHeight);
    }

    /**
     * The stored count is checked against the minimum of 1 registered in the static initializer.
     */
    public Integer getMaximumCount() {
        return getAttributeValueOfType(CAPACITY_COUNT, Integer.class);
    }

    public void setMaximumCount(Integer maximumCount) {
        setAttributeValue(CAPACITY_COUNT, maximumCount);
    }

    public MassMeasure getMaximumMass() {
        return getAttributeValueOfType(CAPACITY_MASS, MassMeasure.class);

    }

    public void setMaximumMass(MassMeasure maximumMass) {
        setAttributeValue(CAPACITY_MASS, maximumMass);
    }

    public WeightMeasure getMaximumWeight() {
        // Weight has no stored value of its own. It is computed from the stored mass with
        // UnitHelper.toWeight, and a missing mass gives null instead of an exception.
        return Optional.ofNullable(getMaximumMass()).map(UnitHelper::toWeight).orElse(null);
    }

    public void setMaximumWeight(WeightMeasure weight) {
        // The weight is converted with UnitHelper.toMass, so passing null clears the mass and with
        // it the weight.
        setMaximumMass(Optional.ofNullable(weight).map(UnitHelper::toMass).orElse(null));
    }

    public PressureMeasure getMaximumLoad() {
        return getAttributeValueOfType(CAPACITY_SPECIFICLOAD, PressureMeasure.class);
    }

    public void setMaximumLoad(PressureMeasure maximumSpecificLoad) {
        setAttributeValue(CAPACITY_SPECIFICLOAD, maximumSpecificLoad);
    }

    //<editor-fold desc="Method nodes">
    public List<TransportationNodeWrapper> getNodeWrappers() {
        // The stored list is copied, so callers such as getNodeWrappersAt can remove entries
        // without touching the attribute. If the attribute value is null, the ArrayList
        // constructor throws NullPointerException.
        List<TransportationNodeWrapper> result = new ArrayList<>((List<TransportationNodeWrapper>) getAttributeValue(NODES_WRAPPER));
        return result;
    }

    /**
     * A null POID is rejected with NullPointerException.
     */
    public TransportationNodeWrapper getNodeWrapperByPOID(POID nodePOID) {
        Objects.requireNonNull(nodePOID);
        List<TransportationNodeWrapper> nodes = getNodeWrappers();
        for (TransportationNodeWrapper node : nodes) {
            // The masked form of the requested POID is compared with each node's POID as stored.
            // The first match wins, and null is returned when none matches.
            if (nodePOID.maskVKey().equals(node.getPOID())) {
                return node;
            }
        }
        return null;
    }

    public List<TransportationNodeWrapper<?>> getNodeWrappersAt(Point3d point3d, double toleration) {
        return getNodeWrappersAt(point3d.x, point3d.y, toleration);
    }

    /**
     * Only x and y count. For example, a query at (0,0) and a node at (3,4,10) have z zeroed and
     * are 5 apart; a toleration of 5 keeps that node, and 4.9 removes it.
     */
    public List<TransportationNodeWrapper<?>> getNodeWrappersAt(double x, double y, double toleration) {
        Point3d point3d = new Point3d(x, y, 0);
        // The raw cast retypes the fresh copy so that its iterator can remove the nodes that are
        // out of range.
        List<TransportationNodeWrapper<?>> rawNodes = (List) getNodeWrappers();
        Iterator<TransportationNodeWrapper<?>> it = rawNodes.iterator();
        while (it.hasNext()) {
            TransportationNodeWrapper<?> source = it.next();
            Point3d corner3d = source.getOrigin3D();
            corner3d.z = 0;
            // The test is strictly greater, so a node exactly at the toleration distance stays in
            // the result.
            if (point3d.distance(corner3d) > toleration) {
                it.remove();
            }
        }
        return rawNodes;
    }

    /**
     * The first node with the smallest distance is returned, and null is returned for an empty
     * network.
     */
    public TransportationNodeWrapper getClosestNode(Point3d p, boolean ignoreHeight) {
        double min = Double.MAX_VALUE;
        TransportationNodeWrapper closestNode = null;
        // The query point is copied, so zeroing its height never changes the caller's point.
        Point3d p1 = new Point3d(p);

        if (ignoreHeight) {
            p1.z = 0;
        }

        List<TransportationNodeWrapper> nodes = getNodeWrappers();
        for (TransportationNodeWrapper node : nodes) {
            Point3d tmpP = node.getOrigin3D();

            if (ignoreHeight) {
                tmpP.z = 0;
            }

            double dist = p1.distance(tmpP);

            // The null check makes the first node the initial candidate whatever its distance is.
            // The strict comparison keeps the earlier node on ties.
            if (closestNode == null || dist < min) {
                min = dist;
                closestNode = node;
            }
        }
        return closestNode;
    }

    /**
     * Height is included in the distance here.
     */
    public double getDistanceToNode(Point3d p) {
        return getDistanceToNode(p, false);
    }

    /**
     * Each node computes its own distance, with the same height flag. An empty network returns
     * Double.MAX_VALUE, so callers cannot tell it from a real result unless they check for that
     * value.
     */
    public double getDistanceToNode(Point3d p, boolean ignoreHeight) {
        double min = Double.MAX_VALUE;

        Point3d p1 = new Point3d(p);

        if (ignoreHeight) {
            p1.z = 0;
        }

        List<TransportationNodeWrapper> rawNodes = getNodeWrappers();

        for (TransportationNodeWrapper rawNode : rawNodes) {
            double tmp = rawNode.getDistance(p1, ignoreHeight);
            if (tmp < min) {
                min = tmp;
            }
        }
        return min;
    }
    //</editor-fold>

    public List<TransportationSegmentWrapper> getSegmentWrappers() {
        // The segment list is copied so that getSegmentWrappersAt can filter it in place, in the
        // same way as getNodeWrappers.
        List<TransportationSegmentWrapper> result = new ArrayList<>((List<TransportationSegmentWrapper>) getAttributeValue(SEGMENTS_WRAPPER));
        return result;
    }

    public List<TransportationSegmentWrapper> getSegmentWrappersAt(double x, double y, double tolerance) {
        List<TransportationSegmentWrapper> rawSegments = getSegmentWrappers();
        Iterator<TransportationSegmentWrapper> it = rawSegments.iterator();
        while (it.hasNext()) {
            TransportationSegmentWrapper source = it.next();

            TransportationNodeWrapper node1 = source.getNode1Wrapper();
            TransportationNodeWrapper<?> node2 = source.getNode2Wrapper();

            // The line runs between the two full 3D node origins, while the query point is placed
            // at height 0. The tolerance test is left to Line3D.isPointOnLine.
            Line3D line = new Line3D(node1.getOrigin3D(), node2.getOrigin3D());
            if (!line.isPointOnLine(new Point3d(x, y, 0), tolerance)) {
                it.remove();
            }
        }
        return rawSegments;
    }

    /**
     * A segment is kept if it finds the node in any version. The result is a new list, empty when
     * nothing matches.
     */
    public List<TransportationSegmentWrapper> getSegmentWrappersByNode(POID<TransportationNode> nodePOID) {
        Objects.requireNonNull(nodePOID);
        List<TransportationSegmentWrapper> segments = getSegmentWrappers();
        List<TransportationSegmentWrapper> result = new ArrayList<>();

        for (TransportationSegmentWrapper segment : segments) {
            TransportationSegmentWrapper segmentWrapper = segment;
            if (segmentWrapper.getNodeByPOIDAnyVersion(nodePOID) != null) {
                result.add(segmentWrapper);
            }
        }
        return result;
    }

    /**
     * A null POID is rejected. Matching compares the masked given POID with each segment's own
     * POID, and null is returned when nothing matches.
     */
    public TransportationSegmentWrapper getTransportationSegmentWrapperByPOID(POID segmentPOID) {
        Objects.requireNonNull(segmentPOID);
        List<TransportationSegmentWrapper> segments = getSegmentWrappers();
        for (TransportationSegmentWrapper segment : segments) {
            if (segmentPOID.maskVKey().equals(segment.getPOID())) {
                return segment;
            }
        }
        return null;
    }

    /**
     * The search runs like getClosestNode, but each segment computes its own distance. The first
     * segment is taken unconditionally, ties keep the earlier one, and an empty list returns null.
     */
    public TransportationSegmentWrapper getClosestSegment(Point3d p, boolean ignoreHeight) {
        double min = Double.MAX_VALUE;

        Point3d p1 = new Point3d(p);
        if (ignoreHeight) {
            p1.z = 0;
        }

        TransportationSegmentWrapper closestSegment = null;

        List<TransportationSegmentWrapper> rawSegments = getSegmentWrappers();
        for (TransportationSegmentWrapper seg : rawSegments) {
            double dist = seg.getDistance(p1, ignoreHeight);

            if (dist < min || closestSegment == null) {
                min = dist;
                closestSegment = seg;
            }
        }
        return closestSegment;
    }

    /**
     * The smallest distance from any segment to the point is returned, or Double.MAX_VALUE when
     * there are no segments.
     */
    public double getDistanceToSegment(Point3d p, boolean ignoreHeight) {

        double min = Double.MAX_VALUE;
        Point3d p1 = new Point3d(p);

        if (ignoreHeight) {
            p1.z = 0;
        }
        List<TransportationSegmentWrapper> segments = getSegmentWrappers();
        for (TransportationSegmentWrapper segment : segments) {
            double tmp = segment.getDistance(p1, ignoreHeight);
            if (tmp < min) {
                min = tmp;
            }
        }
        return min;
    }

    /**
     * The candidates are first narrowed to segments touching node1, and then each is checked for
     * node2 by comparing masked POIDs on both sides.
     */
    public List<TransportationSegmentWrapper> getSegmentsBetween(TransportationNodeWrapper node1, TransportationNodeWrapper node2) {
        List<TransportationSegmentWrapper> rtn = new ArrayList<>();
        List<TransportationSegmentWrapper> rawSegments = getSegmentWrappersByNode(node1.getPOID().maskVKey());
        // A candidate list that the helper does not report as non-empty ends the search with an
        // empty result.
        if (!CollectionsHelper.isNotEmpty(rawSegments)) {
            return rtn;
        }

        for (TransportationSegmentWrapper source : rawSegments) {
            for (POID nodePOID : source.getNodePOIDs()) {
                if (nodePOID.maskVKey().equals(node2.getPOID().maskVKey())) {
                    // A segment is added once for each matching entry in its node POID list. A
                    // segment whose two ends both match node2 therefore appears twice.
                    rtn.add(source);
                }
            }
        }
        return rtn;
    }

    public TransportationNodeWrapper newNodeWrapper() {
        // The name is a decoded prefix followed by the counter value. On a network with no
        // parsable node names, the first new node gets index 0 and the next gets 1.
        return (TransportationNodeWrapper) newAttributeWrapper(NODES_WRAPPER, ObjectFactory.decodeText("") + nodeCounter.getAndIncrement());
    }

    public TransportationSegmentWrapper newSegmentWrapper(TransportationNodeWrapper node1Wrapper, TransportationNodeWrapper node2Wrapper) {
        // The segment is created first and then linked to its two nodes, so it is already part of
        // the network when the nodes are set.
        TransportationSegmentWrapper segment = (TransportationSegmentWrapper) newAttributeWrapper(SEGMENTS_WRAPPER, ObjectEvent.decodeString("") + segmentCounter.getAndIncrement());

        segment.setNode1Wrapper(node1Wrapper);
        segment.setNode2Wrapper(node2Wrapper);

        return segment;
    }

    @Override
    public T getObject() {
        // The unchecked cast returns the bean as the narrowed type parameter.
        return (T) super.getObject();
    }

    @Override
    protected void init(Object[] objAttrs) {
        super.init(objAttrs);
        try {
            // Root resolution can fail with IllegalStateException, and only internal networks get
            // a second attempt.
            initRootObjBased();
        } catch (IllegalStateException e) {
            // An internal network tries to take its parent from the stored parents
            if (getObject() != null && getObject().getTypeX() == TransportationNetworkType.INTERNAL) {
                AbstractInformationObjectWrapper parentWrapper = getParentWrapper();
                boolean fix = false;
                if (parentWrapper == null) {
                    List<InformationObject> parents;

                    // With no parent wrapper, the POID of the first stored parent becomes the
                    // parent.
                    if (getObject() != null && CollectionsHelper.isNotEmpty(parents = getObject().getParents())) {
                        POID parentPOID = parents.get(0).getPOID();
                        setParent(parentPOID);
                        fix = true;
                    }

                } else {
                    // The return value of this call is not used before the wrapper is set as
                    // parent.
                    parentWrapper.getRootObjPOID();
                    setParent(parentWrapper);
                    fix = true;
                }

                // If neither source gives a parent, a new IllegalStateException wraps the original
                // one as its cause.
                if (!fix) {
                    throw new IllegalStateException(ObjectEvent.decodeString(""), e);
                }

                // Root resolution is retried only after a parent has been set.
                initRootObjBased();
            }
        }
        initParentAttribute(false);

        // Continue numbering after the highest numbered node name
        int maxNodeCounter = 0;
        List<TransportationNodeWrapper> nodes = getNodeWrappers();
        for (TransportationNodeWrapper node : nodes) {
            TransportationNodeWrapper nodeWrapper = node;
            String objectName = nodeWrapper.getPOID().getObjectName();
            if (objectName.startsWith(ObjectFactory.decodeText(""))) {
                String index = objectName.substring(ObjectEvent.decodeString("").length());
                try {
                    // Each name that starts with the prefix has its prefix cut off, and the rest
                    // is parsed as an index; the cut length comes from ObjectEvent.decodeString.
                    // For example, names with indices 0 and 3 plus one non-numeric name give a
                    // counter of 4. A negative index such as -5 gives -4, and max with 0 discards
                    // it.
                    maxNodeCounter = Math.max(maxNodeCounter, Integer.parseInt(index) + 1);
                } catch (NumberFormatException e) {
                    // skip
                }
            }
        }
        // The counter is created here and only here, after the nodes are loaded, so that new names
        // continue after the highest existing index.
        nodeCounter = new AtomicInteger(maxNodeCounter);

        // Continue numbering after the highest numbered segment name
        int maxSegmentCounter = 0;
        List<TransportationSegmentWrapper> segments = getSegmentWrappers();
        for (TransportationSegmentWrapper segment : segments) {
            TransportationSegmentWrapper segmentWrapper = segment;
            String objectName = segmentWrapper.getPOID().getObjectName();
            if (objectName.startsWith(ObjectFactory.decodeText(""))) {
                String index = objectName.substring(ObjectEvent.decodeString("").length());
                try {
                    // Segments follow the same rule as nodes: the counter becomes the largest
                    // parsed index plus one, or 0 when no name parses.
                    maxSegmentCounter = Math.max(maxSegmentCounter, Integer.parseInt(index) + 1);
                } catch (NumberFormatException e) {
                    // skip
                }
            }
        }
        segmentCounter = new AtomicInteger(maxSegmentCounter);
    }

    @Override
    public Class[] getParentTypes() {
        // A network accepts a Location or a Facility as its parent.
        return new Class[]{Location.class, Facility.class};
    }

    @Override
    protected T prepareForSave(Set<String> notLoadedAttrs, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        T ret = super.prepareForSave(notLoadedAttrs, saveContext);
        // The parents are written into the bean only in save phase 2, and other phases return the
        // superclass result unchanged.
        if (saveContext.getPhase() == 2) {
            ret.setParents(getParentPOIDs());
        }
        return ret;
    }

    @Override
    protected void loadAttributeValue(String attrName, Class attrType, Object value, boolean loadAllAttrs) {
        // This override and the three pass-throughs below only delegate to the superclass. They
        // change no behaviour and are kept as points to extend.
        super.loadAttributeValue(attrName, attrType, value, loadAllAttrs);
    }

    @Override
    public Class getRootObjType() {
        // ProductionDomain is the root type reported to the base class, which initRootObjBased
        // resolves against.
        return ProductionDomain.class;
    }

    @Override
    public boolean setAttributeValue(String attributeName, Object value, boolean allowPOIDConversionToReference, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        return super.setAttributeValue(attributeName, value, allowPOIDConversionToReference, validationType);
    }

    @Override
    protected boolean prepareForUpdate() {
        boolean ret = super.prepareForUpdate();
        return ret;
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The cast to the type parameter is unchecked and erased, so the original Throwable
        // propagates unchanged. The RuntimeException return type only lets call sites write throw
        // before the call.
        throw (E) throwable;
    }
}
