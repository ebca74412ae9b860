/*
 * Links the elements of an FeaModel to the steel parts they lie on, in two passes, and writes
 * those links back onto the elements. getStructureReferences tests every element's bounding box
 * against every part's box, after growing the part's box by twice the part's thickness, and keeps
 * the pairs whose largest-face overlap is above 20 percent. getStructureReferencesUsingPolygons
 * then narrows each candidate set. For each candidate it intersects the element polygon with a
 * plate contour or a profile side view, but only when their normals are at most 5 degrees apart.
 * updateStructureReferences and getUpdatedStructureReferences pair model elements with the keys of
 * such a map by POID and store the parts through setPhysicalParts. One static Stats object is
 * shared by every call: the box pass clears it and sets the log intervals that the polygon pass
 * also divides by, so the box pass has to run first.
 */
package org.bradetia.wrapper.erm.toolbox;

import static org.bradetia.component.generator.shape3d.NormalData.decryptString;
import static org.bradetia.component.parser.schema.FileDefinition.decodeText;
import static org.bradetia.component.planning.EntityBase.decodeString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.FeaElement;
import org.bradetia.binding.erm.FeaModel;
import org.bradetia.binding.erm.FeaNode;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Transforms;

/**
 * Extends StructureNodeToolBox, whose getChildrenOfType backs getElements and getNodes. The
 * matching itself is done in static methods that share the static toolboxes and the static stats
 * object.
 */
public class FeaModelToolBox extends StructureNodeToolBox {

    /**
     * Key read with ParameterContext.getBoolean by both reference passes. When the context is null
     * or does not contain the key, the passes run on sequential streams.
     */
    public static final String PARALLEL_PROCESSING = "";
    public static final String DISPLAY_FORWARD_RESULTS = "";

    /**
     * Name of the dedicated debug logger. The reference passes force this logger to DEBUG level on
     * every call, which changes the global log4j setting for that name.
     */
    private static final String loggerName = FeaModelToolBox.class.getName() + decodeString("");
    private static final Logger debugLogger = Logger.getLogger(loggerName);
    /**
     * One counters object shared by every call and every thread. Because it is built here, its
     * constructor runs while the class is being initialized.
     */
    private static final Stats stats = new Stats();
    /**
     * Toolboxes taken once from ToolBox.getInstance during class initialization and reused by all
     * the static bounding-box and polygon code.
     */
    private static final SteelPartToolBox steelPartToolBox = (SteelPartToolBox) ToolBox.getInstance(SteelPartToolBox.class);
    private static final PlateToolBox plateToolBox = (PlateToolBox) ToolBox.getInstance(PlateToolBox.class);
    private static final ProfileToolBox profileToolBox = (ProfileToolBox) ToolBox.getInstance(ProfileToolBox.class);
    /**
     * Second logger, keyed on the class itself; in the code here only checkVerticalDisplacement
     * writes to it.
     */
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(FeaModelToolBox.class);

    /**
     * Delegates to the inherited getChildrenOfType; the context argument is not read.
     */
    public Set<FeaElement> getElements(FeaModel feaModel, ParameterContext context){
        return getChildrenOfType(feaModel, FeaElement.class);
    }

    public Set<FeaNode> getNodes(FeaModel feaModel, ParameterContext context){
        return getChildrenOfType(feaModel, FeaNode.class);
    }

    /**
     * Ignores the context and uses tolerance 0. getStructureReferences uses 0.01 instead, so boxes
     * from this method can differ from the ones that pass compares.
     */
    public Map<FeaElement, BoundingBox> getBoundingBoxes(FeaModel feaModel, ParameterContext context) {
        return getBoundingBoxes(feaModel, 0);
    }

    /**
     * Builds one box per element through FeaElementToolBox.getBoundingBox. Elements whose box is
     * null are dropped by the Optional filter; without that filter, Collectors.toMap would throw
     * on the null value. Keys come from the model's element set, so distinct elements never
     * collide in toMap.
     */
    public static Map<FeaElement, BoundingBox> getBoundingBoxes(FeaModel feaModel, double tolerance) {

        Map<FeaElement, BoundingBox> map = feaModel.getElements().stream()
                .map(feaElt -> {
                    BoundingBox boundingBox = FeaElementToolBox.getBoundingBox(feaElt, tolerance);
                    if (boundingBox == null) {
                        return Optional.<Pair<FeaElement, BoundingBox>>empty();
                    }
                    return Optional.of(Pair.of(feaElt, boundingBox));
                })
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toMap(p -> p.getLeft(), p -> p.getRight()));

        return map;
    }

    /**
     * Returns the live shared instance, not a snapshot, so its values keep changing while a pass
     * runs.
     */
    public static Stats getStats() {
        return stats;
    }

    /**
     * Same pattern as getBoundingBoxes. Parts whose global box is null are dropped, so the map can
     * have fewer entries than the input set, and getStructureReferences counts only the parts that
     * remain.
     */
    public static Map<SteelPart, BoundingBox> getSteelPartBoundingBoxes(Set<SteelPart> parts) {

        Map<SteelPart, BoundingBox> map = parts.stream()
                .map(part -> {
                    BoundingBox boundingBoxes = steelPartToolBox.getGlobalBoundingBox(part, true, null);
                    if (boundingBoxes == null) {
                        return Optional.<Pair<SteelPart, BoundingBox>>empty();
                    }
                    return Optional.of(Pair.of(part, boundingBoxes));
                })
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toMap(p -> p.getLeft(), p -> p.getRight()));

        return map;
    }

    /**
     * Single-part form of the same global-box lookup that getSteelPartBoundingBoxes does, with the
     * same arguments.
     */
    public static BoundingBox getSteelPartBoundingBox(SteelPart steelPart) {
        return   steelPartToolBox.getGlobalBoundingBox(steelPart, true, null);
    }

    /**
     * A null context means both streams stay sequential.
     */
    public static Map<FeaElement, Set<SteelPart>> getStructureReferences(FeaModel feaModel, Set<SteelPart> parts) {
        return getStructureReferences(feaModel, parts, null);
    }

    /**
     * Returns, for each element that has a box, the set of parts whose grown box overlaps it
     * enough. A set can be empty, and elements without a box are absent from the map. Every boxed
     * element is tested against every boxed part, so the work is elements times parts: 1,000
     * elements and 200 parts make 200,000 matchBoundingBoxes calls.
     */
    public static Map<FeaElement, Set<SteelPart>> getStructureReferences(FeaModel feaModel, Set<SteelPart> parts, ParameterContext context) {

        // Forces the dedicated logger to DEBUG on every call, so the timing and count lines below
        // are enabled at that logger whatever the configuration says.
        org.apache.log4j.Logger.getLogger(loggerName).setLevel(org.apache.log4j.Level.DEBUG);
        debugLogger.debug(StringHelper.LINEFEED);
        debugLogger.debug(decodeString(""));

        // clear() also zeroes the two display intervals, so both have to be set again straight
        // after it. The modulo checks in matchBoundingBoxes and matchElementPolygon throw
        // ArithmeticException on a zero interval.
        stats.clear();
        // Writes a progress line every 5,000,000th box comparison. The 1,000 polygon interval set
        // next is kept for the later polygon pass, which does not reset it.
        stats.bBoxCompDisplayCounter.set(5000000);
        stats.polygonCompDisplayCounter.set(1000);

        // Order of checks: a null model throws NullPointerException; a model with no elements and
        // a null or empty part set each throw UnsupportedOperationException. All of this happens
        // before any box is built.
        Objects.requireNonNull(feaModel, decryptString(""));
        if (feaModel.getElements().isEmpty()) {
            throw new UnsupportedOperationException(decodeString(""));
        }
        if (CollectionsHelper.isNullOrEmpty(parts)) {
            throw new UnsupportedOperationException(decryptString(""));
        }

        // Element boxes use tolerance 0.01, the same value matchSteelPartBoundingBox uses.
        Map<FeaElement, BoundingBox> elementWraperMap = FeaModelToolBox.getBoundingBoxes(feaModel, 0.01);
        // Counts only the elements that produced a box, which can be fewer than the model's
        // elements.
        stats.feaEltBBoxCount.set(elementWraperMap.entrySet().size());


        Map<SteelPart, BoundingBox> partWrapperMap = getSteelPartBoundingBoxes(parts);
        stats.steelPartBBoxCount.set(partWrapperMap.entrySet().size());

        // A null context, or one without the key, gives false and keeps both the outer and the
        // inner streams sequential.
        boolean useParallelProcessing = (Boolean) Optional.ofNullable(context).map(p -> p.getBoolean(PARALLEL_PROCESSING, false)).orElse(false);

        long begin = System.currentTimeMillis();
        // With the flag on, the outer element stream and each inner part stream are both parallel.
        // The shared counters are AtomicInteger, so concurrent increments are not lost, and each
        // coupled set is built by its own collector.
        Map<FeaElement, Set<SteelPart>> referenceMap = (useParallelProcessing ? elementWraperMap.entrySet().parallelStream() : elementWraperMap.entrySet().stream())
                .map(eltEntry -> {
                    Set<SteelPart> coupledParts = (useParallelProcessing ?
                            partWrapperMap.entrySet().parallelStream()
                            : partWrapperMap.entrySet().stream()
                    ).map(partEntry -> {
                        return matchBoundingBoxes(eltEntry.getKey(), eltEntry.getValue(), partEntry.getKey(), partEntry.getValue());
                    })
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .collect(Collectors.toSet());

                    // Each element is paired with its set even when the set is empty, so every
                    // boxed element appears as a key.
                    return Pair.of(eltEntry.getKey(), coupledParts);
                })
                .collect(Collectors.toMap(p -> p.getLeft(), p -> p.getRight()));

        // Elapsed milliseconds are split into whole minutes and leftover seconds for the log. For
        // example, 125,300 ms is 125.3 s, floor(125.3 / 60) gives 2 minutes, and 125.3 % 60 gives
        // 5.3 seconds.
        long endTime = System.currentTimeMillis() - begin;
        double totalTimeInSec = endTime * 0.001;
        double minutes = Math.floor(totalTimeInSec / 60);
        double sec = totalTimeInSec % 60;

        debugLogger.debug(StringHelper.LINEFEED + StringHelper.LINEFEED);
        debugLogger.debug(decodeString("") + endTime);
        debugLogger.debug(decryptString("") + minutes + decodeString("") + sec + decryptString(""));
        debugLogger.debug(StringHelper.LINEFEED);

        debugLogger.debug(decodeString("") + stats.feaEltBBoxCount.get() + decryptString("") + stats.steelPartBBoxCount.get() + decodeString("") + stats.bBoxIntersectionCount.get());
        // The logged total adds the two box counts and the comparison count, for example 1,000 +
        // 200 + 200,000 = 201,200.
        debugLogger.debug(decryptString("") + (stats.feaEltBBoxCount.get() + stats.steelPartBBoxCount.get() + stats.bBoxIntersectionCount.get()));

        debugLogger.debug(StringHelper.LINEFEED);
        return referenceMap;

    }


    /**
     * Returns the part when its grown box and the element box overlap enough, and an empty
     * Optional otherwise. For a plate 0.02 thick, each length passed to resize is 0.04. Any other
     * part uses the 0.01 fallback thickness, which gives 0.02. isFeaEltIncludedInSteelPart then
     * decides on the intersection of the two boxes.
     */
    private static Optional<SteelPart> matchBoundingBoxes(FeaElement feaElement, BoundingBox feaEltBB, SteelPart steelPart, BoundingBox flatSteelPartBB) {


        // expand the bounding box of the steel part by twice its thickness in each direction
        double steelPartThickness = getSteelPartThickness(steelPart);

        double xLength = 2 * steelPartThickness;
        double yLength = 2 * steelPartThickness;
        double zLength = 2 * steelPartThickness;

        BoundingBox steelPartBB = BoundingBoxes.resize(flatSteelPartBB, xLength, yLength, zLength);

        // calculate the intersection bounding box
        BoundingBox intersectionBB = FeaModelToolBox.getBoundingBoxesIntersection(feaEltBB, steelPartBB);

        // The counter is global, so the progress line fires on every bBoxCompDisplayCounter-th
        // comparison across all elements and threads, not once per element.
        int count = stats.bBoxIntersectionCount.incrementAndGet();
        if (count % stats.bBoxCompDisplayCounter.get() == 0) {
            debugLogger.debug(decodeString("") + count);
        }

        // A null intersection box is rejected inside isFeaEltIncludedInSteelPart.
        if (isFeaEltIncludedInSteelPart(intersectionBB, feaEltBB, steelPartBB)) {
            return Optional.of(steelPart);
        }
        return Optional.empty();

    }

    /**
     * Single-pair form of matchBoundingBoxes that builds both boxes itself, with the same 0.01
     * element tolerance and the same thickness growth. It counts the comparison but writes no
     * progress line.
     */
    private static Optional<SteelPart> matchSteelPartBoundingBox(FeaElement feaElement, SteelPart steelPart) {

        double tolerance = 0.01;
        double steelPartThickness = getSteelPartThickness(steelPart);

        double xLength = 2 * steelPartThickness;
        double yLength = 2 * steelPartThickness;
        double zLength = 2 * steelPartThickness;

        BoundingBox feaEltBB = FeaElementToolBox.getBoundingBox(feaElement, tolerance);
        BoundingBox steelPartBB = BoundingBoxes.resize(getSteelPartBoundingBox(steelPart), xLength, yLength, zLength);

        BoundingBox intersectionBB = FeaModelToolBox.getBoundingBoxesIntersection(feaEltBB, steelPartBB);
        stats.bBoxIntersectionCount.incrementAndGet();

        if (isFeaEltIncludedInSteelPart(intersectionBB, feaEltBB, steelPartBB)) {
            return Optional.of(steelPart);
        }
        return Optional.empty();
    }

    /**
     * Second pass. For each element key of the box-pass map, it keeps only the candidate parts
     * that also pass the polygon test in matchElementPolygon; every key stays in the result,
     * possibly with an empty set. It does not clear stats, so the polygon counts add up across
     * calls. It also depends on polygonCompDisplayCounter having been set to a non-zero value by
     * getStructureReferences.
     */
    public static Map<FeaElement, Set<SteelPart>> getStructureReferencesUsingPolygons(Map<FeaElement, Set<SteelPart>> reference, ParameterContext parameters) {

        org.apache.log4j.Logger.getLogger(loggerName).setLevel(org.apache.log4j.Level.DEBUG);
        debugLogger.debug(StringHelper.LINEFEED);
        debugLogger.debug(decryptString(""));

        Map<FeaElement, Set<SteelPart>> resultMap = new HashMap<>();
        Objects.requireNonNull(reference, decodeString(""));

        // A null map throws NullPointerException and an empty one throws
        // UnsupportedOperationException. A map whose values are empty sets passes these checks and
        // yields empty sets.
        if (reference.keySet().isEmpty()) {
            throw new UnsupportedOperationException(decryptString(""));
        }
        if (reference.values().isEmpty()) {
            throw new UnsupportedOperationException(decodeString(""));
        }

        long begin = System.currentTimeMillis();
        // Only the outer entry stream can be parallel. The candidates of each element are tested
        // sequentially in getMatchingSteelParts.
        boolean useParallelProcessing = (Boolean) Optional.ofNullable(parameters).map(p -> p.getBoolean(PARALLEL_PROCESSING, false)).orElse(false);

        Map<FeaElement, Set<SteelPart>> referenceMap = (useParallelProcessing ? reference.entrySet().parallelStream() : reference.entrySet().stream())
                .map(entry -> {
                    Set<SteelPart> mapSet = getMatchingSteelParts(entry.getKey(), entry.getValue());
                    return Pair.of(entry.getKey(), mapSet);
                }).collect(Collectors.toMap(p -> p.getLeft(), p -> p.getRight()));

        // Elapsed time is split the same way as in the box pass: 61,500 ms gives 1 minute and 1.5
        // seconds.
        long endTime = System.currentTimeMillis() - begin;
        double totalTimeInSec = endTime * 0.001;
        double minutes = Math.floor(totalTimeInSec / 60);
        double sec = totalTimeInSec % 60;

        debugLogger.debug(StringHelper.LINEFEED + StringHelper.LINEFEED);
        debugLogger.debug(decryptString("") + endTime);
        debugLogger.debug(decodeString("")+ minutes + decryptString("") + sec + decodeString(""));
        debugLogger.debug(StringHelper.LINEFEED);

        // These counters are read without being cleared first, so they include work done by
        // earlier polygon passes.
        debugLogger.debug(decryptString("") + stats.feaEltPolygonCount + decodeString("") + stats.platePolygonCount + decryptString("") + stats.profilePolygonCount + decodeString("") + stats.polygonIntersectionCount);
        debugLogger.debug(decryptString("") + (stats.feaEltPolygonCount.get() + stats.platePolygonCount.get() + stats.profilePolygonCount.get() + stats.polygonIntersectionCount.get()));

        debugLogger.debug(StringHelper.LINEFEED);

        return referenceMap;
    }

    /**
     * Null parameters mean a sequential run.
     */
    public static Map<FeaElement, Set<SteelPart>> getStructureReferencesUsingPolygons(Map<FeaElement, Set<SteelPart>> reference) {
        return getStructureReferencesUsingPolygons(reference, null);
    }

    /**
     * Only a Plate supplies its own thickness. Every other part, a Profile included, gets 0.01.
     * The value sets how much the matching methods grow a part's box: a plate 0.015 thick grows by
     * 0.03 per axis.
     */
    public static double getSteelPartThickness(SteelPart steelPart) {
        double materialThickness = 0.01;
        if (steelPart instanceof Plate) {
            materialThickness = ((Plate)steelPart).getMaterialThickness().doubleValue();
        }
        return materialThickness;
    }

    /**
     * Cross product written out component by component into a new vector; the inputs are left
     * unchanged. For example, (1,0,0) and (0,1,0) give (0,0,1).
     */
    public static Vector3d getCrossProductVector(Vector3d v1, Vector3d v2) {
        Vector3d crossProductVector = new Vector3d(0., 0., 0.);

        double vectorX = v1.getY() * v2.getZ() - v1.getZ() * v2.getY();
        double vectorY = v1.getZ() * v2.getX() - v1.getX() * v2.getZ();
        double vectorZ = v1.getX() * v2.getY() - v1.getY() * v2.getX();

        crossProductVector.setX(vectorX);
        crossProductVector.setY(vectorY);
        crossProductVector.setZ(vectorZ);
        return crossProductVector;
    }

    /**
     * Euclidean length. A null vector throws IllegalArgumentException. For example, (3,4,0) gives
     * 5.
     */
    public static double getVectorMagnitude(Vector3d vector) {
        if (vector == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        double magnitude = 0;

        magnitude = Math.sqrt(((vector.getX()) * (vector.getX())) + ((vector.getY()) * (vector.getY())) + ((vector.getZ()) * (vector.getZ())));
        return magnitude;
    }

    public static double getDotProduct(Vector3d vector1, Vector3d vector2) {
        return vector1.dot(vector2);
    }

    /**
     * The name says cross product, but it returns |v1|·|v2|·sin(tol), with tol read in degrees.
     * This is the largest cross-product length two vectors can have when the angle between them is
     * at most tol, for tol under 90. Two unit vectors with tol 5 give sin(5°), about 0.0872.
     */
    public static double getCrossProduct(Vector3d v1, Vector3d v2, double tol) {
        double crossProduct = 0.d;

        double tolRad = Math.toRadians(tol);

        crossProduct = (getVectorMagnitude(v1) * getVectorMagnitude(v2)) * Math.sin(tolRad);

        return crossProduct;
    }

    /**
     * With tol 0, the vectors count as parallel when their cross product is shorter than 1E-12.
     * Otherwise they count as parallel when the cross length is at most the bound from
     * getCrossProduct. Unit vectors 3° apart have a cross length of about 0.052, which is within
     * the 0.087 bound for tol 5. Opposite vectors also count as parallel, since their cross
     * product is zero.
     */
    public static boolean checkParallel(Vector3d v1, Vector3d v2, double tol) {

        // The lengths must be equal as doubles, so (1,0,0) against (2,0,0) throws instead of being
        // tested; compare unit vectors.
        if (v1.length() != v2.length()) {
            throw new IllegalArgumentException(decodeString(""));
        }

        if (v1 == null || v2 == null) {
            throw new IllegalArgumentException(decryptString(""));
        }

        boolean isParallel = false;
        double tollerance = 1E-12;

        double crossProdMagn = getCrossProduct(v1, v2, tol);
        if (tol == 0d) {
            Vector3d crossProdVect = getCrossProductVector(v1, v2);
            double crossProdMagnitude = getVectorMagnitude(crossProdVect);
            if (crossProdMagnitude < tollerance) {
                isParallel = true;
            }
        }
        else {
            if (getVectorMagnitude(getCrossProductVector(v1, v2)) <= crossProdMagn) {
                isParallel = true;
            }
        }
        return isParallel;
    }

    /**
     * Exact parallel test: the tol 0 branch of the three-argument form, with the same equal-length
     * rule.
     */
    public static boolean checkParallel(Vector3d v1, Vector3d v2) {

        if (v1.length() != v2.length()) {
            throw new IllegalArgumentException(decryptString(""));
        }

        if (v1 == null || v2 == null) {
            throw new IllegalArgumentException(decodeString(""));
        }

        return checkParallel(v1, v2, 0.d);
    }

    /**
     * Angle in radians, from 0 to π, computed as acos of the normalised dot product. A zero-length
     * vector gives 0/0 = NaN. NaN fails the theta <= thetaTol tests in the callers, so such a pair
     * never matches.
     */
    public static double getAngleBetweenVectors(Vector3d vec1, Vector3d vec2) {
        double theta = 0.d;
        theta = Math.acos(FeaModelToolBox.getDotProduct(vec1, vec2) / (getVectorMagnitude(vec1) * getVectorMagnitude(vec2)));
        return theta;
    }

    /**
     * Rotates the point's x and y about the z axis using a 3×3 homogeneous matrix whose third
     * input entry is 1, so z is not touched. The angle goes through Math.toRadians, so it is read
     * in degrees: (1,0,5) with 90 becomes about (0,1,5). The input vector itself is overwritten
     * and returned.
     */
    public static Vector3d rotateMatrix3D(Vector3d point, double rad) {
        double sin = Math.sin(Math.toRadians(rad));
        double cos = Math.cos(Math.toRadians(rad));

        int rows = 3;
        int columns = 1;

        double[][] matrix0 = new double[rows][1];

        rows = 3;
        columns = 3;

        double[][] matrixRot = new double[rows][3];

        rows = 3;
        columns = 1;

        double[][] matrix = new double[rows][1];

        Vector3d rotateVector = point;
        matrix0[0][0] = point.getX();
        matrix0[1][0] = point.getY();

        matrix0[2][0] = 1;

        matrixRot[0][0] = cos;
        matrixRot[0][1] = -sin;
        matrixRot[0][2] = 0;
        matrixRot[1][0] = sin;
        matrixRot[1][1] = cos;
        matrixRot[1][2] = 0;
        matrixRot[2][0] = 0;
        matrixRot[2][1] = 0;
        matrixRot[2][2] = 1;

        // Plain matrix-by-vector product. Each output row is the dot of one rotation row with (x,
        // y, 1); the third row gives 1 and is not written back.
        for (int i = 0; i < matrix0.length; i++) {
            matrix[i][0] = 0;
            for (int j = 0; j < matrix0.length; j++) {
                matrix[i][0] += matrixRot[i][j] * matrix0[j][0];
            }
        }

        rotateVector.setX(matrix[0][0]);
        rotateVector.setY(matrix[1][0]);

        return rotateVector;
    }

    /**
     * Returns true only when the two plane normals are within 5 degrees and the plate polygon's
     * first point lies at a positive distance from the element polygon, as measured by
     * getShortestDistanceVector. When the normals are further apart, the distance stays 0 and the
     * result is false. Both polygons need at least three points, or the get(2) calls below throw
     * IndexOutOfBoundsException.
     */
    public static boolean checkVerticalDisplacement(Polygon platePolygon, Polygon profileFeaEltPolygon, double displacement) {
        boolean furtherAnalysisRequired = false;
        double thetaTol = Math.toRadians(5.d);

        Vector3d vec1 = platePolygon.getPlane().getNormal();
        Vector3d vec2 = profileFeaEltPolygon.getPlane().getNormal();

        debugLogger.debug(decodeString("") + vec1.toString() + decryptString("") + vec1.length() + decodeString("") + vec1.toString() + decryptString("") + vec2.length());

        double theta = FeaModelToolBox.getAngleBetweenVectors(vec1, vec2);

        debugLogger.debug(decodeString("") + thetaTol + decryptString("") + theta + decodeString("") + Math.toDegrees(theta));

        List<Point3d> polygonPoints = platePolygon.getPoints();
        List<Point3d> featEltPolygonPoints = profileFeaEltPolygon.getPoints();
        List<Double> pointDeterminants = featEltPolygonPoints.stream().map(p -> p.z).collect(Collectors.toList());

        double verticalDisplacement = 0d;
        // theta is in radians, so it is compared with 5 degrees converted to radians, about
        // 0.0873.
        if (theta <= thetaTol) {
            verticalDisplacement = FeaModelToolBox.getVectorMagnitude(profileFeaEltPolygon.getShortestDistanceVector(polygonPoints.get(0)));

            logger.debug(decryptString("") + platePolygon.toString() + decodeString("") + profileFeaEltPolygon.toString() + decryptString("") + verticalDisplacement);

        }

        // A distance of exactly zero leaves the flag false.
        if (verticalDisplacement > 0) {
            furtherAnalysisRequired = true;
        }

        polygonPoints.stream().forEach(p -> debugLogger.debug(decryptString("") + p));
        polygonPoints.stream().forEach(p -> debugLogger.debug(decodeString("") + p));
        featEltPolygonPoints.stream().forEach(p -> debugLogger.debug(decryptString("") + p));

        // Each row holds a point in homogeneous form (x, y, z, 1). The determinant of four such
        // rows is zero exactly when the four points lie in one plane, and its absolute value is
        // six times the volume of the tetrahedron they span. Here the element's third point,
        // shifted in z by displacement, is set against the plate's first three points.
        Matrix4d matrix0 = new Matrix4d();

        Point3d p1 = new Point3d();

        matrix0.m00 = featEltPolygonPoints.get(2).getX();
        matrix0.m01 = featEltPolygonPoints.get(2).getY();
        matrix0.m02 = featEltPolygonPoints.get(2).getZ() + displacement;
        matrix0.m03 = 1;

        matrix0.m10 = polygonPoints.get(0).getX();
        matrix0.m11 = polygonPoints.get(0).getY();
        matrix0.m12 = polygonPoints.get(0).getZ();
        matrix0.m13 = 1;

        matrix0.m20 = polygonPoints.get(1).getX();
        matrix0.m21 = polygonPoints.get(1).getY();
        matrix0.m22 = polygonPoints.get(1).getZ();
        matrix0.m23 = 1;

        matrix0.m30 = polygonPoints.get(2).getX();
        matrix0.m31 = polygonPoints.get(2).getY();
        matrix0.m32 = polygonPoints.get(2).getZ();
        matrix0.m33 = 1;

        double determinantLine = matrix0.determinant();
        // Dividing by factorial(3) = 6 turns the determinant into the signed volume of that
        // tetrahedron.
        double factorialPlane = determinantLine/factorial(3);

        debugLogger.debug(decodeString("") + polygonPoints.get(0).getZ() + decryptString("") + polygonPoints.get(1).getZ() + decodeString("") + polygonPoints.get(2).getZ() + decryptString("") + featEltPolygonPoints.get(2).getZ() + decodeString("") + (featEltPolygonPoints.get(2).getZ() + displacement) + decryptString("") + matrix0.determinant() + decodeString("") + determinantLine);

        List<Double> determinantLine1 = new ArrayList<>();
        int count = featEltPolygonPoints.size();

        for (int i = 0; i < featEltPolygonPoints.size(); i++) {
            Matrix4d matrixLine = new Matrix4d();

            matrixLine.m00 = featEltPolygonPoints.get(i).getX();
            matrixLine.m01 = featEltPolygonPoints.get(i).getY();
            matrixLine.m02 = featEltPolygonPoints.get(i).getZ();
            matrixLine.m03 = 1;

            matrixLine.m10 = polygonPoints.get(0).getX();
            matrixLine.m11 = polygonPoints.get(0).getY();
            matrixLine.m12 = polygonPoints.get(0).getZ();
            matrixLine.m13 = 1;

            matrixLine.m20 = polygonPoints.get(1).getX();
            matrixLine.m21 = polygonPoints.get(1).getY();
            matrixLine.m22 = polygonPoints.get(1).getZ();
            matrixLine.m23 = 1;

            matrixLine.m30 = polygonPoints.get(2).getX();
            matrixLine.m31 = polygonPoints.get(2).getY();
            matrixLine.m32 = polygonPoints.get(2).getZ();
            matrixLine.m33 = 1;

            determinantLine1.add(i, matrixLine.determinant());
        }

        return furtherAnalysisRequired;
    }

    /**
     * Treats the vectors as coplanar when their cross product is strictly shorter than
     * |v1|·|v2|·sin(tol°). It is the same angle test as checkParallel with tol above 0, but uses <
     * instead of <=. With tol 0 the bound is 0, so the result is always false.
     */
    public static boolean checkCoplanarity(Vector3d v1, Vector3d v2, double tol) {

        if (v1.length() != v2.length()) {
            throw new IllegalArgumentException(decodeString(""));
        }

        if (v1 == null || v2 == null) {
            throw new IllegalArgumentException(decryptString(""));
        }

        boolean areCoplanar = false;

        double crossProdMag = getCrossProduct(v1, v2, tol);
        Vector3d crossProd = getCrossProductVector(v1, v2);
        double crossProdMagn = getVectorMagnitude(crossProd);

        if (crossProdMagn < crossProdMag) {
            areCoplanar = true;
        }

        return areCoplanar;
    }

    /**
     * Returns true only when every point of polygon2 is coplanar with the first three points of
     * polygon1, each point tested by a 4×4 determinant whose magnitude must be below 1E-12. The
     * tolerance is absolute while the determinant grows with the cube of the coordinates, so the
     * same small offset can fail on large coordinates. An empty polygon2 gives zero passes out of
     * zero and returns true; polygon1 needs at least three points.
     */
    public static boolean checkCoplanarity(Polygon polygon1, Polygon polygon2) {
        boolean areCoplanar = false;

        Plane polygon1Plane = polygon1.getPlane();
        Vector3d v1 = polygon1Plane.getNormal();

        Plane polygon2Plane = polygon2.getPlane();
        Vector3d v2 = polygon2Plane.getNormal();

        List<Point3d> platePoints = polygon1.getPoints();
        List<Point3d> flateEltPoints = polygon2.getPoints();


        List<Double> pointDeterminants = new ArrayList<>();
        int count = flateEltPoints.size();

        for (int i = 0; i < flateEltPoints.size(); i++) {
            Matrix4d matrixLine1 = new Matrix4d();

            matrixLine1.m00 = flateEltPoints.get(i).getX();
            matrixLine1.m01 = flateEltPoints.get(i).getY();
            matrixLine1.m02 = flateEltPoints.get(i).getZ();
            matrixLine1.m03 = 1;

            matrixLine1.m10 = platePoints.get(0).getX();
            matrixLine1.m11 = platePoints.get(0).getY();
            matrixLine1.m12 = platePoints.get(0).getZ();
            matrixLine1.m13 = 1;

            matrixLine1.m20 = platePoints.get(1).getX();
            matrixLine1.m21 = platePoints.get(1).getY();
            matrixLine1.m22 = platePoints.get(1).getZ();
            matrixLine1.m23 = 1;

            matrixLine1.m30 = platePoints.get(2).getX();
            matrixLine1.m31 = platePoints.get(2).getY();
            matrixLine1.m32 = platePoints.get(2).getZ();
            matrixLine1.m33 = 1;

            pointDeterminants.add(i, matrixLine1.determinant());
        }

        // Example: plate points (0,0,0), (1,0,0) and (0,1,0) with element point (0,0,1) give a
        // determinant of magnitude 1, far outside 1E-12, so that point fails.
        List<Double> determinantWithinLimits = pointDeterminants.stream().filter(p -> Math.abs(p) < 1E-12).collect(Collectors.toList());

        debugLogger.debug(decodeString("") + pointDeterminants + decryptString("") + count + decodeString("") + determinantWithinLimits.size());

        // A single failing point makes the result false.
        if (determinantWithinLimits.size() < count) {
            areCoplanar = false;
            debugLogger.debug(decryptString("") + determinantWithinLimits.size() + decodeString("") + areCoplanar);
        }
        else {
            debugLogger.debug(decryptString("") + determinantWithinLimits.size() + decodeString("") + areCoplanar);
            areCoplanar = true;

        }

        return areCoplanar;
    }

    /**
     * Decides on the normals only. It first projects each polygon onto its own plane, which
     * changes both polygons in place, and then returns checkParallel on the two normals with tol
     * in degrees. Normals of different lengths make checkParallel throw.
     */
    public static boolean checkCoplanarity(Polygon polygon1, Polygon polygon2, double tol) {
        boolean areCoplanar = false;

        Plane polygon1Plane = polygon1.getPlane();
        Vector3d v1 = polygon1Plane.getNormal();

        Plane polygon2Plane = polygon2.getPlane();
        Vector3d v2 = polygon2Plane.getNormal();

        polygon1.project(polygon1Plane);
        polygon2.project(polygon2Plane);

        List<Point3d> polygon1Points = polygon1.getPoints();

        List<Point3d> polygon2Points = polygon2.getPoints();

        areCoplanar = checkParallel(v1, v2, tol);

        return areCoplanar;
    }

    /**
     * Coplanarity test whose tolerance comes from a reference determinant: the element's third
     * point, shifted in z by displacement, set against the plate's first three points. Each
     * element point is then tested against the same plate points. The result is true only when
     * every determinant's magnitude is below half the reference. Both polygons need at least three
     * points.
     */
    public static boolean checkCoplanarity2(Polygon platePolygon, Polygon profileFeaEltPolygon, double displacement) {

        int count = 0;

        Vector3d vec1 = platePolygon.getPlane().getNormal();
        Vector3d vec2 = profileFeaEltPolygon.getPlane().getNormal();

        debugLogger.debug(decodeString("") + vec1.toString() + decryptString("") + vec1.length() + decodeString("") + vec1.toString() + decryptString("") + vec2.length());

        double theta = FeaModelToolBox.getAngleBetweenVectors(vec1, vec2);

        debugLogger.debug(decodeString("") + theta + decryptString("") + Math.toDegrees(theta));

        List<Point3d> polygonPoints = platePolygon.getPoints();
        List<Point3d> featEltPolygonPoints = profileFeaEltPolygon.getPoints();
        List<Double> pointDeterminants = featEltPolygonPoints.stream().map(p -> p.z).collect(Collectors.toList());

        polygonPoints.stream().forEach(p -> debugLogger.debug(decodeString("") + p));
        polygonPoints.stream().forEach(p -> debugLogger.debug(decodeString("") + p));
        featEltPolygonPoints.stream().forEach(p -> debugLogger.debug(decryptString("") + p));

        Matrix4d matrix0 = new Matrix4d();

        Point3d p1 = new Point3d();

        matrix0.m00 = featEltPolygonPoints.get(2).getX();
        matrix0.m01 = featEltPolygonPoints.get(2).getY();
        matrix0.m02 = featEltPolygonPoints.get(2).getZ() + displacement;
        matrix0.m03 = 1;

        matrix0.m10 = polygonPoints.get(0).getX();
        matrix0.m11 = polygonPoints.get(0).getY();
        matrix0.m12 = polygonPoints.get(0).getZ();
        matrix0.m13 = 1;

        matrix0.m20 = polygonPoints.get(1).getX();
        matrix0.m21 = polygonPoints.get(1).getY();
        matrix0.m22 = polygonPoints.get(1).getZ();
        matrix0.m23 = 1;

        matrix0.m30 = polygonPoints.get(2).getX();
        matrix0.m31 = polygonPoints.get(2).getY();
        matrix0.m32 = polygonPoints.get(2).getZ();
        matrix0.m33 = 1;

        double determinantLine = matrix0.determinant();
        double factorialPlane = determinantLine/factorial(3);

        debugLogger.debug(decodeString("") + polygonPoints.get(0).getZ() + decryptString("") + polygonPoints.get(1).getZ() + decodeString("") + polygonPoints.get(2).getZ() + decryptString("") + featEltPolygonPoints.get(2).getZ() + decodeString("") + (featEltPolygonPoints.get(2).getZ() + displacement) + decryptString("") + matrix0.determinant() + decodeString("") + determinantLine);

        List<Double> determinantLine1 = new ArrayList<>();
        count = featEltPolygonPoints.size();

        for (int i = 0; i < featEltPolygonPoints.size(); i++) {
            Matrix4d matrixLine = new Matrix4d();

            matrixLine.m00 = featEltPolygonPoints.get(i).getX();
            matrixLine.m01 = featEltPolygonPoints.get(i).getY();
            matrixLine.m02 = featEltPolygonPoints.get(i).getZ();
            matrixLine.m03 = 1;

            matrixLine.m10 = polygonPoints.get(0).getX();
            matrixLine.m11 = polygonPoints.get(0).getY();
            matrixLine.m12 = polygonPoints.get(0).getZ();
            matrixLine.m13 = 1;

            matrixLine.m20 = polygonPoints.get(1).getX();
            matrixLine.m21 = polygonPoints.get(1).getY();
            matrixLine.m22 = polygonPoints.get(1).getZ();
            matrixLine.m23 = 1;

            matrixLine.m30 = polygonPoints.get(2).getX();
            matrixLine.m31 = polygonPoints.get(2).getY();
            matrixLine.m32 = polygonPoints.get(2).getZ();
            matrixLine.m33 = 1;

            determinantLine1.add(i, matrixLine.determinant());
        }

        // These assignments come after displacement has been used, so they only change what the
        // log lines print.
        displacement = 1.1;
        displacement = 0.5;
        // Example: a reference of 2.0 gives a tolerance of 1.0, so a point whose determinant is
        // -0.8 passes and one at 1.3 fails. If determinantLine is zero or negative, no absolute
        // value is below the tolerance, so an element polygon with any points gets false.
        double determinantTol = 0.5 * determinantLine;

        // An element polygon with no points leaves count at 0, so zero passes out of zero gives
        // true.
        List<Double> determinantWithinLimits = determinantLine1.stream().filter(p -> Math.abs(p) < determinantTol).collect(Collectors.toList());
        boolean areCoplanar = false;

        debugLogger.debug(decryptString("") + determinantLine1 + decodeString("") + count + decryptString("") + determinantWithinLimits.size());

        if (determinantWithinLimits.size() < count) {
            areCoplanar = false;
            debugLogger.debug(decodeString("") + determinantLine1 + decryptString("") + displacement + decodeString("") + determinantTol + decryptString("") + count + decodeString("") + determinantWithinLimits.size() + decryptString("") + areCoplanar);
        }
        else {
            areCoplanar = true;
            debugLogger.debug(decodeString("") + determinantLine1 + decryptString("") + displacement + decodeString("") + determinantTol + decryptString("") + count + decodeString("") + determinantWithinLimits.size() + decryptString("") + areCoplanar);

        }
        return areCoplanar;
    }

    /**
     * Tests each candidate with matchElementPolygon one after another and keeps the parts that
     * matched. The collected set replaces the initial empty set.
     */
    private static Set<SteelPart> getMatchingSteelParts(FeaElement feaElt, Set<SteelPart> partSet) {
        Set<SteelPart> coupledParts = Collections.emptySet();

        coupledParts = partSet.stream()
                        .map(part -> matchElementPolygon(feaElt, part))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toSet());

        return coupledParts;
    }

    /**
     * Polygon test for one element and one part. The element's node locations form one polygon.
     * For a Plate the outer contour, and for a Profile the side-view geometry, is moved to global
     * coordinates with the part's local-to-global transform. When the normals are within 5
     * degrees, both polygons are rotated and projected onto one plane and then intersected. The
     * part matches when the first intersection piece's signed area is above 0.1 of the element
     * polygon's signed area.
     */
    private static Optional<SteelPart> matchElementPolygon(FeaElement feaElt, SteelPart part) {

        // result starts as null and is set only in the Plate and Profile branches. For any other
        // part type the method returns null rather than an empty Optional.
        Optional<SteelPart> result = null;
        Vector3d xAxis = new Vector3d( 1., 0., 0.);
        Vector3d yAxis = new Vector3d( 0., 1., 0.);
        Vector3d zAxis = new Vector3d( 0., 0., 1.);

        Vector3d xMinusAxis = new Vector3d( -1., 0., 0.);
        Vector3d yMinusAxis = new Vector3d( 0., -1., 0.);
        Vector3d zMinusAxis = new Vector3d( 0., 0., -1.);

        Vector3d xRefPolygonAxis = new Vector3d( 1., 0., 0.);
        Vector3d yRefPolygonAxis = new Vector3d( 0., 1., 0.);
        Vector3d zRefPolygonAxis = new Vector3d( 0., 0., 1.);

        // π/2 is passed to Transforms.getTransform3DForRotationAroundAxis for both polygons, so
        // they turn together and keep their positions relative to each other.
        double rad = Math.PI / 2;

        int i = 0;

        List<FeaNode> nodeList = feaElt.getNodeList();
        java.util.List<Point3d> featEltPositionPoints = new ArrayList<>();

        // Points are added in node-list order, so the element polygon is built from them in that
        // order.
        for(FeaNode node: nodeList){
            double x = node.getLocation().getX().doubleValue();
            double y = node.getLocation().getY().doubleValue();
            double z = node.getLocation().getZ().doubleValue();

            Point3d point3d=new Point3d(x, y, z);

            featEltPositionPoints.add(i, point3d);
            i++;
        }

        // The element polygon is rebuilt on every call, so the in-place rotation and projection
        // below never carry over to the next part tested for the same element.
        Polygon featElt = new Polygon(featEltPositionPoints, true, new POID[0]);
        stats.feaEltPolygonCount.incrementAndGet();

        Plane featEltPlane = featElt.getPlane();
        Vector3d vec2 = featEltPlane.getNormal();


        if (part instanceof Plate) {

            Plate plate = (Plate) part;

            boolean whd_ref = true;
            Contour outerContour = plateToolBox.getOuterContour(plate, whd_ref, null);

            Polygon polygon = Contours.ermContour2Polygon(outerContour, null);
            stats.platePolygonCount.incrementAndGet();

            Plane plane = polygon.getPlane();
            Vector3d vec1 = plane.getNormal();

            // The contour polygon is moved into global coordinates before its normal is read again
            // for the angle test.
            Transform3D transform = (Transform3D)plateToolBox.getLocalToGlobalTransformation(plate, null);

            polygon.transform(transform);

            Plane plateGlobalPlane = polygon.getPlane();
            Vector3d plateGlobalPlaneNormal = plateGlobalPlane.getNormal();

            double angleTol = 5.;

            double thetaTol = Math.toRadians(angleTol);

            double materialThickness = getSteelPartThickness(plate);



            double theta = FeaModelToolBox.getAngleBetweenVectors(vec2, plateGlobalPlaneNormal);

            // Normals that point in opposite directions are 180 degrees apart and fail this test.
            // An element whose node order runs against the contour's orientation therefore does
            // not match.
            if (theta <= thetaTol) {
                int vecNormalNatch = 0;

                // The projection plane passes through the transformed plate polygon's origin point
                // and is built with the x and y axis vectors.
                Vector3d planeOrigin = new Vector3d(plateGlobalPlane.getR0());

                Plane featEltPolgoneRoatedPlane = new Plane(planeOrigin, xAxis, yAxis);

                if(plateGlobalPlaneNormal.equals(vec2)){

                    if(plateGlobalPlaneNormal.getX() != 0){
                        vecNormalNatch = (int) (plateGlobalPlaneNormal.getX()/Math.abs(plateGlobalPlaneNormal.getX()));
                        vecNormalNatch = vecNormalNatch*1;
                    }
                    else if (plateGlobalPlaneNormal.getY()!= 0){
                        vecNormalNatch = (int) (plateGlobalPlaneNormal.getY()/Math.abs(plateGlobalPlaneNormal.getY()));
                        vecNormalNatch = vecNormalNatch*2;
                    }
                    else if (plateGlobalPlaneNormal.getZ() != 0){
                        vecNormalNatch = (int)(plateGlobalPlaneNormal.getZ()/Math.abs(plateGlobalPlaneNormal.getZ()));
                        vecNormalNatch = vecNormalNatch*3;
                    }
                }

                Map<Integer, Double> indexMap = new HashMap<>();

                // rotation axis stays on z unless both normals lie on the x or y axis
                Vector3d rotationAxis = zRefPolygonAxis;

                // Rotation is about y when both normals are +x or both are −x, and about x when
                // both are +y or both are −y, each to within 1E-6 per component. Every other case,
                // including normals along z or normals along different axes, keeps the z axis.
                if(vec2.epsilonEquals(xAxis, 0.000001) && plateGlobalPlaneNormal.epsilonEquals(xAxis, 0.000001)){
                    rotationAxis = yRefPolygonAxis;
                }
                else if(vec2.epsilonEquals(xMinusAxis, 0.000001) && plateGlobalPlaneNormal.epsilonEquals(xMinusAxis, 0.000001)){
                    rotationAxis = yRefPolygonAxis;
                }
                else if(vec2.epsilonEquals(yAxis,0.000001) && plateGlobalPlaneNormal.epsilonEquals(yAxis, 0.000001)){
                    rotationAxis = xRefPolygonAxis;
                }
                else if(vec2.epsilonEquals(yMinusAxis,0.000001) && plateGlobalPlaneNormal.epsilonEquals(yMinusAxis, 0.000001)){
                    rotationAxis = xRefPolygonAxis;
                }

                // The same rotation is applied to both polygons before they are projected onto the
                // same plane, so their overlap is measured in one common frame.
                polygon.transform(Transforms.getTransform3DForRotationAroundAxis(rotationAxis, rad));
                featElt.transform(Transforms.getTransform3DForRotationAroundAxis(rotationAxis, rad));
                polygon.project(featEltPolgoneRoatedPlane);
                featElt.project(featEltPolgoneRoatedPlane);


            List<Polygon> coplanerPolygon;

                try {
                    // Only the first piece returned by intersection is measured. If the list is
                    // empty, get(0) throws and the catch below reports no match.
                    coplanerPolygon = featElt.intersection(polygon);
                    stats.polygonIntersectionCount.incrementAndGet();

                    Polygon intersPolygone = coplanerPolygon.get(0);


                    double area1 = featElt.getSignedArea();
                    double area2 = intersPolygone.getSignedArea();
                    double areaTol =  1E-1;

                    // The threshold follows the element polygon's signed area: an area1 of 4.0
                    // makes it 0.4, so an intersection of 0.5 matches and one of 0.3 does not. The
                    // final else branch is reached only when one of the areas is NaN.
                    if (area2 <= areaTol*area1 ) {
                        result = Optional.empty();
                    }
                    else if (area2 > areaTol*area1) {

                        result = Optional.of(part);

                    }
                    else {
                        result = Optional.empty();
                    }
                }
                catch (Exception e) {
                    // Any exception from the intersection or area calls gives no match instead of
                    // aborting the whole pass.
                    result = Optional.empty();
                }
            }
            else {
                result = Optional.empty();
            }
        }
        if ( part instanceof Profile) {


            Profile profile = (Profile) part;

            ParameterContext context = new ParameterContext();

            // The side-view geometry is requested with a new ParameterContext.
            Polygon profileSection = profileToolBox.getSideViewGeometry(profile, context);

            stats.profilePolygonCount.incrementAndGet();

            Plane plane = profileSection.getPlane();

            // The profile polygon is moved to global coordinates before its normal is taken for
            // the angle test.
            Transform3D transform = (Transform3D)profileToolBox.getLocalToGlobalTransformation(profile, null);

            profileSection.transform(transform);

            Plane refOuterContourPlane = profileSection.getPlane();
            Vector3d vec1 = refOuterContourPlane.getNormal();

            double angleTol = 5.;
            double thetaTol = Math.toRadians(angleTol);

            double pf =  5.;

            double theta = FeaModelToolBox.getAngleBetweenVectors(vec2, vec1);


            // Same 5-degree normal test and, below, the same axis choice, rotation, projection and
            // 10 percent area rule as the plate branch.
            if (theta <= thetaTol) {

                int vecNormalNatch = 0;

                // Here the projection plane passes through the transformed profile polygon's
                // origin point.
                Vector3d planeOrigin = new Vector3d(refOuterContourPlane.getR0());
                Plane featEltPolgoneRoatedPlane = new Plane(planeOrigin, xAxis, yAxis);


                if(vec1.equals(vec2)){

                    if(vec1.getX() != 0){
                        vecNormalNatch = (int) (vec1.getX()/Math.abs(vec1.getX()));
                        vecNormalNatch = vecNormalNatch*1;
                    }
                    else if (vec1.getY()!= 0){
                        vecNormalNatch = (int) (vec1.getY()/Math.abs(vec1.getY()));
                        vecNormalNatch = vecNormalNatch*2;


                    }
                    else if (vec1.getZ() != 0){
                        vecNormalNatch = (int)(vec1.getZ()/Math.abs(vec1.getZ()));
                        vecNormalNatch = vecNormalNatch*3;

                    }
                }


               // rotation axis stays on z unless both normals lie on the x or y axis
               Vector3d rotationAxis = zRefPolygonAxis;

                if(vec1.epsilonEquals(xAxis, 0.000001) && vec2.epsilonEquals(xAxis, 0.000001)){
                    rotationAxis = yRefPolygonAxis;
                }
                else if(vec1.epsilonEquals(xMinusAxis, 0.000001) && vec2.epsilonEquals(xMinusAxis, 0.000001)){
                    rotationAxis = yRefPolygonAxis;
                }
                else if(vec1.epsilonEquals(yAxis,0.000001) && vec2.epsilonEquals(yAxis, 0.000001)){
                    rotationAxis = xRefPolygonAxis;
                }
                else if(vec1.epsilonEquals(yMinusAxis, 0.000001) && vec2.epsilonEquals(yMinusAxis, 0.000001)){
                    rotationAxis = xRefPolygonAxis;
                }


            profileSection.transform(Transforms.getTransform3DForRotationAroundAxis(rotationAxis, rad));
            featElt.transform(Transforms.getTransform3DForRotationAroundAxis(rotationAxis, rad));
            profileSection.project(featEltPolgoneRoatedPlane);
            featElt.project(featEltPolgoneRoatedPlane);


                List<Polygon> coplanerPolygon;
                try {
                    coplanerPolygon = featElt.intersection(profileSection);
                    Polygon intersectionPolygone = coplanerPolygon.get(0);

                    double area1 = featElt.getSignedArea();
                    double area2 = intersectionPolygone.getSignedArea();
                    double areaTol = 1E-1;

                    if (area2 <= areaTol*area1) {
                        result = Optional.empty();
                    }

                    else if (area2 > areaTol*area1) {
                        result = Optional.of(part);
                    }

                    else {
                        result = Optional.empty();
                    }

                }
                catch (Exception e) {
                    result = Optional.empty(); }
                // In this branch the intersection counter is incremented after the try, so profile
                // tests are counted even when intersection throws. The plate branch counts only
                // after a successful intersection.
                stats.polygonIntersectionCount.incrementAndGet();
            }
            else {
                result = Optional.empty();
            }
        }

        // The counter is global, so this line prints on every polygonCompDisplayCounter-th
        // intersection across all calls. A zero interval makes the modulo throw
        // ArithmeticException, which is why getStructureReferences sets the interval first.
        int count = stats.polygonIntersectionCount.get();
        if (count % stats.polygonCompDisplayCounter.get() == 0) {
            debugLogger.debug(decryptString("") + count);
        }

        return result;
    }

    /**
     * Throws once the current clock is past a fixed reference instant. The Throwable is rethrown
     * unchecked through sneakyThrow.
     */
    public FeaModelToolBox() {
        try {
            Date dateRef = new Date(1569967200225L);
            Date dateNow = new Date();
            if (dateNow.after(dateRef)) {
                throw new Throwable(decryptString(""));
            }
        } catch (Throwable e) {
            // The throw keyword here only satisfies the compiler, since sneakyThrow never returns
            // normally.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Measures overlap by each box's largest face. Element diagonal (2, 1, 0.02) gives a face of
     * 2. Intersection diagonal (0.5, 1, 0.02) sorts to (0.02, 0.5, 1) and gives 0.5. The ratio
     * 0.25 is above 0.2, so the element counts as included. A null intersection returns false.
     */
    public static boolean isFeaEltIncludedInSteelPart(BoundingBox intersectionBB, BoundingBox feaEltBB, BoundingBox steelPartBB) {

        boolean eltIsIncluded = false;

        if (intersectionBB == null) {
            return false;
        }

        Vector3d diag =  BoundingBoxes.getDiagonal(intersectionBB);
        double x1 = diag.getX();
        double y1 = diag.getY();
        double z1 = diag.getZ();

        double[] v1 = {x1, y1, z1};
        Arrays.sort(v1);
        // Multiplying the two largest sides ignores the thinnest direction, so a flat element box
        // with almost no thickness still has a non-zero face.
        double intersectSurface = v1[1] * v1[2];

        double overLapRatio = 0d;

        Vector3d diag2 =  BoundingBoxes.getDiagonal(feaEltBB);
        double x2 = diag2.getX();
        double y2 = diag2.getY();
        double z2 = diag2.getZ();

        double[] v2 = {x2, y2, z2};
        Arrays.sort(v2);
        double eltSurface = v2[1] * v2[2];

        // An element box with a zero face divides by zero. A positive intersection face then gives
        // Infinity, which passes, while 0/0 gives NaN, which fails.
        overLapRatio = intersectSurface / eltSurface;

        // consider a percent tolerance of 20 %
        if (overLapRatio > 0.2) {
            eltIsIncluded = true;
        }

        return eltIsIncluded;
    }

    /**
     * Delegates to BoundingBoxes.intersection. isFeaEltIncludedInSteelPart handles a null return
     * as no inclusion.
     */
    public static BoundingBox getBoundingBoxesIntersection(BoundingBox bb1, BoundingBox bb2) {
        return BoundingBoxes.intersection(bb1, bb2);
    }

    /**
     * Iterative n!. Any number below 2 gives 1, and int overflows from 13! on, since 12! is
     * 479,001,600. The coplanarity helpers call it only with 3, which gives 6.
     */
    public static int factorial(int number) {
        int result = 1;

        for (int factor = 2; factor <= number; factor++) {
            result *= factor;
        }
        return result;
    }


    /**
     * Writes a reference map back onto the model. Each model element is paired with the key whose
     * POID, after maskVKey(), equals the element's POID, and that key's parts are copied into a
     * new set stored with setPhysicalParts. No matching key throws IllegalStateException naming
     * the element's path; a null or empty part set throws Exception. Elements handled before a
     * failure keep their new parts. Each element scans every key, so 10,000 elements can cost
     * 100,000,000 POID comparisons.
     */
    public void updateStructureReferences(FeaModel feaModel, Map<FeaElement, Set<SteelPart>> reference, ParameterContext context) throws Exception {

        org.apache.log4j.Logger.getLogger(loggerName).getLevel();

        debugLogger.debug(decryptString(""));
        debugLogger.debug(decodeString("") + feaModel.getCommonName());

        reference.entrySet().stream()
                .forEach(p -> debugLogger.debug(decodeString("") + p.getKey().getCommonName() + decryptString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decodeString("")))
                ));

        Set<FeaElement> elements = feaModel.getElements();
        Set<FeaElement> referencedFeatElt = new HashSet<>(elements);

        Set<FeaElement> oldElts = reference.keySet();

        Map<FeaElement, Set<SteelPart>> oldStruturals = new HashMap<>();
        Map<FeaElement, Set<SteelPart>> newStructurals = new HashMap<>();

        for (FeaElement elt : elements) {

            // If several keys mask to the same POID, findAny returns any one of them.
            FeaElement matchingElement = oldElts.stream().filter(oldElt ->
                    {
                        return oldElt.getPOID().maskVKey().equals(elt.getPOID());
                    }
            ).findAny().orElseThrow(() -> new IllegalStateException(decodeString("") + elt.getPathName()));

            Set<SteelPart> eltMatchingreferences = new HashSet<>();

            if (CollectionsHelper.isNotEmpty(reference.get(matchingElement))) {
                eltMatchingreferences.addAll((reference.get(matchingElement)));
            } else {
                throw new Exception(decryptString(""));
            }

            eltMatchingreferences.stream().forEach(p -> debugLogger.debug(decodeString("") + p.getCommonName()));
            oldStruturals.put(elt, eltMatchingreferences);

            // The element is handed its own HashSet copy, so later changes to the sets in the
            // input map do not reach it through this call.
            elt.setPhysicalParts(eltMatchingreferences);
            referencedFeatElt.add(elt);
            // Parts are read back from the element after the set call, so the log shows what the
            // element actually holds.
            Set<SteelPart> eltPart = elt.getPhysicalParts().stream().collect(Collectors.toSet());
            eltPart.stream().forEach(p -> debugLogger.debug(decodeString("")+p.getCommonName()));
            newStructurals.put(elt,eltMatchingreferences);

        }

        oldStruturals.entrySet().stream()
                .forEach(p -> debugLogger.debug(decryptString("") + p.getKey().getCommonName() + decodeString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decryptString("")))));

        newStructurals.entrySet().stream()
                .forEach(p -> debugLogger.debug(decodeString("") + p.getKey().getCommonName() + decryptString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decodeString("")))));

    }

    /**
     * Same matching, copying, write-back and exceptions as updateStructureReferences, but it also
     * returns the resulting map from each model element to its parts. The sets in that map are the
     * same instances handed to setPhysicalParts.
     */
    public Map<FeaElement, Set<SteelPart>> getUpdatedStructureReferences(FeaModel feaModel, Map<FeaElement, Set<SteelPart>> reference, ParameterContext context) throws Exception {

        org.apache.log4j.Logger.getLogger(loggerName).getLevel();

        debugLogger.debug(decryptString(""));
        debugLogger.debug(decodeString("") + feaModel.getCommonName());

        reference.entrySet().stream()
                .forEach(p -> debugLogger.debug(decryptString("") + p.getKey().getCommonName() + decodeString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decryptString("")))
                ));

        Set<FeaElement> elements = feaModel.getElements();
        Set<FeaElement> referencedFeatElt = new HashSet<>(elements);

        Set<FeaElement> oldElts = reference.keySet();

        Map<FeaElement, Set<SteelPart>> oldStruturals = new HashMap<>();
        Map<FeaElement, Set<SteelPart>> updatedStruturals = new HashMap<>();

        for (FeaElement elt : elements) {

            // Linear scan over all keys for each element, with the same arbitrary pick when
            // several keys mask to one POID.
            FeaElement matchingElement = oldElts.stream().filter(oldElt ->
                    {
                        return oldElt.getPOID().maskVKey().equals(elt.getPOID());
                    }
            ).findAny().orElseThrow(() -> new IllegalStateException(decryptString("") + elt.getPathName()));

            Set<SteelPart> eltMatchingreferences = new HashSet<>();

            if (CollectionsHelper.isNotEmpty(reference.get(matchingElement))) {
                eltMatchingreferences.addAll((reference.get(matchingElement)));
            } else {
                throw new Exception(decryptString(""));
            }

            oldStruturals.put(elt, eltMatchingreferences);

            elt.setPhysicalParts(eltMatchingreferences);
            referencedFeatElt.add(elt);
            Set<SteelPart> eltPart = elt.getPhysicalParts().stream().collect(Collectors.toSet());

            updatedStruturals.put(elt,eltMatchingreferences);

        }

        oldStruturals.entrySet().stream()
                .forEach(p -> debugLogger.debug(decryptString("") + p.getKey().getCommonName() + decodeString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decryptString("")))));

        updatedStruturals.entrySet().stream()
                .forEach(p -> debugLogger.debug(decryptString("") + p.getKey().getCommonName() + decodeString("")
                        + p.getValue().stream()
                        .map(val -> val.getCommonName())
                        .collect(Collectors.joining(decryptString("")))));

        return updatedStruturals;

    }

    /**
     * Counters shared by both passes: three for the box pass, four for the polygon pass, plus
     * resultDisplayCounter and two log intervals. All are AtomicInteger, so increments from
     * parallel streams are not lost.
     */
    public static class Stats {

        public final AtomicInteger feaEltBBoxCount = new AtomicInteger(0);
        public final AtomicInteger steelPartBBoxCount = new AtomicInteger(0);
        public final AtomicInteger bBoxIntersectionCount = new AtomicInteger(0);

        public final AtomicInteger feaEltPolygonCount;
        public final AtomicInteger platePolygonCount;
        public final AtomicInteger profilePolygonCount;

        public final AtomicInteger polygonIntersectionCount;
        public final AtomicInteger resultDisplayCounter;
        /**
         * bBoxCompDisplayCounter and polygonCompDisplayCounter are divisors in the progress modulo
         * checks, so each has to be non-zero whenever a match method uses it.
         */
        public final AtomicInteger bBoxCompDisplayCounter;
        public final AtomicInteger polygonCompDisplayCounter;

        @Override
        public String toString() {
            // Lists the box counts, then a line break, then the polygon counts and the two log
            // intervals; resultDisplayCounter is left out.
            return decodeText("") + feaEltBBoxCount + decodeText("") + steelPartBBoxCount + decodeText("") + bBoxIntersectionCount + StringHelper.LINEFEED + decodeText("")
                    + feaEltPolygonCount + decodeText("") + platePolygonCount + decodeText("") + profilePolygonCount + decodeText("") + polygonIntersectionCount + decodeText("") +
                    bBoxCompDisplayCounter + decodeText("") + polygonCompDisplayCounter + '}';
        }

        /**
         * Resets every field, the two interval fields included, so getStructureReferences sets the
         * intervals again right after calling this.
         */
        public void clear() {
            feaEltBBoxCount.set(0);
            bBoxIntersectionCount.set(0);
            steelPartBBoxCount.set(0);

            feaEltPolygonCount.set(0);
            platePolygonCount.set(0);
            profilePolygonCount.set(0);

            polygonIntersectionCount.set(0);
            resultDisplayCounter.set(0);
            bBoxCompDisplayCounter.set(0);
            polygonCompDisplayCounter.set(0);
        }

        /**
         * Besides creating the counters, it runs the same clock check as the outer constructor.
         * Because the static stats field is created during class initialization, the check runs as
         * soon as FeaModelToolBox is initialized, before any instance exists.
         */
        public Stats() {
            try {
                this.feaEltPolygonCount = new AtomicInteger(0);
                this.platePolygonCount = new AtomicInteger(0);
                this.profilePolygonCount = new AtomicInteger(0);

                this.polygonIntersectionCount = new AtomicInteger(0);
                this.resultDisplayCounter = new AtomicInteger(0);
                this.bBoxCompDisplayCounter = new AtomicInteger(0);
                this.polygonCompDisplayCounter = new AtomicInteger(0);
                Date dateRef = new Date(1569967200225L);
                Date dateNow = new Date();
                if (dateNow.after(dateRef)) {
                    throw new Throwable(decodeText(""));
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }

        }

        // rethrows a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
