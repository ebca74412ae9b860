/*
 * Extends the AssemblyNode binding with ERM object access and with geometry and structure queries
 * for one assembly. These cover its parent hierarchy and depth, parts and boundary parts, bounding
 * boxes and transforms, stiffening directions, stiffener spacing, dimensions and subassemblies. It
 * also provides recomputing shrinkage and reaching the assembly preparation description.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.util.geom.BoundingBoxes;

public interface AssemblyNodeDAO extends AssemblyNode, ErmObjectDAO {

    List<AssemblyNode> getAssemblyParentHierarchy();

    double getMeanThickness();

    int getAssemblyHierarchyDepth();

    Set<Part> getParts();

    /**
     * Takes a bounding-box face, a numeric tolerance and a boolean flag, and returns part POIDs
     * rather than loaded parts.
     */
    List<POID<? extends Part>> getBoundaryParts(BoundingBoxes.Face search, double tolerance, boolean multipleOnly);

    BoundingBox getGlobalBoundingBox(boolean refresh);

    /**
     * recomputes shrinkage for a given assembly node
     * @return
     */
    AssemblyProductionPrepDescription recomputeShrinkage();

    Transform3D getGlobalToLocalTransformation();

    /**
     * Takes a boxed Double, so callers may pass null here. The secondary variant takes a primitive
     * double, and passing a null Double to it fails when it is unboxed at the call site.
     */
    Vector3d getPrimaryStiffeningDirection(Double chordalAngle);

    Vector3d getSecondaryStiffeningDirection(double chordalAngle);

    Set<SteelPart> getTBeamParts(int planeMeshResolution, boolean includePlates);

    BoundingBox getBoundingBox(boolean align);

    /**
     * minimalLength is boxed and may be null, and the result is a nullable Double.
     */
    Double getMeanStiffenerSpacing(Double minimalLength);

    /**
     * Takes a direction vector and three doubles, and returns POIDs of profiles rather than loaded
     * profiles.
     */
    List<POID<? extends Profile>> getProfilesAlongDirection(Vector3d forward, double tolerance, double profileLengthRatioTolerance, double offset);

    /**
     * Returns a LengthMeasure, while the distorted variants below return a plain Double.
     */
    LengthMeasure getLength();

    LengthMeasure getWidth();

    LengthMeasure getHeight();

    /**
     * gets the assembly preparation description.
     * @return
     */
    POID<AssemblyProductionPrepDescription> getAssemblyPreparationDescription();

    <T extends InformationObject> List<POID<? extends T>> getAllChildrenOfType(Class<T> clazz, boolean recursive, String key, Double lowValue, Double highVal);

    /**
     * gets all subassemblies (recursively) of this assembly node.
     *
     * @return Set of assembly nodes.
     */
    Set<AssemblyNode> getAllSubAssemblies();



    /**
     * chordalDivision is a boxed Integer and the upper flag selects between two variants.
     */
    Double getThicknessweb(Integer chordalDivision, boolean upper);

    Double getDistortedHeight();

    Double getDistortedLength();

    Double getDistortedWidth();

    /**
     * Returns the subassemblies of this assembly.
     * Does not return nested subassemblies.
     * @return
     */
    @Override
    Set<AssemblyNode> getSubAssemblies();
}
