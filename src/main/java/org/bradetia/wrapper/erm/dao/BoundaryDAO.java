/*
 * Joins the Boundary binding with the feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Boundary;

public interface BoundaryDAO extends FeatureDAO, Boundary {

}
