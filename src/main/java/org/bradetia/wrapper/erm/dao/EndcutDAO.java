/*
 * Joins the Endcut binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Endcut;

public interface EndcutDAO extends Endcut, SteelFeatureDAO{
}
