/*
 * Joins the Seam binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Seam;

public interface SeamDAO extends Seam, SteelFeatureDAO{
}
