package org.bradetia.binding.erm;

/**
 * A hull survey.
 */
public interface HullSurvey extends ErmObject {
}
