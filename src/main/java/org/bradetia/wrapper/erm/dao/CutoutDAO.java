/*
 * Joins the Cutout binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Cutout;

public interface CutoutDAO extends Cutout, SteelFeatureDAO{
}
