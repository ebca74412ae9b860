package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.binding.POID;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.erm.toolbox.TransferNodeToolBox;

/**
 * A transfer node: a node that connects two nodes of different transportation networks.
 */
public interface TransferNode extends TransportationNode {

    TransportationNode getNode1();

    void setNode1(TransportationNode node1);

    TransportationNode getNode2();

    void setNode2(TransportationNode node2);

    void setTransferArea(CurveGeometry transferArea);

    /**
     * Sets node 1 by reference: the key of the network holding it and the node's key (the string
     * form of its version-independent POID).
     */
    default void setNode1(POID<?> network, String node) {
        setNode1(lookUpNode(network, node));
    }

    /**
     * Sets node 2 by reference: the key of the network holding it and the node's key (the string
     * form of its version-independent POID).
     */
    default void setNode2(POID<?> network, String node) {
        setNode2(lookUpNode(network, node));
    }

    /**
     * @return the segments connected to node 1 or node 2
     */
    @Override
    default Set<TransportationSegment> getConnectedSegments() {
        return ToolBox.getInstance(TransferNodeToolBox.class).getConnectedSegments(this, null);
    }

    private static TransportationNode lookUpNode(POID<?> network, String node) {
        return (TransportationNode) ObjectManager.lookupManagerByRCID(network.getRCID()).getObjectById(new POID<TransportationNode>(node));
    }
}
