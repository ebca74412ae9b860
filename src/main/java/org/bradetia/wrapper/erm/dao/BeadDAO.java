/*
 * Joins the Bead binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Bead;

public interface BeadDAO extends Bead, SteelFeatureDAO {
}
