/*
 * Joins the EdgeCutout binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.EdgeCutout;

public interface EdgeCutoutDAO extends EdgeCutout, SteelFeatureDAO {
}
