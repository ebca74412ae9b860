/*
 * Computes geometry and lookups for transportation segments: it reads capacity limits, turns a
 * segment's two nodes into 2D or 3D lines, distances and direction vectors, builds ground-plan and
 * equipment-range polygons, decides which location encloses a segment, splits a segment by
 * inserting a node, and formats a segment as text. Instance methods that take a ParameterContext
 * never read it, and several delegate to static versions. getLine3D underlies the distance,
 * ground-plan and midpoint calculations. getGroundPlanAsPolygon feeds getRangeAsPolygon, and
 * getAssignedEquipment supplies the equipment whose loading ranges widen that range.
 * splitSegmentAt changes stored objects, and it first creates new versions of committed ones
 * through the object manager.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.Crane;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Geometry;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.TransportationEquipment;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.binding.erm.Vector;
import org.bradetia.binding.erm.WeightMeasure;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.jeb.ObjectCommittedException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Line3D;
import org.bradetia.util.geom.Points;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.logical.LogicalOperator;

/**
 * getScratchPad and getObjectManager, which getDirection and splitSegmentAt use, are inherited
 * from the base toolbox.
 */
public class TransportationSegmentToolBox extends ErmObjectToolBox {

    /**
     * Shared logger: getRangeAsPolygon warns through it when a segment has no equipment, and the
     * range and split methods write debug output to it.
     */
    private static final Logger log = Logger.getLogger(TransportationSegmentToolBox.class);

    /**
     * Context variant for callers that pass a ParameterContext; the context is not used.
     */
    public TransportationNetwork getNetwork(TransportationSegment segment, ParameterContext parameterContext) {
        return getNetwork(segment);
    }

    /**
     * Looks up the nearest TransportationNetwork parent of the segment in the project working set;
     * getAssignedEquipment and splitSegmentAt reach the network this way.
     */
    public static TransportationNetwork getNetwork(TransportationSegment segment) {
        return (TransportationNetwork) ProjectWorkingSet.findFirstParent(segment, TransportationNetwork.class);
    }

    /**
     * Always returns two entries, in node1, node2 order; a missing node appears as a null element
     * rather than as a shorter list.
     */
    public List<TransportationNode> getNodes(TransportationSegment segment, ParameterContext parameterContext) {
        List<TransportationNode> nodes = new ArrayList<TransportationNode>();
        nodes.add(segment.getNode1());
        nodes.add(segment.getNode2());
        return nodes;
    }

    /**
     * Builds an unnormalized vector from node 1 to node 2, so its length equals the segment
     * length; nodes at (1,2,0) and (4,6,0) give (3,4,0). The Vector is created in the scratch pad,
     * named after the segment POID plus ".dirVec".
     */
    public Vector getDirection(TransportationSegment segment, ParameterContext context) {
        Vector dirVec = (Vector) ErmFactory.create(Vector.class, getScratchPad(), segment.getPOID().getName()+".dirVec");

        TransportationNode node1 = segment.getNode1();
        // If either node or its location is missing, the newly created vector is returned with no
        // component set, so a null check cannot tell this case from a real result.
        if(node1==null || node1.getLocation()== null) return dirVec;
        TransportationNode node2 = segment.getNode2();
        if(node2==null || node2.getLocation()== null) return dirVec;

        Point3d p1 = Points.ermPointToPoint3d(node1.getLocation());
        Point3d p2 = Points.ermPointToPoint3d(node2.getLocation());

        dirVec.setX(p2.x-p1.x);
        dirVec.setY(p2.y-p1.y);
        dirVec.setZ(p2.z-p1.z);

        return dirVec;
    }

    /**
     * Each getMaximum... accessor reads one field of the segment's own capacity object; a segment
     * without capacity yields null, with no fallback, so callers must handle null for every limit.
     */
    public PressureMeasure getMaximumSpecificLoad(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getSpecificLoad()).orElse(null);
    }

    public LengthMeasure getMaximumGridSizeX(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getGridSizeX()).orElse(null);
    }

    public LengthMeasure getMaximumGridSizeY(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getGridSizeY()).orElse(null);
    }

    public LengthMeasure getMaximumPaddingX(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getPaddingX()).orElse(null);
    }

    public LengthMeasure getMaximumPaddingY(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getPaddingY()).orElse(null);
    }

    public LengthMeasure getMaximumBreadth(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getBreadth()).orElse(null);
    }

    /**
     * Static twin of the breadth accessor, used by getGroundPlanAsPolygon where no context is at
     * hand.
     */
    public static LengthMeasure getMaximumBreadth(TransportationSegment segment) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getBreadth()).orElse(null);
    }

    public LengthMeasure getMaximumHeight(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getHeight()).orElse(null);
    }

    public MassMeasure getMaximumMass(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getMass()).orElse(null);
    }

    public WeightMeasure getMaximumWeight(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getWeight()).orElse(null);
    }

    public LengthMeasure getMaximumLength(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getLength()).orElse(null);
    }

    /**
     * Count is a boxed Integer, so a missing capacity or a missing count comes back as null, not
     * zero.
     */
    public Integer getMaximumCount(TransportationSegment segment, ParameterContext parameterContext) {
        return Optional.ofNullable(segment.getCapacity()).map(object -> object.getCount()).orElse(null);
    }

    /**
     * getLine and getLine3D(segment) both give the unmasked line, which keeps the nodes' z values.
     */
    public static Line3D getLine(TransportationSegment segment) {
        return getLine3D(segment, false);
    }

    public static Line3D getLine3D(TransportationSegment segment) {
        return getLine3D(segment, false);
    }

    /**
     * gets 3D line of connecting segment
     * @param segment
     * @param maskZ whether or not to apply 0 to z coordinates of the nodes of the line
     * @return
     */
    public static Line3D getLine3D(TransportationSegment segment, final boolean maskZ) {
        TransportationNode node1 = segment.getNode1();
        TransportationNode node2 = segment.getNode2();
        // Both nodes must be set; a missing node is reported as IllegalStateException rather than
        // as a null line.
        if (node1 == null) throw new IllegalStateException("node 1 must be defined to calculate connecting line");
        if (node2 == null) throw new IllegalStateException("node 2 must be defined to calculate connecting line");

        Point3d origin1 = TransportationNodeToolBox.getOrigin3D(node1);
        Point3d origin2 = TransportationNodeToolBox.getOrigin3D(node2);

        // The z values are zeroed on the points returned by getOrigin3D before the line is built,
        // so the line lies in the z=0 plane and distances measured against it ignore node height.
        if (maskZ) {
            origin1.z = 0;
            origin2.z = 0;
        }

        return new Line3D(origin1, origin2);
    }

    /**
     * Same node checks as getLine3D, but the positions come from getOrigin2D and form a
     * double-precision AWT line with no z at all.
     */
    public static Line2D getLine2D(TransportationSegment segment) {
        TransportationNode node1 = segment.getNode1();
        TransportationNode node2 = segment.getNode2();
        if (node1 == null) throw new IllegalStateException("node 1 must be defined to calculate connecting line");
        if (node2 == null) throw new IllegalStateException("node 2 must be defined to calculate connecting line");

        Point2D origin1 = TransportationNodeToolBox.getOrigin2D(node1);
        Point2D origin2 = TransportationNodeToolBox.getOrigin2D(node2);

        return new Line2D.Double(origin1, origin2);
    }

    /**
     * @param segment
     * @param p
     * @param maskZ whether to mask Z coordinates of the points from node1 and node2
     * @return distance from the given point to the given segment
     */
    public static double getDistance(TransportationSegment segment, Point3d p, final boolean maskZ) {
        // The result is the length of the vector that Line3D.getShortestDistanceVector returns for
        // p, so whether it is measured to the unbounded line or to the bounded segment follows
        // that method.
        Line3D lineOfSeg = getLine3D(segment, maskZ);
        Vector3d shortestDist = lineOfSeg.getShortestDistanceVector(p);

        return shortestDist.length();
    }

    /**
     * @param segment
     * @param node
     * @param maskZ whether to mask the z coordinates of the given node and segment nodes
     * @return distance from the given node to the given segment
     */
    public static double getDistance(TransportationSegment segment, TransportationNode node, final boolean maskZ) {
        // maskZ is passed on only to the segment's line; the node's own origin keeps its z, so
        // with maskZ true a node above the plane still adds its height to the distance.
        Point3d origin3D = TransportationNodeToolBox.getOrigin3D(node);

        return getDistance(segment, origin3D, maskZ);
    }

    /**
     * Euclidean 3D distance between the node locations; (0,0,0) and (3,4,0) give 5. Unlike the
     * stored length, it is derived from the current nodes, and it is null when a node or a
     * location is missing.
     */
    public LengthMeasure getCalculatedLength(TransportationSegment segment, ParameterContext context) {
        TransportationNode node1 = segment.getNode1();
        TransportationNode node2 = segment.getNode2();
        if(node1==null || node2==null)
            return null;

        if(node1.getLocation()== null || node2.getLocation()== null)
            return null;

        Point3d p1 = Points.toPoint3d(node1.getLocation());

        // calculate distance
        return new LengthMeasure(p1.distance(Points.toPoint3d(node2.getLocation())));
    }

    public static Polygon getGroundPlanAsPolygon(TransportationSegment segment) {
        Polygon plg;
        Geometry groundPlan = segment.getGroundPlan();
        // Without a stored ground plan, a rectangle one breadth wide is built around the
        // node-to-node line, using the capacity breadth in standard units, or 1.0 when no breadth
        // is set.
        if (groundPlan == null) {
            // calculate contour from rectangle
            Line3D line = getLine3D(segment);
            Vector3d direction = line.getDirection();
            double breadth = 1.0;
            LengthMeasure maximumBreadth = getMaximumBreadth(segment);
            if (maximumBreadth != null) {
                breadth = maximumBreadth.doubleValue(LengthMeasure.STANDARD_UNIT);
            }
            // Swapping x and y with a sign change gives the horizontal perpendicular of the
            // direction; z is dropped, so the rectangle's width always lies in the xy plane.
            Vector3d orthDir = new Vector3d(direction.y, -direction.x, 0); // direction vector orthogonal to direction
            orthDir.normalize();
            orthDir.scale(0.5 * breadth);

            List<Point3d> points = new ArrayList<Point3d>();
            // Corners are appended in this order: the start shifted half a breadth to one side,
            // then moved along the direction, then shifted a full breadth across, then moved back.
            // If the line starts at (0,0,0) with direction (10,0,0) and breadth 2, this gives
            // (0,-1,0), (10,-1,0), (10,1,0), (0,1,0). Each corner is copied because p keeps
            // moving.
            Point3d p = line.getPoint();
            p.add(orthDir);
            points.add(new Point3d(p)); // copy points
            p.add(direction);
            points.add(new Point3d(p));
            // orthDir already has length 0.5*breadth here, so it is normalized again before being
            // scaled to a full breadth pointing the opposite way.
            orthDir.normalize();
            orthDir.scale(-1 * breadth);
            p.add(orthDir);
            points.add(new Point3d(p));
            // Reversing direction in place brings p back to the starting end for the fourth
            // corner.
            direction.scale(-1);
            p.add(direction);
            points.add(new Point3d(p));

            plg = new Polygon(points, true, new POID[]{segment.getPOID()});
        }
        else {
            // A stored ground plan takes precedence: it is converted to a contour and then to a
            // polygon, and node positions and breadth are not used.
            Contour contour = Contours.getGeometryAsContour(groundPlan);
            plg = Contours.ermContour2Polygon(contour, null);
        }
        // Both branches round the points before returning.
        plg.roundPoints();
        return plg;
    }


    public static Polygon getRangeAsPolygon(TransportationSegment segment) {

        // bring the segment's contour with into relevant size
        Polygon rangePolygon = getGroundPlanAsPolygon(segment); // one contour

        Set<TransportationEquipment> assignedEquipment = getAssignedEquipment(segment);

        // With no equipment, only a warning is logged and the ground plan is returned without
        // widening.
        if(CollectionsHelper.isNullOrEmpty(assignedEquipment))
            log.warn("segment "+segment.getPathName()+" has no transportation equipment assigned");
        else {
            // relevant size is LoadingRange+0.5*breadth
            final boolean isRail = segment.getNetwork().getTypeX()== TransportationNetworkType.RAIL;
            double maxOverhang = 0;
            for(TransportationEquipment tEquip : assignedEquipment) {
                // contour might need to be extended
                LengthMeasure breadth = tEquip.getBreadth();
                // Half the equipment breadth is subtracted from each loading range because ranges
                // count from the equipment's centre. Without a breadth, rail uses 0 and other
                // modes 0.5. A breadth of 3 and a loading range of 10 give an overhang of 10 - 1.5
                // = 8.5.
                double halfBreadthTE = isRail ? 0 : 0.5; // (depends on transportation mode)
                if (breadth != null) {
                    halfBreadthTE = breadth.doubleValue() / 2;
                }

                LengthMeasure loadingRange = tEquip.getLoadingRange();
                if(loadingRange != null) {
                    //  first loading range (range1) is measured from barycenter of equipment -> halfBreadthTE
                    double overhang = Math.max(loadingRange.doubleValue() - halfBreadthTE, 0);
                    maxOverhang = Math.max(maxOverhang, overhang);
                }
                // For cranes the second loading range is also considered; across all equipment,
                // only the largest overhang is kept in maxOverhang.
                if(tEquip instanceof Crane) {
                    LengthMeasure loadingRange2 = ((Crane) tEquip).getLoadingRange2();
                    if (loadingRange2 != null){
                        //  second loading range (range2) is measured from barycenter of equipment -> halfBreadthTE
                        double overhang = Math.max(loadingRange2.doubleValue() - halfBreadthTE, 0);
                        maxOverhang = Math.max(maxOverhang, overhang);
                    }
                    // todo check if equipment has a second loading area of different scale and get the width from db
                }
            }
            // The polygon is offset only for a positive overhang; the offset result replaces
            // rangePolygon and gets the segment as its related object.
            if(maxOverhang>0) {
                rangePolygon = rangePolygon.offsetLines(maxOverhang);
                rangePolygon.setRelatedObject(segment);
            }
        }

        rangePolygon.roundPoints();

        // The rounded bounding-box diagonal is computed on every call but is used only in the
        // debug message.
        Vector3d diagonal = BoundingBoxes.getDiagonal(rangePolygon.getBoundingBox());
        Vectors.round(diagonal);
        if(log.isDebugEnabled()) {
            log.debug("extended range of "+segment.getPathName()+" is (" + diagonal.x + " x " + diagonal.y + " x " + diagonal.z + "): " + rangePolygon);
        }
        return rangePolygon;
    }

    public Set<TransportationEquipment> getAssignedEquipment(TransportationSegment segment, ParameterContext context) {
        return getAssignedEquipment(segment);
    }

    /**
     * Equipment listed on the segment wins whenever that list is non-null, even when it is empty.
     * Only a null list falls back to the network's assigned set, which is copied into a new
     * HashSet. When the method returns normally, the result is non-null, and a network without a
     * set yields an empty set.
     */
    public static Set<TransportationEquipment> getAssignedEquipment(TransportationSegment segment) {
        Set<TransportationEquipment> assignedEquipment = new HashSet<TransportationEquipment>();
        List<TransportationEquipment> applicableEquipment = segment.getApplicableEquipment();
        // first try to get applicable equipment for this segment
        if(applicableEquipment!=null)
            assignedEquipment.addAll(applicableEquipment);
        else {
            // ... and then - if there is no specific applicable equipment per segment
            TransportationNetwork network = getNetwork(segment);
            if(CollectionsHelper.isNullOrEmpty(applicableEquipment)) {
                Set<TransportationEquipment> assignedEquipmentForNetwork = network.getAssignedEquipment();
                if (assignedEquipmentForNetwork != null) {
                    assignedEquipment = new HashSet<TransportationEquipment>(assignedEquipmentForNetwork);
                }
            }
        }
        return assignedEquipment;
    }

    /**
     * Classifies a node relative to the candidate locations; getNodeEnclosingState produces NONE,
     * INSIDE or ON_BOUNDARY_UNDECIDED.
     */
    private enum EnclosedNodeState {NONE, INSIDE, ON_BOUNDARY_FROM_OUTSIDE, ON_BOUNDARY_UNDECIDED}

    /**
     * A port node is undecided whether or not a location was found for it. A non-port node is
     * INSIDE when encLoc is set and NONE otherwise.
     */
    private static EnclosedNodeState getNodeEnclosingState(final Location encLoc, boolean isPort) {
        if (encLoc == null) {
            if (isPort)
                return EnclosedNodeState.ON_BOUNDARY_UNDECIDED;
            else
                return EnclosedNodeState.NONE;
        } else {
            if (isPort) {
                return EnclosedNodeState.ON_BOUNDARY_UNDECIDED;
            } else {
                return EnclosedNodeState.INSIDE;
            }
        }
    }


    /**
     * Combines the enclosing state of both nodes into one location, or null. Both nodes must be
     * set.
     */
    public static Location getEnclosingLocation(TransportationSegment segment, Collection<? extends Location> locations) throws IllegalStateException {

        // A null or empty location collection returns null before the nodes are read.
        if (CollectionsHelper.isNullOrEmpty(locations)) return null;

        TransportationNode node1 = segment.getNode1();
        TransportationNode node2 = segment.getNode2();

        // A null isPort flag counts as false.
        boolean node1_IsPort = node1.getIsPort() == null ? false : node1.getIsPort();
        boolean node2_IsPort = node2.getIsPort() == null ? false : node2.getIsPort();

        Location encLoc1 = TransportationNodeToolBox.getEnclosingLocation(node1, locations);
        Location encLoc2 = TransportationNodeToolBox.getEnclosingLocation(node2, locations);

        EnclosedNodeState node1EncState = getNodeEnclosingState(encLoc1, node1_IsPort);
        EnclosedNodeState node2EncState = getNodeEnclosingState(encLoc2, node2_IsPort);

        boolean error = false;
        boolean check3rdPt = false;
        Location encLoc = null;
        // Pairs that agree on one location return it. INSIDE with NONE in either order, or two
        // INSIDE nodes with different locations, throw below. A pair containing an undecided port
        // whose locations differ or are null goes to the midpoint test. Node 1 NONE with node 2
        // NONE or UNDECIDED gives null, but node 1 UNDECIDED with node 2 NONE takes the midpoint
        // test.
        if (node1EncState == EnclosedNodeState.INSIDE) {
            if (node2EncState == EnclosedNodeState.INSIDE) {
                if (encLoc1.equals(encLoc2)) {
                    encLoc = encLoc1;
                }
                else error = true;
            }
            else if (node2EncState == EnclosedNodeState.ON_BOUNDARY_UNDECIDED) {
                if (encLoc1.equals(encLoc2)) {
                    encLoc = encLoc1;
                }
                else check3rdPt = true;
            }
            else error = true;
        }
        else if (node1EncState == EnclosedNodeState.ON_BOUNDARY_UNDECIDED) {
            if (node2EncState == EnclosedNodeState.INSIDE) {
                if (encLoc1 != null && encLoc1.equals(encLoc2)) {
                    encLoc = encLoc1;
                }
                else check3rdPt = true;
            }
            else if (node2EncState == EnclosedNodeState.ON_BOUNDARY_UNDECIDED || node2EncState == EnclosedNodeState.NONE) {
                if (encLoc1 != null && encLoc1.equals(encLoc2)) {
                    encLoc = encLoc1;
                }
                else check3rdPt = true;
            }
            else error = true;
        }
        else if (node1EncState == EnclosedNodeState.NONE) {
            if (node2EncState == EnclosedNodeState.NONE || node2EncState == EnclosedNodeState.ON_BOUNDARY_FROM_OUTSIDE || node2EncState == EnclosedNodeState.ON_BOUNDARY_UNDECIDED) {
                encLoc = null;
            }
            else error = true;
        }
        // The message prints both node locations, or "(null)", so the conflicting pair can be
        // traced.
        if (error) {
            throw new IllegalStateException("segment " + segment.getPathName() + " is enclosed by different locations or only partially enclosed, "
                + "enclosing location at node 1: " + Optional.ofNullable(encLoc1).map(Object::toString).orElse("(null)")
                + ", enclosing location at node 2: " + Optional.ofNullable(encLoc2).map(Object::toString).orElse("(null)")
                + " -- this may be caused by a segment crossing the boundary of a location without a node");
        }
        // The midpoint test checks the locations in the collection's iteration order and takes the
        // first one that contains the midpoint; if none does, null is returned.
        if (check3rdPt) {
            // the locations of both nodes could be wrong, the enclosing location must be derived from the segment
            Point3d midPoint = getLine(segment).getMidPoint();
            for (Location location : locations) {
                final boolean inside = LocationToolBox.isInside(location, midPoint);
                if (inside) {
                    encLoc = location;
                    break;
                }
            }
        }
        return encLoc;
    }

    /**
     * Inserts a new node at point: a new segment then runs from node 1 to the new node, and the
     * original segment runs from the new node to node 2. The Triple holds the new network version
     * or null, the new segment, and the new node.
     */
    public Triple<TransportationNetwork,TransportationSegment,TransportationNode> splitSegmentAt(TransportationSegment tSegment, Point3d point) throws ObjectCommittedException {

        // check conflicts between point and nodes
        TransportationNode node1 = tSegment.getNode1();
        Point3d p1 = Points.ermPointToPoint3d(node1.getLocation());
        // A point within 1e-6 of either node (squared distance below 1e-12) is rejected with
        // IllegalArgumentException, since it would leave a part of almost zero length.
        if (p1.distanceSquared(point) < 1e-12) throw new IllegalArgumentException("node 1 " + p1 + " of segment " + tSegment.getPathName() + " is too close to point " + point);
        TransportationNode node2 = tSegment.getNode2();
        Point3d p2 = Points.ermPointToPoint3d(node2.getLocation());
        if (p2.distanceSquared(point) < 1e-12) throw new IllegalArgumentException("node 2 " + p2 + " of segment " + tSegment.getPathName() + " is too close to point " + point);

        TransportationNetwork tNetwork = getNetwork(tSegment, null);
        ObjectManager om = getObjectManager(tNetwork);
        TransportationNetwork newNetwork = null;
        // For a clustered segment, a committed network is versioned as a whole, and the segment
        // and its node 1 are looked up again by path name in the new version so that later edits
        // go to it; get() throws if no such segment is found. Otherwise only a committed segment
        // is versioned. newNetwork is non-null only when a network version was created.
        if (ObjectSet.isClustered(tSegment)) {
            if (tNetwork.isCommitted()) {
                newNetwork = (TransportationNetwork) om.createInformationObjectVersion(tNetwork, PooledPublisher.getInstance(om.getContext()).getRCID());
                tNetwork = newNetwork;
                String segPathName = tSegment.getPathName();
                tSegment = (TransportationSegment) tNetwork.getSegments().stream().filter(s -> s.getPathName().equals(segPathName)).findFirst().get();
                node1 = tSegment.getNode1();
            }
        }
        else {
            if (tSegment.isCommitted()) {
                tSegment = (TransportationSegment) om.createInformationObjectVersion(tSegment, PooledPublisher.getInstance(om.getContext()).getRCID());
            }
        }

        String n2Name = node2.getCommonName();
        // Nodes named "node_a" and "node_b" give "node_a/b"; the prefix is stripped only from node
        // 2's name.
        String s = node1.getCommonName() + "/" + (n2Name.startsWith("node_") ? n2Name.substring(5) : n2Name); // avoid "node_node_n.../..."
        TransportationNode newNode = TransportationNetworkToolBox.createTransportationNode(tNetwork, point, s);

        // Candidate names end in "_i1", "_i2", and so on. The first one is kept whose POID under
        // the segment's parent has no entry in the OSR lookup and, for non-clustered segments,
        // matches no persistent TransportationSegment. If "s_i1" is taken, "s_i2" is tried next.
        int i = 1;
        String newSegmentName = tSegment.getCommonName() + "_i" + i;
        for (i = i; i < Integer.MAX_VALUE; i++) {
            POID newSegPOID = new POID("", TransportationSegment.class, POID.buildStructuredName(tSegment.getPOID().getParentName(), newSegmentName), "");
            if (om.getOSR().lookupAll(newSegPOID).isEmpty() && (ObjectSet.isClustered(tSegment) || om.executeQuery(TransportationSegment.class, Query.Mode.PERSISTENT, new FilterExpression("poid", LogicalOperator.EQUALS, newSegPOID)).isEmpty())) break;
            newSegmentName = tSegment.getCommonName() + "_i" + (i + 1);
        }
        // The new segment covers node 1 to the new node and receives the original segment's
        // capacity and applicable equipment.
        TransportationSegment newSegment = TransportationNetworkToolBox.createTransportationSegment(tNetwork, node1, newNode, newSegmentName);
        newSegment.setCapacity(tSegment.getCapacity());
        newSegment.setApplicableEquipment(tSegment.getApplicableEquipment());

        // Pointing the original segment's node 1 at the new node makes it cover the rest up to
        // node 2. node1 was read before this step, so the new segment still starts at the old node
        // 1.
        tSegment.setNode1(newNode);
        // Any stored length is cleared, since it no longer matches the shortened segment.
        if (tSegment.getLength() != null) {
        	// TODO check rounding
            tSegment.setLength((Double) null);
        }

        if (log.isDebugEnabled()) log.debug("injecting extra node " + newNode.getPathName() + " (at " + Points.toString(newNode.getLocation()) + ") and extra segment " + newSegment.getPathName());

        // The first element is null unless a network version was created, so callers must check it
        // before use.
        return Triple.of(newNetwork, newSegment, newNode);
    }

    /**
     * Returns a String in two parts: the path name, stored length, capacity and applicable
     * equipment names on one line, then the nodes on the next. A null segment gives a fixed marker
     * instead.
     */
    public static Object toString(TransportationSegment tSegment) {
    	if (tSegment == null)
    		return "(null segment)";
        StringBuilder s = new StringBuilder();
        s.append("Segment ").append(tSegment.getPathName()).append(": length=");
        LengthMeasure length = tSegment.getLength();
        if (length == null)
            s.append("(not specified)");
        else {
            s.append(length.toString());
        }
        s.append(", capacity: ");
        MaximumObject capacity = tSegment.getCapacity();
        // A missing capacity, like a null or empty equipment list below, prints "(inherited)"
        // rather than any value looked up elsewhere.
        if (capacity == null)
            s.append("(inherited)");
        else {
            s.append(MaximumObjectToolBox.toString(capacity));
        }
        s.append(", applicable equipment: ");
        List<TransportationEquipment> applicableEquipment = tSegment.getApplicableEquipment();
        if (CollectionsHelper.isNullOrEmpty(applicableEquipment))
            s.append("(inherited)");
        else
            s.append(applicableEquipment.stream().map(InformationObject::getCommonName).collect(Collectors.joining(", ")));
        s.append(StringHelper.LINEFEED);
        s.append("Nodes: ");
        List<TransportationNode> nodes = tSegment.getNodes();
        if (CollectionsHelper.isNullOrEmpty(nodes)) {
            s.append("(no nodes)");
        }
        else {
            int iNode = 1;
            // Nodes are numbered from 1 and separated only by the "   #n  " marker, with no line
            // break between them; a null entry prints "(not set)".
            for (TransportationNode tNode : nodes) {
                s.append("   #").append(iNode).append("  ");
                if (tNode == null) s.append("(not set)");
                else s.append(TransportationNodeToolBox.describeNode(tNode));
                iNode++;
            }
        }
        return s.toString();
    }

}
