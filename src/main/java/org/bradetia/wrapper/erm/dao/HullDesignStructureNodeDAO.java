/*
 * Extends the HullDesignStructureNode binding with ERM object access and structure queries. These
 * cover parts, boundary parts, bounding boxes and transforms, the owning block, feature lists with
 * matching has-checks, stiffening directions, dimensions, stiffener spacing and substructures.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.util.geom.BoundingBoxes;

public interface HullDesignStructureNodeDAO extends HullDesignStructureNode, ErmObjectDAO {


    Set<Part> getParts();

    List<POID<? extends Part>> getBoundaryParts(BoundingBoxes.Face search,double tolerance,boolean lap);


    boolean hasBevels();

    <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(Class<T> clazz,boolean recursive,String key,Double min,Double max);

    Transform3D getGlobalToLocalTransformation();

    BoundingBox getBoundingBox(boolean align);

    BoundingBox getGlobalBoundingBox(boolean refresh);

    boolean hasSeams();

    HullDesignStructureNode getBlock();

    /**
     * Seams come back as generic SteelFeature lists, as do the other feature lists below, each
     * paired with a has-check.
     */
    List<SteelFeature> getSeams();

    List<SteelFeature> getAddedMaterial();

    List<SteelFeature> getInteriorCutouts();

    List<SteelFeature> getMarkings();

    List<SteelFeature> getBevels();

    List<Boundary> getBoundaries();

    boolean hasMarkings();

    boolean hasAddedMaterial();

    boolean hasInteriorCutouts();

    /**
     * Takes a boxed Double, so null can be passed here. The secondary variant's primitive
     * parameter cannot accept null.
     */
    Vector3d getPrimaryStiffeningDirection(Double chordalAngle);

    Vector3d getSecondaryStiffeningDirection(double chordalAngle);

    /**
     * Dimensions here are plain Double values, unlike the LengthMeasure returned by the assembly
     * node contract.
     */
    Double getLength();

    Double getDistortedLength();

    Double getWidth();

    Double getDistortedWidth();

    Double getHeight();

    Double getDistortedHeight();

    Set<SteelPart> getTBeamParts(int planeMeshResolution, boolean tips);

    /**
     * Returns direct substructures only. getAllSubStructures is the separate, wider query.
     */
    Set<HullDesignStructureNode> getSubStructures();

    Set<HullDesignStructureNode> getAllSubStructures();

    Double getMeanStiffenerSpacing(Double minimalLength);

    List<POID<? extends Profile>> getProfilesAlongDirection(Vector3d xAxis,double front,double v,double v2);

    Double getThicknessweb(Integer chordalDivision, boolean upper);

    double getMeanThickness();
}
