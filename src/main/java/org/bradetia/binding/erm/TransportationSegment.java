package org.bradetia.binding.erm;

import java.util.List;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.TransportationSegmentToolBox;

/**
 * A segment of a transportation network between two nodes: its length, capacity, ground plan and
 * the equipment that may use it.
 */
public interface TransportationSegment extends ErmObject {

    TransportationNode getNode1();

    void setNode1(TransportationNode node1);

    TransportationNode getNode2();

    void setNode2(TransportationNode node2);

    LengthMeasure getLength();

    void setLength(LengthMeasure length);

    /** Sets the length in the standard length unit; null clears it. */
    default void setLength(Double length) {
        setLength(length == null ? null : new LengthMeasure(length));
    }

    MaximumObject getCapacity();

    void setCapacity(MaximumObject capacity);

    Geometry getGroundPlan();

    List<TransportationEquipment> getApplicableEquipment();

    /**
     * Sets the applicable equipment, given as the equipment objects or as their keys
     * ({@code POID<? extends Equipment>}).
     */
    void setApplicableEquipment(List<?> applicableEquipment);

    /**
     * @return the two nodes of this segment (node 1, node 2)
     */
    default List<TransportationNode> getNodes() {
        return ToolBox.getInstance(TransportationSegmentToolBox.class).getNodes(this, null);
    }

    /**
     * @return the network that holds this segment
     */
    default TransportationNetwork getNetwork() {
        return TransportationSegmentToolBox.getNetwork(this);
    }

    /**
     * @return the straight distance between the locations of the two nodes, or null
     */
    default LengthMeasure getCalculatedLength() {
        return ToolBox.getInstance(TransportationSegmentToolBox.class).getCalculatedLength(this, null);
    }
}
