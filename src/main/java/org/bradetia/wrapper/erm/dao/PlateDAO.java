/*
 * Extends the plate binding with the steel part contract and adds edge and corner cutout access.
 * The getGeometry and getPrimaryDirection declarations are overridden.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;

import javax.vecmath.Vector3d;

import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.CornerCutout;
import org.bradetia.binding.erm.EdgeCutout;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.Plate;

public interface PlateDAO extends Plate, SteelPartDAO {

    boolean hasEdgeCutouts();

    boolean hasCornerCutouts();

    List<EdgeCutout> getEdgeCutouts();

    @Override
    List<GeometryDefinition> getGeometry(boolean firstOnly);

    List<CornerCutout> getCornerCutouts();

    /**
     * Returns the binding's BoundingBox type, not the javax.media.j3d box used by the part
     * contract.
     */
    BoundingBox getBlowedPlateBBox();

    @Override
    Vector3d getPrimaryDirection();
}
