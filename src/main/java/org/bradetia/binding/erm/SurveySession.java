package org.bradetia.binding.erm;

/**
 * A survey session of a hull survey.
 */
public interface SurveySession extends InspectionSession {
}
