package org.bradetia.binding.erm;

/**
 * Condition of the cathodic protection found in a hull survey.
 */
public interface CathodicProtectionCondition extends ErmObject {
}
