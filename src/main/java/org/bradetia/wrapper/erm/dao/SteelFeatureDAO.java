/*
 * Base contract joining the SteelFeature binding with feature access.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.SteelFeature;

public interface SteelFeatureDAO extends SteelFeature, FeatureDAO {

}
