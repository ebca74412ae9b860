/*
 * Joins the ProductionLocation binding with ERM object access.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.ProductionLocation;

public interface ProductionLocationDAO extends ProductionLocation, ErmObjectDAO{
}
