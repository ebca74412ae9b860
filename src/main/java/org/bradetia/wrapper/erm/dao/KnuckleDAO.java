/*
 * Joins the Knuckle binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Knuckle;

public interface KnuckleDAO extends Knuckle, SteelFeatureDAO{
}
