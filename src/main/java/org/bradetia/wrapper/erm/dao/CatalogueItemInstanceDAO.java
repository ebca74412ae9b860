package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.CatalogueItemInstance;

/**
 * Extension of CatalogueItemInstance
 */
public interface CatalogueItemInstanceDAO extends CatalogueItemInstance, ErmObjectDAO {
}
