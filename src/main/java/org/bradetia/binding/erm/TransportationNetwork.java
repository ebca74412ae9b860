package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.TransportationNetworkToolBox;

/**
 * A transportation network: its nodes and segments (held as children), its type, the equipment
 * assigned to it and a default capacity.
 */
public interface TransportationNetwork extends ErmObject {

    TransportationNetworkType getTypeX();

    void setTypeX(TransportationNetworkType typeX);

    Set<TransportationEquipment> getAssignedEquipment();

    void setAssignedEquipment(Collection<? extends TransportationEquipment> assignedEquipment);

    MaximumObject getDefaultCapacity();

    /**
     * @return the nodes of this network
     */
    default List<TransportationNode> getNodes() {
        return ToolBox.getInstance(TransportationNetworkToolBox.class).getNodes(this, null);
    }

    /**
     * @return the segments of this network
     */
    default List<TransportationSegment> getSegments() {
        return ToolBox.getInstance(TransportationNetworkToolBox.class).getSegments(this, null);
    }
}
