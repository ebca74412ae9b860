package org.bradetia.component.generator.shape3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.Profile;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;
import org.bradetia.wrapper.erm.toolbox.ProfileToolBox;

/**
 * The 3D shape of a profile: its cross section swept along each straight segment of its trace
 * line. The first polygon of the cross section is its outline, further polygons are holes (tubes).
 * The cross section lies in the plane normal to the trace segment; its "up" direction (local y) is
 * the y axis of the cross section placement of the profile. Cut outs and end cuts of the profile
 * are not part of this shape.
 */
public class ProfileShape3D extends SweptSolidShape3D {

    private static final Logger logger = Logger.getLogger(ProfileShape3D.class);

    /** shortest trace segment that is swept */
    private static final double MIN_SEGMENT_LENGTH = 1.0e-6;

    /**
     * @param profile the profile
     * @param useManufacturingBounds kept for the interface of the generator; the swept cross
     *        section has no manufacturing bounds
     * @param withCutOuts kept for the interface of the generator; cut outs are not shown
     * @param useCache true to read the shape from the cache (and write it there when built)
     * @param showContour true to show the contour lines of the faces
     */
    public ProfileShape3D(Profile profile, boolean useManufacturingBounds, boolean withCutOuts, boolean useCache,
            boolean showContour) {
        super(profile.getPOID(), "Profile " + profile.getPOID().print(), useCache, showContour);
        if (!useCache || !loadedFromCache) {
            buildShape(profile);
            if (useCache) {
                try {
                    saveToCache();
                } catch (IOException e) {
                    logger.warn("cannot cache the shape of " + poid, e);
                }
            }
        }
    }

    private void buildShape(Profile profile) {
        ProfileToolBox toolBox = ToolBox.getInstance(ProfileToolBox.class);
        Polygon[] crossSection = toolBox.getCrossSectionGeometry(profile, null);
        Contour traceContour = toolBox.getTraceLineContour(profile, null);
        if (traceContour == null) {
            throw new IllegalArgumentException("profile " + profile.getPOID() + " has no trace line");
        }
        PLine trace = Contours.ermContour2PLine(traceContour, null, false);
        trace.removeRedundantPoints(1e-05);
        List<Point3d> points = trace.getPoints();

        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        boolean upGiven = profile.getCrossSectionPlacement() != null;
        if (upGiven) {
            Transforms.deriveTransformationFromCoSys(profile.getCrossSectionPlacement(), false).transform(up);
        }

        for (int i = 0; i + 1 < points.size(); i++) {
            Vector3d direction = new Vector3d(points.get(i + 1));
            direction.sub(points.get(i));
            double length = direction.length();
            if (length < MIN_SEGMENT_LENGTH) {
                continue;
            }
            transform = segmentTransform(points.get(i), direction, up, upGiven);
            Polygon outline = new Polygon(crossSection[0], true, new POID[0]);
            List<Polygon> holes = new ArrayList<>();
            for (int h = 1; h < crossSection.length; h++) {
                holes.add(new Polygon(crossSection[h], true, new POID[0]));
            }
            generate(poid, transform, length, 0.0, outline, holes, false, isShowContour());
        }
    }

    /**
     * The placement of the cross section at the start of a trace segment: local z along the
     * segment, local y as close to "up" as the segment allows.
     */
    private static Transform3D segmentTransform(Point3d start, Vector3d direction, Vector3d up, boolean upGiven) {
        Vector3d z = new Vector3d(direction);
        z.normalize();
        Vector3d y = new Vector3d(up);
        y.scaleAdd(-y.dot(z), z, y);
        if (y.length() < 1.0e-9) {
            // up is parallel to the segment: take any direction normal to it
            y = Math.abs(z.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
            y.scaleAdd(-y.dot(z), z, y);
            if (upGiven) {
                logger.debug("cross section up direction is parallel to the trace segment " + direction);
            }
        }
        y.normalize();
        Vector3d x = new Vector3d();
        x.cross(y, z);
        Matrix3d rotation = new Matrix3d();
        rotation.setColumn(0, x);
        rotation.setColumn(1, y);
        rotation.setColumn(2, z);
        return new Transform3D(rotation, new Vector3d(start), 1.0);
    }
}
