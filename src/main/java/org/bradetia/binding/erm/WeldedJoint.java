package org.bradetia.binding.erm;

/**
 * A welded joint between two parts.
 */
public interface WeldedJoint extends InformationObject {

    void setFrom(Part from);

    void setTo(Part to);

    void setJointType(JointType jointType);
}
