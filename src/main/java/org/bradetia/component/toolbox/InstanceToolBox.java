package org.bradetia.component.toolbox;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;

/**
 * Operations on object instances in general.
 */
public class InstanceToolBox extends ToolBox {

    /**
     * @param objectOrPOID an ObjectInstance or a POID
     * @return the POID of the object, or the POID itself
     * @throws IllegalArgumentException for anything else
     */
    public static POID toPOID(Object objectOrPOID) {
        if (objectOrPOID instanceof POID) {
            return (POID) objectOrPOID;
        }
        if (objectOrPOID instanceof ObjectInstance) {
            return ((ObjectInstance) objectOrPOID).getPOID();
        }
        throw new IllegalArgumentException("neither an object instance nor a POID: " + objectOrPOID);
    }
}
