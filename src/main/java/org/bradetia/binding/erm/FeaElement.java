package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * An element of a finite element model.
 */
public interface FeaElement extends ErmObject {
    List<FeaNode> getNodeList();

    void setNodeList(List<FeaNode> nodeList);

    /** @return the steel parts the element models */
    Set<SteelPart> getPhysicalParts();

    void setPhysicalParts(Set<SteelPart> physicalParts);
}
