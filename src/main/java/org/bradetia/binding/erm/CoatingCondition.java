package org.bradetia.binding.erm;

/**
 * Condition of the coating found in a hull survey.
 */
public interface CoatingCondition extends ErmObject {
}
