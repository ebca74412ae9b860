/*
 * Joins the InteriorCutout binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.InteriorCutout;

public interface InteriorCutoutDAO extends InteriorCutout, SteelFeatureDAO{
}
