/*
 * Joins the Bevel binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Bevel;

public interface BevelDAO extends Bevel, SteelFeatureDAO{
}
