/*
 * Joins the Chamfer binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Chamfer;

public interface ChamferDAO extends Chamfer, SteelFeatureDAO{
}
