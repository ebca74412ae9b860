/*
 * Extends the Profile binding with the steel part contract. It adds mean spacing to another
 * profile, profile thickness, endcut access and the trace line contour.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;

import javax.vecmath.Vector3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.Endcut;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.Profile;

public interface ProfileDAO extends Profile, SteelPartDAO {


    @Override
    List<GeometryDefinition> getGeometry(boolean firstOnly);

    /**
     * Takes another profile's POID, and the nullable Double result is the mean spacing measured
     * against that profile.
     */
    Double getMeanSpacing(POID<? extends Profile> profilePOID);

    @Override
    Vector3d getPrimaryDirection();

    Double getProfileThickness();

    boolean hasEndcuts();

    List<Endcut> getEndcuts();

    Contour getTraceLineContour();
}
