/*
 * Declares a data-access view of a steel part that joins the SteelPart binding with PartDAO. It
 * adds list getters for the part's boundaries, bevels, markings, added materials, interior cutouts
 * and features, with boolean has-checks paired with several of them.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AddedMaterial;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.SteelDesignStructureNode;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;

public interface SteelPartDAO
		extends
			SteelPart, PartDAO {

	/**
	 * Checks if the part is connected to another.
	 *
	 * @param part POID
	 */
	public boolean isConnected(POID<? extends SteelPart> part);

	/**
	 * Returns all steel features grouped by their type
	 */
	public List<SteelFeature> getSteelFeaturesByType();

	public boolean hasAddedMaterials();

	/**
	 * Redeclares getBlock from a supertype with SteelDesignStructureNode as its return type.
	 */
	@Override
	public SteelDesignStructureNode getBlock();

	public List<Boundary> getBoundaries();

	public List<AddedMaterial> getAddedMaterials();

	public List<SteelFeature> getMarkings();

	public boolean hasMarkings();

	public boolean hasBoundaries();

	public List<Bevel> getBevels();

	public boolean hasBevels();

	public boolean hasInteriorCutouts();

	public Double getDistortedWidth(AssemblyNode assemblyNode);

	public Double getDistortedLength(AssemblyNode assemblyNode);

	List<InteriorCutout> getInteriorCutouts();

}
