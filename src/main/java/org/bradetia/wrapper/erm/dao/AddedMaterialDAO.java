/*
 * Marks added material as a steel feature with no extra members.
 */
package org.bradetia.wrapper.erm.dao;

public interface AddedMaterialDAO extends SteelFeatureDAO {
}
