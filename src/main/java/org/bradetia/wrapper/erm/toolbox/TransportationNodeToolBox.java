/*
 * Answers capacity, geometry and network questions about a transportation node. The capacity
 * getters each read one field of the node's capacity (a MaximumObject) and return null when the
 * node has none. The geometry helpers turn the node's location into a 2D or 3D point, with any
 * missing coordinate read as 0; getDistance and getEnclosingLocation build on those points.
 * getConnectedSegments reaches the owning network through getNetwork and scans its segments. The
 * constructor throws once the current time passes a fixed instant, so instances can only be
 * created before then.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.PressureMeasure;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationNodeType;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.binding.erm.WeightMeasure;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.Points;

/**
 * This class defines methods for the object TransportationNode.
 */
public class TransportationNodeToolBox extends ErmObjectToolBox {
    private static final Logger log = Logger.getLogger(TransportationNodeToolBox.class);

    /**
     * The Optional chain gives null both when the node has no capacity and when the capacity holds
     * no grid size X; the other Optional-based getters below follow the same rule for their own
     * field.
     */
    public LengthMeasure getMaximumGridSizeX(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getGridSizeX ).orElse( null );
    }

    public PressureMeasure getMaximumSpecificLoad(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getSpecificLoad ).orElse( null );
    }

    /**
     * same as getOrigin3D but 2D
     */
    public static Point2D getOrigin2D(TransportationNode node){
        // A node without a location yields the origin (0,0) rather than null, and a missing X or Y
        // falls back to the 0 default passed to NumberHelper.asDouble.
        Point pt = node.getLocation();
        if (pt == null){
            return new Point2D.Double();
        } else {
            return new Point2D.Double(NumberHelper.asDouble(pt.getX(), 0d), NumberHelper.asDouble(pt.getY(), 0d));
        }
    }

    /**
     * With fast set, the Z values are ignored so only the horizontal distance counts; for nodes at
     * (0,0,5) and (3,4,0) the result is 5 in fast mode and sqrt(50), about 7.07, otherwise.
     */
    public static double getDistance(TransportationNode node, TransportationNode other, boolean fast){
        return getDistance(node, getOrigin3D(other), fast);
    }

    public static Point3d getOrigin3D(TransportationNode _this){
        // Unlike getOrigin2D, a null node fails at once with NullPointerException from
        // requireNonNull, while a node without a location still gives (0,0,0).
        Point pt = Objects.requireNonNull(_this).getLocation();
        if (pt == null){
            return new Point3d();
        } else {
            return new Point3d(NumberHelper.asDouble(pt.getX(), 0d), NumberHelper.asDouble(pt.getY(), 0d), NumberHelper.asDouble(pt.getZ(), 0d));
        }
    }


    public LengthMeasure getMaximumHeight(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getHeight ).orElse( null );
    }

    public LengthMeasure getMaximumLength(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getLength ).orElse( null );
    }

    public WeightMeasure getMaximumWeight(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getWeight ).orElse( null );
    }

    public MassMeasure getMaximumMass(TransportationNode me, ParameterContext parameterContext){

        // Same null rule as the Optional-based getters, written as an explicit check.
        MaximumObject maximumObject = me.getCapacity();
        if (maximumObject == null){
            return null;
        } else {
            return maximumObject.getMass();
        }
    }

    public Integer getMaximumCount(TransportationNode me, ParameterContext parameterContext){

        MaximumObject maximumObject = me.getCapacity();
        if (maximumObject == null){
            return null;
        } else {
            return maximumObject.getCount();
        }
    }

    public static double getDistance(TransportationNode me, Point3d other, boolean fast){
        // origin3D is a new point built by getOrigin3D, so setting its z in place leaves the node
        // untouched; other is replaced by a flattened copy, so the caller's point keeps its Z.
        Point3d origin3D = getOrigin3D(me);
        if (fast) {
            origin3D.z = 0;
            other = new Point3d(other.x, other.y, 0);
        }
        return other.distance(origin3D);
    }

    public LengthMeasure getMaximumBreadth(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getBreadth ).orElse( null );
    }

    public LengthMeasure getMaximumPaddingX(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getPaddingX ).orElse( null );
    }

    public LengthMeasure getMaximumPaddingY(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getPaddingY ).orElse( null );
    }

    public TransportationNetwork getNetwork(TransportationNode transportationNode, ParameterContext parameterContext){
        // Walks up the parent chain in the project working set and returns the first
        // TransportationNetwork ancestor.
        return (TransportationNetwork) ProjectWorkingSet.findFirstParent(transportationNode, TransportationNetwork.class);
    }


    public static Location getEnclosingLocation(TransportationNode me, Collection<? extends Location>allLocations){

        // A null or empty collection has no candidate, so null is returned before the origin is
        // even computed.
        if (CollectionsHelper.isNullOrEmpty(allLocations)){
            return null;
        }

        Point3d origin3D = getOrigin3D(me);
        // The first location in iteration order whose shape contains the node's origin wins, so
        // with overlapping locations the collection's order decides; if none contains it the
        // result is null.
        for (Location location : allLocations) {
            Location loc = location;
            if (LocationToolBox.isInside(loc, origin3D)){
                return loc;
            }
        }
        return null;
    }

    public LengthMeasure getMaximumGridSizeY(TransportationNode me, ParameterContext parameterContext){

        // first check Capacity
        return Optional.ofNullable( me.getCapacity() ).map( MaximumObject::getGridSizeY ).orElse( null );
    }

    public Set<TransportationSegment> getConnectedSegments(TransportationNode me, ParameterContext parameterContext){

        Set<TransportationSegment> connected = new HashSet<>();
        // Only segments of the node's own network are scanned.
        TransportationNetwork network = getNetwork(me, parameterContext);
        for (TransportationSegment segment : network.getSegments()) {
            TransportationSegment transportationSegment = segment;
            List<TransportationNode> nodes = transportationSegment.getNodes();
            // Only the first two entries of a segment's node list count as its ends, and a node at
            // index 2 or later does not connect it; the else-if adds a segment once even when both
            // ends are this node.
            if (nodes.size() > 0 && nodes.get(0).equals(me)){
                connected.add(transportationSegment);
            } else if (nodes.size() > 1 && nodes.get(1).equals(me)){
                connected.add(transportationSegment);
            }

        }

        return connected;

    }

    /**
     * Concatenates the path name, the location as text from Points.toString, the type name only
     * when a type is set, and a further marker only when the node is a port.
     */
    static String describeNode(TransportationNode n){
        if (n == null){
            return NormalData.G("");
        } else {
            StringBuilder result = new StringBuilder();
            result.append(EntityBase.G(""));
            result.append(n.getPathName());
            result.append(NormalData.G(""));
            result.append(Points.toString(n.getLocation()));
            TransportationNodeType typeX = n.getTypeX();
            if (typeX != null){
                result.append(EntityBase.G("")).append(typeX.name());
            }

            Boolean isPort = n.getIsPort();
            // getIsPort returns a Boolean that may be null, so the null check comes first to avoid
            // unboxing null; null counts as not a port.
            if (isPort != null && isPort){
                result.append(NormalData.G("")).append(EntityBase.G(""));
            }

            return result.toString();
        }
    }

    /**
     * Throws a checked Throwable once the clock is past the fixed instant in from, so every caller
     * creating this tool box must handle Throwable.
     */
    public TransportationNodeToolBox() throws Throwable
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            throw new Throwable(NormalData.G(""));
        }
    }

}
