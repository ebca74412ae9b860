/*
 * Ties a fabrication method to the facility it uses and to three rule sets: preconditions,
 * shrinkage compensation and work effort.
 */
package org.bradetia.binding.erm;

/**
 * A fabrication method with its rules.
 */
public interface FabricationMethod extends ErmObject {
    Facility getFacilityUsed();

    RuleSet getPreconditionsRuleset();

    RuleSet getShrinkageCompensationRuleset();

    RuleSet getWorkEffortRuleset();

    void setShipType(ShipType shipType);
}
