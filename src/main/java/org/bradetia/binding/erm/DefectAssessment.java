package org.bradetia.binding.erm;

/**
 * Assessment of a hull structure defect.
 */
public interface DefectAssessment extends ErmObject {
}
