package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.TransportationNodeToolBox;

/**
 * A node of a transportation network: its location, type, capacity and whether it is a port.
 */
public interface TransportationNode extends ErmObject {

    TransportationNodeType getTypeX();

    void setTypeX(TransportationNodeType typeX);

    Point getLocation();

    void setLocation(Point location);

    MaximumObject getCapacity();

    void setCapacity(MaximumObject capacity);

    Boolean getIsPort();

    void setIsPort(Boolean isPort);

    /**
     * @return the network that holds this node
     */
    default TransportationNetwork getNetwork() {
        return ToolBox.getInstance(TransportationNodeToolBox.class).getNetwork(this, null);
    }

    /**
     * @return the segments of the network that start or end at this node
     */
    default Set<TransportationSegment> getConnectedSegments() {
        return ToolBox.getInstance(TransportationNodeToolBox.class).getConnectedSegments(this, null);
    }
}
