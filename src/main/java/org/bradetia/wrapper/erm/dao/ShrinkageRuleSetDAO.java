/*
 * A rule set contract for shrinkage that adds parameter creation.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.RuleSet;

public interface ShrinkageRuleSetDAO extends RuleSet, RuleSetDAO {

    void createParameters();
}
