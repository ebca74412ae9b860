/*
 * Joins the CatalogueItemClass binding with ERM object access and adds lookup of subclasses.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.Set;

import org.bradetia.binding.erm.CatalogueItemClass;

public interface CatalogueItemClassDAO extends CatalogueItemClass, ErmObjectDAO {

    Set<CatalogueItemClass> getSubClasses();
}
