/*
 * Extends the Part binding with ERM object access. It adds owning assembly nodes, top-level
 * assembly name lookup and getter/setter pairs for several string attributes. It also covers
 * geometry, bounding boxes, the global-to-local transform, and primary and secondary directions
 * with their lengths.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.Part;

public interface PartDAO extends Part, ErmObjectDAO {

    /**
     * Returns the owners already typed as AssemblyNodeDAO, so callers can use the extended queries
     * without casting.
     */
    List<AssemblyNodeDAO> getAssemblyNodes();

    String getTopLevelAssemblyName();

    String getTopLevelAssemblyName(String commonName);

    String getGps1();


    void setGps1(String note);

    String getGps2();

    void setGps2(String note);

    String getGps3();

    void setGps3(String note);

    String getGps4();

    void setGps4(String number);

    String getFunc();

    void setFunc(String number);

    String getSide();

    void setSide(String number);


    /**
     * The firstOnly flag limits the result to the first geometry definition.
     */
    List<GeometryDefinition> getGeometry(boolean firstOnly);

    BoundingBox getGlobalBoundingBox(boolean refresh);

    BoundingBox getBoundingBox(boolean align);

    /**
     * Gives the position number as an int for numeric use, such as sorting.
     */
    int getPosNoAsInteger();

    Vector3d getPrimaryDirection();

    Vector3d getSecondaryDirection();

    double getPrimaryLength();

    double getSecondaryLength();

    Transform3D getGlobalToLocalTransformation();
}
