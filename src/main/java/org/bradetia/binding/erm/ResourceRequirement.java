package org.bradetia.binding.erm;

/**
 * The requirement of a resource: minimum, typical and maximum count.
 */
public interface ResourceRequirement extends ErmObject {

    void setResource(Resource resource);

    void setMin(Integer min);

    void setTypical(Integer typical);

    void setMax(Integer max);
}
