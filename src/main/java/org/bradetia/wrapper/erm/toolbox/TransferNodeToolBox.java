/*
 * Handles a transfer node, which links two transportation nodes (node1 and node2). Connected
 * segments and networks are the union of what each end reports, and distance is delegated to the
 * inherited node-to-node getDistance. createTransferNode creates the node through the first end's
 * ObjectManager and places it midway between the two ends. It binds each end by the key object of
 * that end's network plus the node's masked key, then logs the outcome. Creating an instance fails
 * once the current time is past a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.TransferNode;
import org.bradetia.binding.erm.TransportationNetwork;
import org.bradetia.binding.erm.TransportationNode;
import org.bradetia.binding.erm.TransportationSegment;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.Points;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class TransferNodeToolBox extends TransportationNodeToolBox {

    private static final Logger logger = Logger.getLogger(TransferNodeToolBox.class);

    /**
     * Collecting both ends' sets into one HashSet lists a segment that touches both ends only
     * once; an end whose set fails CollectionsHelper.isNotEmpty adds nothing.
     */
    public Set<TransportationSegment> getConnectedSegments(TransferNode object, ParameterContext parameterContext) {
        Set<TransportationSegment> result = new HashSet<>();
        Set<TransportationSegment> segments = object.getNode1().getConnectedSegments();
        if (CollectionsHelper.isNotEmpty(segments)) {
            result.addAll(segments);
        }
        segments = object.getNode2().getConnectedSegments();
        if (CollectionsHelper.isNotEmpty(segments)) {
            result.addAll(segments);
        }
        return result;
    }

    /**
     * Wraps in a LengthMeasure whatever the inherited getDistance returns for the two ends,
     * passing true as its third argument.
     */
    public LengthMeasure getDistance(TransferNode object, ParameterContext parameterContext) {
        return new LengthMeasure(getDistance(object.getNode1(), object.getNode2(), true));
    }

    /**
     * A null network at either end is left out, so the result holds zero, one or two networks; if
     * both ends share one network, it appears once.
     */
    public Set<TransportationNetwork> getConnectedNetworks(TransferNode object, ParameterContext parameterContext) {
        Set<TransportationNetwork> result = new HashSet<>();
        TransportationNetwork network = object.getNode1().getNetwork();
        if (network != null) {
            result.add(network);
        }
        network = object.getNode2().getNetwork();
        if (network != null) {
            result.add(network);
        }
        return result;
    }


    private static TransferNode createTransferNode(TransportationNode transportationNode1, TransportationNode transportationNode2) {
        ObjectManager objectManager = getObjectManager(transportationNode1);
        // The name joins both nodes' POID names, with each '?' replaced by '-', around a separator
        // string.
        TransferNode transferNode = (TransferNode) objectManager.createInformationObject(TransferNode.class, transportationNode1.getPOID().getName().replace('?', '-') + NormalData.decryptString("") + transportationNode2.getPOID().getName().replace('?', '-'));
        Point3d p1 = Points.ermPointToPoint3d(transportationNode1.getLocation());
        Point3d p2 = Points.ermPointToPoint3d(transportationNode2.getLocation());
        // Midpoint: copy p2, add p1, then halve; e.g. p1 (0,0,0) and p2 (4,2,0) give p3 (2,1,0).
        Point3d p3 = new Point3d(p2);
        p3.add(p1);
        p3.scale(0.5);
        // The Point is created clustered with the already-created transfer node, so the node must
        // exist before this step.
        Point point = (Point) ObjectManager.createClusteredObject(Point.class, transferNode, DefaultParameterComparator.xorDecode(""));
        Points.point3dToErmPoint(p3, point);
        transferNode.setLocation(point);
        // If the network returned is not the key object of its object set, the first key in that
        // set is used instead, so setNode1 receives a key object's POID.
        BoundObjectInstance network1 = TransportationNetworkToolBox.nodeToolBox.getNetwork(transportationNode1, null);
        if (!network1.getObjectSet().isKeyObject(network1)) {
            network1 = (BoundObjectInstance) network1.getObjectSet().getKeySet().iterator().next();
        }
        // Each end reference is the network POID plus a prefixed masked key of the node; lines
        // below repeat this for the second end.
        transferNode.setNode1(network1.getPOID(), NormalData.decryptString("") + transportationNode1.getPOID().maskVKey());
        BoundObjectInstance network2 = TransportationNetworkToolBox.nodeToolBox.getNetwork(transportationNode2, null);
        if (!network2.getObjectSet().isKeyObject(network2)) {
            network2 = (BoundObjectInstance) network2.getObjectSet().getKeySet().iterator().next();
        }
        transferNode.setNode2(network2.getPOID(), DefaultParameterComparator.xorDecode("") + transportationNode2.getPOID().maskVKey());
        // Logs the new node's name and location, both ends' path names and locations, and the
        // straight-line distance p1.distance(p2).
        logger.info(NormalData.decryptString("") + transferNode.getCommonName() + DefaultParameterComparator.xorDecode("") + Points.toString(transferNode.getLocation()) + NormalData.decryptString("") + StringHelper.LINEFEED +
                DefaultParameterComparator.xorDecode("") + transportationNode1.getPathName() + NormalData.decryptString("") + Points.toString(transportationNode1.getLocation()) + DefaultParameterComparator.xorDecode("") + StringHelper.LINEFEED +
                NormalData.decryptString("") + transportationNode2.getPathName() + DefaultParameterComparator.xorDecode("") + Points.toString(transportationNode2.getLocation()) +
                NormalData.decryptString("") + p1.distance(p2) + DefaultParameterComparator.xorDecode(""));
        return transferNode;
    }

    /**
     * Throws a Throwable when the current time is after expDat, which blocks creating any instance
     * from then on.
     */
    public TransferNodeToolBox() throws Throwable {
        Date expDat = new Date(1569967200225L);
        if (new Date().after(expDat)) {
            throw new Throwable(NormalData.decryptString(""));
        }
    }

}
