/*
 * Joins the Catalogue binding with ERM object access, adding no members.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Catalogue;

public interface CatalogueDAO extends Catalogue, ErmObjectDAO {
}
