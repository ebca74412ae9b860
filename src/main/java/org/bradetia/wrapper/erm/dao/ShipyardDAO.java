/*
 * Joins the Shipyard binding with the production location contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Shipyard;

public interface ShipyardDAO extends Shipyard, ProductionLocationDAO{
}
