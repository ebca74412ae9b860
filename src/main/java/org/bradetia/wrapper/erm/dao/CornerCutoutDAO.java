/*
 * Joins the CornerCutout binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.CornerCutout;

public interface CornerCutoutDAO extends CornerCutout, SteelFeatureDAO {
}
