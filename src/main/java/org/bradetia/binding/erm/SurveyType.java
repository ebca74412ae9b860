package org.bradetia.binding.erm;

/**
 * The types of surveys.
 */
public enum SurveyType {
}
