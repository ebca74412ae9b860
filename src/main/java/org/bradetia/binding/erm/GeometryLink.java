package org.bradetia.binding.erm;

import org.bradetia.binding.POID;

/**
 * Link of an image geometry to another geometry.
 */
public interface GeometryLink extends InformationObject {
    InformationObject getLinkedTo();

    /** @param linkedTo the (version independent) POID of the linked object */
    void setLinkedTo(POID linkedTo);
}
