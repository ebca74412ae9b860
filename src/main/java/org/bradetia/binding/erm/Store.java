package org.bradetia.binding.erm;

import java.util.Set;

/**
 * A store (a facility that keeps material), with its capacity and internal networks.
 */
public interface Store extends Facility {

    MaximumObject getCapacity();

    void setCapacity(MaximumObject capacity);

    Set<TransportationNetwork> getInternalNetworks();
}
