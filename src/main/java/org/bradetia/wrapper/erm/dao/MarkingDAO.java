/*
 * Joins the Marking binding with the steel feature access contract.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Marking;

public interface MarkingDAO extends Marking, SteelFeatureDAO{

}
