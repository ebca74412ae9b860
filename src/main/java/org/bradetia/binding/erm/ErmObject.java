package org.bradetia.binding.erm;

import java.util.List;

/**
 * Root of the stand-alone objects of the entity model; they can carry extended attributes.
 */
public interface ErmObject extends Instance {

    List<KeyValue> getExtendedAttributes();

    void setExtendedAttributes(List<KeyValue> extendedAttributes);
}
