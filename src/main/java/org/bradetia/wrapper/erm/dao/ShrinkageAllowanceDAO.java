/*
 * Marks a shrinkage allowance as a steel feature with no extra members.
 */
package org.bradetia.wrapper.erm.dao;

public interface ShrinkageAllowanceDAO extends SteelFeatureDAO{
}
