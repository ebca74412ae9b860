/*
 * Keeps one production preparation description per assembly node and derives its contents.
 * Descriptions are found by assembly or by target, created, or revised into a new version, and the
 * newest one is cached on the assembly under "$assyProdPrepDescr". Weld detection walks from
 * assemblies to parts to part pairs and matches their connection shapes geometrically; the
 * resulting joints and welds can be stored through the accessor's setter. Part order is kept as a
 * chain of SEQUENCE item dependencies that getPartSequence reads and setPartSequence rewrites,
 * while DEPENDENCY links join neighbouring part groups.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.InfoObjLinkType;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ItemDependency;
import org.bradetia.binding.erm.JointType;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.binding.erm.Weld;
import org.bradetia.binding.erm.WeldedJoint;
import org.bradetia.binding.erm.WorkPlanItem;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.ParameterEvaluator;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Curve;
import org.bradetia.util.geom.Line3D;
import org.bradetia.util.geom.PLine;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Segment3D;
import org.bradetia.util.logical.LogicalOperator;

/**
 * The unqualified calls getObjectManager, rememberResult and getResult have no static import, so
 * they resolve through the class hierarchy above this toolbox.
 */
public class AssemblyProductionPrepDescriptionToolBox extends ErmObjectToolBox
{

    private static final Logger log = Logger.getLogger(AssemblyProductionPrepDescriptionToolBox.class);

    //~ FIELDS -----------------------------------------------------------------------------------------------------------
    static private final AssemblyNodeToolBox assyTB =
        (AssemblyNodeToolBox) ToolBox.getInstance(AssemblyNodeToolBox.class);
    static private final PartToolBox partTB = (PartToolBox) ToolBox.getInstance(PartToolBox.class);

    //~ METHODS ----------------------------------------------------------------------------------------------------------

    public static <K extends Enum, V> ToolBox.ContainerAccessor<AssemblyProductionPrepDescription, AssemblyNode, K, V>
    getAccessorFor(K propertyKey, Class<V> valueType)
    {
        // Finds a stored description whose assembly is the node or whose targets contain it. The
        // version key is masked in both filters, so a description pointing at any version of the
        // node matches. When several match, the first item of the query result is taken.
        Function<AssemblyNode, AssemblyProductionPrepDescription> dbQuery =
                (target) ->
                CollectionsHelper.getFirstItem(
                    getObjectManager(target).queryAndLoad(
                        AssemblyProductionPrepDescription.class,
                        Query.Mode.FULL,
                        // match by assembly or by targets
                        new FilterExpression(
                            new FilterExpression("assembly", LogicalOperator.EQUALS, target.getPOID().maskVKey()),
                            LogicalOperator.OR,
                            new FilterExpression("targets", LogicalOperator.CONTAINS, target.getPOID().maskVKey())
                        )
                    )
                );

        // The accessor never writes into a loaded description: with no existing one it creates a
        // new object named after the assembly path, otherwise it creates a new version of the
        // existing one. Either way the assembly link is set again so the result points at the node
        // being written.
        final BiFunction<AssemblyProductionPrepDescription, AssemblyNode, AssemblyProductionPrepDescription> factory =
            (appd, assembly) ->
            {
                if(appd == null)
                {
                    appd = (AssemblyProductionPrepDescription)getObjectManager(assembly).createInformationObject(
                        AssemblyProductionPrepDescription.class, assembly.getPathName());
                }
                else
                {
                    appd = (AssemblyProductionPrepDescription)getObjectManager(assembly).createInformationObjectVersion(appd);
                }
                appd.setAssembly(assembly);
                return appd;
            };

        // Reads by enum constant name, so only the keys that getResultFor knows (weldTables and
        // workPlanItemTable) work; any other key throws.
        Function<AssemblyProductionPrepDescription, V> getter =
            (appd) -> getResultFor(appd, propertyKey.name(), valueType);

        // Old stored data is removed before the new value is written, so the replaced welds,
        // joints or work plan items do not stay behind as orphans. A null value is not supported
        // and throws.
        BiConsumer<AssemblyProductionPrepDescription, V> setter = (appd, value) ->
        {
            V oldValueResult = getResultFor(appd, propertyKey.name(), valueType);
            if (oldValueResult != null)
                removeData(oldValueResult);

            if (value != null)
                setResultFor(appd, propertyKey.name(), valueType, value);
            else
                throw new UnsupportedOperationException();
        };
        // Bundles the factory, lookup, getter and setter so the generic container accessor can
        // read and write this property of the description attached to an assembly node.
        return new ToolBox.ContainerAccessor<>(
            AssemblyProductionPrepDescription.class,
            factory,
            dbQuery,
            AssemblyNode.class,
            propertyKey,
            getter,
            setter);
    }

    /**
     * Deletes stored data recursively. Bound objects are removed directly, iterables item by item,
     * and pairs on both sides. A pair of a weld list and a joint list therefore removes every weld
     * and joint. Any other value, including null (through getClass), throws.
     */
    static void removeData(Object object)
    {
        if (object instanceof EarlyBoundObject)
            ((EarlyBoundObject)object).remove();
        else if (object instanceof Iterable)
            for (Object item : (Iterable<?>)object)
                removeData(item);
        else if (object instanceof Pair)
        {
            removeData(((Pair<?, ?>)object).getLeft());
            removeData(((Pair<?, ?>)object).getRight());
        }
        else
            throw new UnsupportedOperationException(
                "cannot remove a " + object.getClass().toString());
    }

    /**
     * The type argument only drives an unchecked cast and performs no conversion. For weldTables
     * the result is a pair with the weld list on the left and the welded joint list on the right.
     * It is null only when both lists are null or empty. The work plan table is returned as
     * stored, which may be null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getResultFor(AssemblyProductionPrepDescription appd, String key, Class<T> type)
    {
        if(log.isDebugEnabled())
            log.debug("getResultFor " + key + " in " + appd.getPOID());
        if (key.equals(AssemblyNodeToolBox.CalculatedAssemblyNodePropertyKeys.weldTables.name()))
        {
            List<Weld> weldTable = appd.getWeldTable();
            List<WeldedJoint> weldedJointTable = appd.getWeldedJointTable();

            if (CollectionsHelper.isNullOrEmpty(weldTable) && CollectionsHelper.isNullOrEmpty(weldedJointTable))
                return null;

            return (T)Pair.of(weldTable, weldedJointTable);
        }
        else if(key.equals(AssemblyNodeToolBox.CalculatedAssemblyNodePropertyKeys.workPlanItemTable.name()))
        {
            List<WorkPlanItem> workPlanTable = appd.getWorkPlanTable();
            return (T)workPlanTable;
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The value must match the key. For weldTables it must be a pair with welds on the left and
     * welded joints on the right, the same order getResultFor returns. For workPlanItemTable it
     * must be a collection of work plan items. A wrong shape fails with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T, V> void setResultFor(AssemblyProductionPrepDescription appd, String key, Class<T> type, V value)
    {
        if(log.isDebugEnabled())
            log.debug("setResultFor " + key + " in " + appd.getPOID());
        if (key.equals(AssemblyNodeToolBox.CalculatedAssemblyNodePropertyKeys.weldTables.name()))
        {
            Pair<List, List> weldAndJointsTable = (Pair<List, List>)value;
            appd.setWeldedJointTable(weldAndJointsTable.getRight());
            appd.setWeldTable(weldAndJointsTable.getLeft());
        }
        else if(key.equals(AssemblyNodeToolBox.CalculatedAssemblyNodePropertyKeys.workPlanItemTable.name()))
        {
            appd.setWorkPlanTable((Collection)value);
        }
        else
        {
            throw new UnsupportedOperationException(
                "don't know how to store a " + key);
        }
    }

    /**
     * Flattens every DEPENDENCY link into its two ends. The set drops repeats, so links A->B and
     * B->C give {A, B, C}.
     */
    public Set<InformationObject> getDependencies(AssemblyProductionPrepDescription assyProdPrepDescr, ParameterContext context)
    {
        return getItemDependencies(assyProdPrepDescr, InfoObjLinkType.DEPENDENCY, context)
            .stream()
            .flatMap(idep->Arrays.asList(idep.getFrom(), idep.getTo()).stream())
            .collect(Collectors.toSet());
    }

    /**
     * Rebuilds the ordered part list from the SEQUENCE links. The chain is A->B, B->C, and so on.
     * A single self-link stands for a one-part sequence. With no links the immutable empty list is
     * returned, so callers that edit the result must copy it first.
     */
    public List<ErmObject> getPartSequence(AssemblyProductionPrepDescription assyProdPrepDescr, ParameterContext context)
    {
        Set<ItemDependency> itemDependencies = getItemDependencies(assyProdPrepDescr, InfoObjLinkType.SEQUENCE, context);
        if(CollectionsHelper.isNullOrEmpty(itemDependencies))
            return Collections.EMPTY_LIST;

        List<ErmObject> result = new ArrayList<>();
        // With one link there is no start to search for; its ends are used directly. A link with a
        // null end gives an empty list.
        if(itemDependencies.size() == 1) // no real sequence possible
        {
            ItemDependency id = itemDependencies.iterator().next();
            InformationObject from = id.getFrom();
            InformationObject to = id.getTo();
            if(from != null && to != null)
                if(from.equals(to)) // one part only
                    result.add((ErmObject)from);
                else
                {
                    result.add((ErmObject)from);
                    result.add((ErmObject)to);
                }
            return result;
        }

        // Starts at the only item that is never a link target. Then it follows each item's
        // outgoing link until none is left: links A->B and B->C give [A, B, C]. The walk relies on
        // the links forming a chain without cycles.
        ItemDependency first = findStartNodeOfSequence(itemDependencies);
        result.add((ErmObject)first.getFrom());
        for(ErmObject next = (ErmObject)getNextInSequence(first.getFrom(), itemDependencies);
                next != null;
                next = (ErmObject)getNextInSequence(next, itemDependencies))
            result.add(next);

        return result;
    }

    /**
     * A null description yields the empty set. Otherwise a new set holds only the links of the
     * given type. Enum constants are unique, so they are compared by identity.
     */
    public static Set<ItemDependency> getItemDependencies(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        InfoObjLinkType infoObjLinkType,
        ParameterContext context)
    {
        return
            Optional.ofNullable(assyProdPrepDescr)
            .map(AssemblyProductionPrepDescription::getItemDependencies)
            .map(ideps->ideps.stream().filter(id->id.getTypeX() == infoObjLinkType).collect(Collectors.toSet()))
            .orElse(Collections.EMPTY_SET);
    }

    /**
     * Every link is indexed by its source. A later link with the same source replaces the earlier
     * one in the map. Removing all targets leaves the start: for A->B and B->C only A remains.
     * More than one candidate throws IllegalStateException. If none is left, as in a closed loop,
     * the iterator throws NoSuchElementException.
     */
    private ItemDependency findStartNodeOfSequence(Set<ItemDependency> itemDependencies)
    {
        List<InformationObject> tos = new ArrayList<>();
        Map<InformationObject,ItemDependency> fromToId = new HashMap<>();

        for(ItemDependency itemDependency : itemDependencies)
        {
            tos.add(itemDependency.getTo());
            fromToId.put(itemDependency.getFrom(), itemDependency);
        }

        // the start is the only item that is never the target of a dependency
        fromToId.keySet().removeAll(tos);
        if (fromToId.size() > 1)
            throw new IllegalStateException("multiple starting points in sequence");

        return fromToId.get(fromToId.keySet().iterator().next());
    }

    /**
     * Linear scan that returns the target of the first link leaving the current item, or null at
     * the end of the chain. Because getPartSequence calls it once per item, reading a sequence is
     * quadratic in its length.
     */
    private InformationObject getNextInSequence(InformationObject currentItem, Set<ItemDependency> itemDependencies)
    {
        for(ItemDependency itemDependency : itemDependencies)
        {
            if(itemDependency.getFrom().equals(currentItem))
                return itemDependency.getTo();
        }
        return null;
    }

    /**
     * Checks every part of assy1 against the whole of assy2 and concatenates the results. Each
     * per-part call receives the same starting joint count, because the int is passed by value.
     * The pair carries welded joints on the left and welds on the right.
     */
    Pair<List<WeldedJoint>, List<Weld>> getWeldsBetweenAssemblies(
        AssemblyProductionPrepDescription assyPrepDesc, AssemblyNode assy1, AssemblyNode assy2, int weldedJointsCount, ParameterContext context)
    {
        if(log.isDebugEnabled())
            log.debug("=== getWeldsBetweenAssemblies " + assy1.getPathName() + " and " + assy2.getPathName());
        List<WeldedJoint> weldedJoints = new ArrayList<>();
        List<Weld> welds = new ArrayList<>();

        Set<? extends Part> partsFromAssy1 = assyTB.getParts(assy1, context);
        for(Part partFromAssy1 : partsFromAssy1)
        {
            Pair<List<WeldedJoint>, List<Weld>> weldTables = getWeldsBetweenPartAndAssembly(
                assyPrepDesc,
                partFromAssy1,
                assy2,
                weldedJointsCount,
                context);
            weldedJoints.addAll(weldTables.getLeft());
            welds.addAll(weldTables.getRight());
        }
        return Pair.of(weldedJoints, welds);
    }

    /**
     * Compares the part with every part of the assembly. A part that is found in both sets is
     * logged as an error and not compared with itself.
     */
    Pair<List<WeldedJoint>, List<Weld>> getWeldsBetweenPartAndAssembly(
        AssemblyProductionPrepDescription assyPrepDesc, Part part, AssemblyNode assy, int weldedJointCount, ParameterContext context)
    {
        if(log.isDebugEnabled())
            log.debug("=== getWeldsBetweenPartAndAssembly " + part.getPathName() + " and " + assy.getPathName());
        List<WeldedJoint> weldedJoints = new ArrayList<>();
        List<Weld> welds = new ArrayList<>();

        Set<? extends Part> parts = assyTB.getParts(assy, context);
        for(Part part2 : parts)
        {
            // Reference comparison: the same instance returned for both assemblies counts as one
            // part held twice.
            if(part == part2)
            {
                log.error("part " + part2.getPOID().getName()
                    + " is contained in 2 assemblies: " +
                    part.getAssembly().getPathName() + " AND " +
                    assy.getPathName());
            }
            else
            {
                Pair<List<WeldedJoint>, List<Weld>> weldTables = getWeldsBetweenParts(
                    assyPrepDesc, part, part2, weldedJointCount, context);
                weldedJoints.addAll(weldTables.getLeft());
                welds.addAll(weldTables.getRight());
            }
        }
        return Pair.of(weldedJoints, welds);
    }

    /**
     * Treats two lines as equal when start and direction agree within epsilon. They are also equal
     * when line1 starts where line2 ends and line1's direction matches line2's negated direction.
     * Example: (0,0,0)->(1,0,0) and (1,0,0)->(0,0,0) match through the second test. End points are
     * never compared directly.
     */
    private boolean equalLines(Line3D line1, Line3D line2, double epsilon) {
        if (line1.getStartPoint().epsilonEquals(line2.getStartPoint(), epsilon)
                && line1.getDirection().epsilonEquals(line2.getDirection(), epsilon))
            return true;
        if (line1.getStartPoint().epsilonEquals(line2.getEndPoint(), epsilon))
        {
            Vector3d line2Dir = line2.getDirection();
            line2Dir.negate();
            if (line1.getDirection().epsilonEquals(line2Dir, epsilon))
                return true;
        }
        return false;
    }
    /**
     * Derives joints and welds between two parts. It first rejects pairs whose grown bounding
     * boxes do not meet. For each pair of connection shapes it then runs up to three passes:
     * part1's surface against part2's lines, part2's surface against part1's lines, and line
     * against line. Found lines move into assembly coordinates, and a line that already carries a
     * weld is skipped. The pair carries joints on the left and welds on the right.
     */
    Pair<List<WeldedJoint>, List<Weld>> getWeldsBetweenParts(
        AssemblyProductionPrepDescription assyPrepDesc, Part part1, Part part2, int weldedJointCount, ParameterContext context)
    {
        if(log.isDebugEnabled())
            log.debug("=== getWeldsBetweenParts " + part1.getPathName() + " and " + part2.getPathName());

        List<WeldedJoint> weldedJoints = new ArrayList<>();
        List<Weld> welds = new ArrayList<>();

        // default tolerance, may be overridden by the context parameter "tolerance"
        LengthMeasure tolerance = new LengthMeasure(0.002);
        // A null context or a context without "tolerance" keeps the 0.002 default. A present but
        // unresolvable value throws through THROW_ERROR.
        String toleranceString = context != null && context.containsKey("tolerance")
                ? context.getExpanded("tolerance", ParameterEvaluator.NoValueTreatment.THROW_ERROR)
                : null;
        if( StringHelper.isNotEmpty(toleranceString))
        {
            // The text must parse as a double, otherwise NumberFormatException propagates. For
            // example "0.005" gives a tolerance of 0.005.
            tolerance = new LengthMeasure(Double.parseDouble(toleranceString));
        }
        // Squared so distances can be compared without roots: the default 0.002 gives 4.0E-6, and
        // 0.005 gives 2.5E-5.
        double toleranceSquared = tolerance.doubleValue() * tolerance.doubleValue();

        BoundingBox b1 = partTB.getGlobalBoundingBox(part1, true, context);
        if(b1 == null || b1.isEmpty())
        {
            throw new IllegalArgumentException("no valid Bounding Box found for part "
                + part1.getPathName());
        }
        // Grows the box by the tolerance so parts that only touch or sit within the tolerance
        // still count as intersecting.
        b1 = BoundingBoxes.resize(b1, tolerance.doubleValue());
        BoundingBox b2 = partTB.getGlobalBoundingBox(part2, true, context);
        if(b2 == null || b2.isEmpty())
        {
            throw new IllegalArgumentException("no valid Bounding Box found for part "
                + part1.getPathName());
        }
        b2 = BoundingBoxes.resize(b2, tolerance.doubleValue());
        // Both boxes are grown, so the test passes when the part boxes are up to about twice the
        // tolerance apart.
        if (b1.intersect(b2))
        {
            if(log.isDebugEnabled())
                log.debug("bboxes intersect, checking welds between parts " + part1.getPathName()
                    + " and " + part2.getPathName());

            // Transform from global into the coordinates of the description's assembly; every
            // overlap line is mapped through it before deduplication.
            Transform3D assyTrf = assyTB.getGlobalToLocalTransformation(assyPrepDesc.getAssembly(), context);

            List<PLine> part1connShapesInGCS = PartToolBox.getConnectionShapesInGCS(part1, context);
            log.debug ("  part " + part1.getPOID().getName() + " has " + part1connShapesInGCS.size() + " shapes to check");
            // Part-specific squared radius used by the surface passes, while the line-to-line pass
            // uses the plain toleranceSquared.
            double part1ToleranceSquared = PartToolBox.getConnectionToleranceSquared(part1, tolerance, context);

            List<PLine> part2connShapesInGCS = PartToolBox.getConnectionShapesInGCS(part2,  context);
            log.debug ("  part " + part2.getPOID().getName() + " has " + part2connShapesInGCS.size() + " shapes to check");
            double part2ToleranceSquared = PartToolBox.getConnectionToleranceSquared(part2, tolerance, context);

            // The linear tolerance doubles as the epsilon for equalLines, so weld lines whose ends
            // differ by up to this amount count as the same line.
            double epsilon = tolerance.doubleValue();
            // Holds the lines that already carry a weld. contains compares with each of them by
            // equalLines, which counts a line and its reversed copy as the same line.
            Set<Line3D> weldLines = new HashSet<Line3D>() {
                // Only contains is overridden. add still uses hash equality, so near-duplicates
                // can be stored, but lookups scan every stored line with equalLines.
                @Override
                public boolean contains(Object line) {
                    return stream().anyMatch(weldLine -> equalLines(weldLine, (Line3D) line, epsilon));
                }
            };

            // Every connection shape of part1 meets every shape of part2. weldLines is shared
            // across all shape pairs, so a line welded in an earlier pair is not welded again.
            for(PLine p1Shape : part1connShapesInGCS)
            {
                List<Line3D> lines1 = p1Shape.getLines();

                for(PLine p2Shape : part2connShapesInGCS)
                {
                    List<Line3D> lines2 = p2Shape.getLines();

                    // Surface pass: part1's polygon is intersected with each line of part2's
                    // shape.
                    if(p1Shape instanceof Polygon)
                    {
                        Polygon p1Surface = (Polygon) p1Shape;
                        if(log.isDebugEnabled())
                            log.debug("  part1 " + part1.getPathName() + " - surface: " + p1Surface);

                        /* if a plate part is involved, the connection radii of part1 and part2
                         * are added, because the welds can be on opposite sides of the
                         * plate part
                         */
                        double currentToleranceSquared = part1ToleranceSquared;
                        // Example: part1 squared 0.0001 (radius 0.01) and part2 squared 0.0004
                        // (radius 0.02) give (0.01 + 0.02)^2 = 0.0009 when part2 is a plate.
                        if (part2 instanceof Plate)
                            currentToleranceSquared = Math.pow(
                                Math.sqrt(part1ToleranceSquared)
                                + Math.sqrt(part2ToleranceSquared), 2);


                        for(Line3D line2 : lines2)
                        {
                            if(log.isDebugEnabled())
                                log.debug("    checking overlap between surface of part1 " + part1.getPathName()
                                    + "  and line " + line2);

                            List<Line3D> overlappingGeometries = new ArrayList<>();
                            try
                            {
                                // A failing overlap computation is logged and leaves the list
                                // empty, so this line produces no joint and the loop goes on.
                                overlappingGeometries.addAll(p1Surface.getOverlap(line2, currentToleranceSquared));
                            }
                            catch(RuntimeException e)
                            {
                                log.warn("cannot calculate overlaps for parts " + part1.getPathName()
                                    + " and " + part2.getPathName(), e);
                            }
                            // weld lines are kept in assembly coordinates
                            overlappingGeometries.forEach(line -> line.transform(assyTrf));
                            if(CollectionsHelper.isNotEmpty(overlappingGeometries))
                            {
                                // A joint is opened only if at least one overlap line is new.
                                // Welds are then created only for the new lines, so a fully
                                // covered overlap adds nothing.
                                boolean createJoint = false;
                                // TODO check if weld has appropriate size
                                for(Line3D overlappingGeometry :  overlappingGeometries)
                                {
                                    if(!weldLines.contains(overlappingGeometry))
                                    {
                                        createJoint = true;
                                        break;
                                    }
                                }
                                if(createJoint)
                                {
                                    // In this pass the surface owner, part1, is the joint's
                                    // target, and part2 is its source.
                                    WeldedJoint weldedJoint = createWeldedJoint(assyPrepDesc, "wjoint#" + weldedJointCount, part2, part1);
                                    weldedJoints.add(weldedJoint);
                                    // The counter is local to this call and only numbers the joint
                                    // names created here.
                                    weldedJointCount++;
                                    for(Line3D overlappingGeometry :  overlappingGeometries)
                                    {
                                        if(!weldLines.contains(overlappingGeometry))
                                        {
                                            // Weld names count from weld#0 within this call
                                            // through the size of the local list.
                                            Weld weld = createWeld(weldedJoint, "weld#" + welds.size(), overlappingGeometry);
                                            welds.add(weld);
                                            // Recording the line keeps the later passes and shape
                                            // pairs from welding it again.
                                            weldLines.add(overlappingGeometry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Not an else branch: when both shapes are polygons both surface passes run,
                    // and weldLines keeps them from doubling welds.
                    if(p2Shape instanceof Polygon)
                    {
                        Polygon p2Surface = (Polygon) p2Shape;
                        if(log.isDebugEnabled())
                            log.debug("  part2 " + part2.getPathName() + " - surface: " + p2Surface);

                        /* if a plate part is involved, the connection radii of part1 and part2
                         * are added, because the welds can be on opposite sides of the
                         * plate part
                         */
                        double currentToleranceSquared = part2ToleranceSquared;
                        // The same radius sum as in the first pass, applied when part1 is the
                        // plate.
                        if (part1 instanceof Plate)
                            currentToleranceSquared = Math.pow(
                                Math.sqrt(part1ToleranceSquared)
                                + Math.sqrt(part2ToleranceSquared), 2);


                        for(Line3D line1 : lines1)
                        {
                            log.debug("    checking overlap between surface of part2 and "
                                + "line " + line1);

                            List<Line3D> overlappingGeometries = new ArrayList<>();
                            try
                            {
                                // Failures here are logged and skipped like those in the first
                                // pass, and any exception is caught.
                                overlappingGeometries.addAll(
                                    p2Surface.getOverlap(line1, currentToleranceSquared));
                            }
                            catch(Exception e)
                            {
                                log.warn("error when calculating overlaps for parts " +
                                    part1.getPathName() + " and " + part2.getPathName(), e);
                            }
                            // weld lines are kept in assembly coordinates
                            overlappingGeometries.forEach(line -> line.transform(assyTrf));
                            if(CollectionsHelper.isNotEmpty(overlappingGeometries))
                            {
                                boolean createJoint = false;
                                // TODO check if weld has appropriate size
                                for(Line3D overlappingGeometry :  overlappingGeometries)
                                {
                                    if(!weldLines.contains(overlappingGeometry))
                                    {
                                        createJoint = true;
                                        break;
                                    }
                                }
                                if(createJoint)
                                {
                                    // Again the surface owner, here part2, becomes the joint's
                                    // target.
                                    WeldedJoint weldedJoint = createWeldedJoint(assyPrepDesc, "wjoint#" + weldedJointCount, part1, part2);
                                    weldedJoints.add(weldedJoint);
                                    weldedJointCount++;
                                    for(Line3D overlappingGeometry :  overlappingGeometries)
                                    {
                                        if(!weldLines.contains(overlappingGeometry))
                                        {
                                            Weld weld = createWeld(weldedJoint, "weld#" + welds.size(), overlappingGeometry);
                                            welds.add(weld);
                                            weldLines.add(overlappingGeometry);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /* Each line of part1 is checked against each line of part2.
                     * A welded joint with a weld is created for every overlap that is not yet
                     * covered by an existing weld line.
                     */
                    WeldedJoint weldedJoint = null;
                    // The iterator runs over a fresh copy for each part2 shape, so removing line1
                    // never changes the lines held by p1Shape.
                    Iterator<Line3D> line1Iterator = new ArrayList<>(lines1).iterator();
                    while (line1Iterator.hasNext()) {
                        Line3D line1 = line1Iterator.next();
                        for (Line3D line2 : lines2) {
                            // Reference check only: the same line object is never compared with
                            // itself.
                            if (line1 == line2) continue;
                            Line3D lastConnectionLine = null;
                            log.debug("    checking overlap between part1 line " + line1 + " and part 2 line " + line2);
                            // The line-to-line pass uses the general squared tolerance, not the
                            // part-specific radii.
                            Line3D connectionLine = line1.getOverlap(line2, toleranceSquared);
                            if (connectionLine != null) {
                                // Mapped to assembly coordinates before the weldLines check, so it
                                // compares in the same frame as the surface-pass results.
                                connectionLine.transform(assyTrf);
                                if (!weldLines.contains(connectionLine)) {
                                    if (weldedJoint == null || lastConnectionLine == null || lastConnectionLine.connectedAt(connectionLine) == null) {
                                        // Unlike the surface passes, this joint always runs from
                                        // part1 to part2.
                                        weldedJoint = createWeldedJoint(assyPrepDesc, "wjoint#" + weldedJointCount, part1, part2);
                                        weldedJoints.add(weldedJoint);
                                        weldedJointCount++;
                                        Weld weld = createWeld(weldedJoint, "weld#" + welds.size(), connectionLine);
                                        welds.add(weld);
                                        weldLines.add(connectionLine);
                                    }
                                }
                            }
                        }
                        // since all lines from this part2 connection shape have been tested with line1 of part1
                        // remove line1 from further checks against it; part2's other shapes still see it
                        line1Iterator.remove();
                    }
                }
            }
        }
        else
        {
            if(log.isDebugEnabled())
                log.debug("checking welds between parts " + part1.getPathName()
                    + " and " + part2.getPathName() + ": no welds found: bboxes do not intersect");
        }

        return Pair.of(weldedJoints, welds);
    }

    /**
     * The joint is a clustered object under the owner, here always the description. It is marked
     * WELDED and links its two parts in the given order.
     */
    private WeldedJoint createWeldedJoint(InformationObject owner, String name, Part part1, Part part2)
    {
        WeldedJoint joint = (WeldedJoint)ObjectManager.createClusteredObject(WeldedJoint.class, owner, name);
        joint.setJointType(JointType.WELDED);
        joint.setFrom(part1);
        joint.setTo(part2);

        if(log.isDebugEnabled())
            log.debug("      created WeldedJoint " + joint.getPathName()
                + " between " + part1.getPathName() + " and " + part2.getPathName());

        return joint;
    }

    private Weld createWeld(WeldedJoint weldedJoint, String name, Segment3D geometry)
    {
        // The weld is a child of the joint. Its contour and curve geometry are clustered under the
        // weld with fixed names, one of each per weld.
        Weld weld = (Weld)ObjectManager.createClusteredChildObject(Weld.class, weldedJoint, name);
        Contour contour = (Contour)ObjectManager.createClusteredObject(Contour.class, weld, "curveDef");

        Point3d startPt = geometry.getStartPoint();
        // The curve starts at the segment's start point and has that single segment as its only
        // segment.
        Curve curve = new Curve(new double[]{startPt.x, startPt.y, startPt.z});
        curve.addSegment(geometry);

        Curve.createContour(contour, curve);
        CurveGeometry curveGeom = (CurveGeometry)ObjectManager.createClusteredObject(CurveGeometry.class, weld, "curveGeom");

        curveGeom.setDefinition(contour);
        weld.setWeldGeometry(curveGeom);

        // Locale.ROOT keeps a decimal point in the logged length whatever the default locale is.
        if (log.isDebugEnabled())
            log.debug(String.format(Locale.ROOT,
                "        added Weld %s, length=%10.6f, geometry=%s",
                weld.getPathName(),
                curve.getLength(),
                curve.toString()));

        return weld;
    }

    /**
     * True when any of the twelve values is set. These are shrinkage, excess, negative excess and
     * material insert, in each of the horizontal, transverse and vertical directions.
     */
    public static boolean hasDistortionData(AssemblyProductionPrepDescription assyProdPrepDescr)
    {
        return assyProdPrepDescr.getHorizontalShrinkage() != null
            || assyProdPrepDescr.getHorizontalExcess() != null
            || assyProdPrepDescr.getHorizontalNegExcess() != null
            || assyProdPrepDescr.getHorizontalMaterialInsert() != null
            || assyProdPrepDescr.getTransverseShrinkage() != null
            || assyProdPrepDescr.getTransverseExcess() != null
            || assyProdPrepDescr.getTransverseNegExcess() != null
            || assyProdPrepDescr.getTransverseMaterialInsert() != null
            || assyProdPrepDescr.getVerticalShrinkage() != null
            || assyProdPrepDescr.getVerticalExcess() != null
            || assyProdPrepDescr.getVerticalNegExcess() != null
            || assyProdPrepDescr.getVerticalMaterialInsert() != null;
    }

    private ItemDependency createItemDependency(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        InformationObject from,
        InformationObject to,
        InfoObjLinkType infoObjLinkType)
    {
        // TODO move to common method to be used for any dependency
        // merge code - (1) creation of named clustered object, (2) naming for ItemDependency
        List<ItemDependency> existingIDeps = assyProdPrepDescr.getObjectSet().getExtent(ItemDependency.class);
        int maxIndex = 0;
        if (CollectionsHelper.isNotEmpty(existingIDeps))
        {
            // Takes the largest trailing number, never less than the count of existing links.
            // Example: itemDep.SEQUENCE.1, itemDep.SEQUENCE.2 and itemDep.DEPENDENCY.5 give max(3,
            // 5) = 5, so the new link is numbered 6.
            maxIndex = existingIDeps.stream()
                .map(ObjectInstance::getPOID)
                .map(POID::getObjectName)
                .map(n->n.replaceFirst(".*\\.(\\d+)$","$1"))
                .map(Integer::parseInt)
                .reduce(Integer.valueOf(existingIDeps.size()), Integer::max);
        }
        maxIndex++;

        // The name carries the link type and the index. The index is counted across all link types
        // in the set, not per type.
        ItemDependency itemDependency = (ItemDependency)ObjectManager.createClusteredObject(
            ItemDependency.class,
            assyProdPrepDescr,
            "itemDep." + infoObjLinkType.name() + "." + maxIndex);
        itemDependency.setFrom(from);
        itemDependency.setTo(to);
        itemDependency.setTypeX(infoObjLinkType);

        return itemDependency;
    }

    /**
     * Links each item of the next non-empty higher group to each item of this group: the source is
     * the higher-group item and the target the lower one. Example: plates {P1, P2} with no
     * subassemblies and stiffening {S1} give S1->P1 and S1->P2. The link count is the product of
     * the two group sizes.
     */
    private List<ItemDependency> createDepsBetweenTwoGroups(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        Map<GroupId, Set<InformationObject>> sortedGroupsMap,
        GroupId groupId)
    {
        List<ItemDependency> itemDependencies = new ArrayList<>();

        Set<InformationObject> fromPartsInLowerGroup = sortedGroupsMap.get(groupId);

        // An empty group and the last group (pillars) produce no links of their own.
        if (CollectionsHelper.isNullOrEmpty(fromPartsInLowerGroup) || groupId.ordinal() >= GroupId.values().length - 1)
            return itemDependencies;

        GroupId nextGroupId = GroupId.values()[groupId.ordinal() + 1];
        Set<InformationObject> to = sortedGroupsMap.get(nextGroupId);
        // skip empty groups
        while (CollectionsHelper.isNullOrEmpty(to) && nextGroupId.ordinal() < GroupId.values().length - 1)
        {
            nextGroupId = GroupId.values()[nextGroupId.ordinal() + 1];
            to = sortedGroupsMap.get(nextGroupId);
        }

        if (CollectionsHelper.isNullOrEmpty(to))
            return itemDependencies;

        for (InformationObject p1: to)
        {
            for (InformationObject p2 : fromPartsInLowerGroup)
            {
                itemDependencies.add(createItemDependency(assyProdPrepDescr, p1, p2, InfoObjLinkType.DEPENDENCY));
            }
        }

        return itemDependencies;
    }

    /**
     * Shared because it holds no state. It orders by group and then by common name.
     */
    private static final PartAssemblyNodeTypeComparator defaultSequenceComparator = new PartAssemblyNodeTypeComparator();

    /**
     * Builds the default order: plates first, then subassemblies, stiffening, flanges and clips,
     * brackets and pillars, each group sorted by common name. Two items with the same group and
     * common name compare as equal, and the sorted set keeps only one of them.
     */
    public void createPartSequence(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        Set<? extends Part> parts,
        Set<AssemblyNode> subs,
        ParameterContext context)
    {
        // construct default part sequence
        Set<InformationObject> sortedParts = new TreeSet<>(defaultSequenceComparator);
        sortedParts.addAll(parts);
        sortedParts.addAll(subs);

        setPartSequence(assyProdPrepDescr, new ArrayList<>(sortedParts), context);
        return;
    }

    private Set<ItemDependency> createItemDependenciesForPartSequence(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        Collection<InformationObject> sortedParts)
    {
        // Example: [A, B, C] gives A->B and B->C. An empty collection gives an empty set.
        Set<ItemDependency> result = new TreeSet<>();
        if (sortedParts.size() == 1)
        {
            InformationObject from = sortedParts.iterator().next();
            InformationObject to = from;

            // A one-item sequence is stored as a self-link, which getPartSequence reads back as
            // that single item.
            result.add(createItemDependency(assyProdPrepDescr, from, to, InfoObjLinkType.SEQUENCE));
        }
        else if (sortedParts.size() > 1)
        {
            Iterator<InformationObject> part = sortedParts.iterator();
            InformationObject from = part.next();
            while (part.hasNext())
            {
                InformationObject to = part.next();
                result.add(
                    createItemDependency(assyProdPrepDescr, from, to, InfoObjLinkType.SEQUENCE));
                from = to;
            }
        }
        return result;
    }

    /**
     * Rebuilds the group dependency links. Subassemblies go to G1, and each part goes to the group
     * getGroupId picks. Links are created between neighbouring non-empty groups. The new version
     * keeps the existing SEQUENCE links, but any earlier DEPENDENCY links are not carried over.
     * The new version is cached on the assembly.
     */
    public void createDependencies(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        final Set<? extends Part> parts,
        Set<AssemblyNode> subs,
        ParameterContext context)
    {
        Map<GroupId, Set<InformationObject>> sortedGroupsMap = new HashMap<>();
        sortedGroupsMap.put(GroupId.G0_PLATES, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));
        sortedGroupsMap.put(GroupId.G1_SUBASSEMBLIES, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));
        sortedGroupsMap.put(GroupId.G2_STIFFENING, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));
        sortedGroupsMap.put(GroupId.G3_FLANGES_AND_CLIPS, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));
        sortedGroupsMap.put(GroupId.G4_BRACKETS, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));
        sortedGroupsMap.put(GroupId.G5_PILLARS, new TreeSet<InformationObject>(new PartAssemblyNodeTypeComparator()));

        Set<InformationObject> subAssembliesList = sortedGroupsMap.get(GroupId.G1_SUBASSEMBLIES);
        // The variable is reused below as the target set for each part's own group.
        subAssembliesList.addAll(subs);
        for (Part part : parts)
        {
            GroupId id = getGroupId(part);
            if (id == null)
                continue;
            subAssembliesList = sortedGroupsMap.get(id);
            subAssembliesList.add(part);
        }

        Set<ItemDependency> itemDependencies = new TreeSet<>();

        for(GroupId groupId : GroupId.values())
        {
            itemDependencies.addAll(
                createDepsBetweenTwoGroups(assyProdPrepDescr, sortedGroupsMap, groupId)
            );
        }
        // Carries the current sequence into the new version so that replacing the dependencies
        // does not drop the order.
        itemDependencies.addAll(getItemDependencies(assyProdPrepDescr, InfoObjLinkType.SEQUENCE, context));

        // set the item dependencies
        ObjectManager om = getObjectManager(assyProdPrepDescr);
        // A new version is written instead of changing the loaded description. The new links were
        // created under the description passed in.
        AssemblyProductionPrepDescription newAPPD = (AssemblyProductionPrepDescription) om.createInformationObjectVersion(assyProdPrepDescr);
        newAPPD.setItemDependencies(itemDependencies);

        rememberResult(assyProdPrepDescr.getAssembly(), "$assyProdPrepDescr", newAPPD);
        return;
    }

    /**
     * Orders first by group ordinal and then by common name. Comparing two items runs getGroupId
     * on both, so its exceptions also surface from sorting.
     */
    static class PartAssemblyNodeTypeComparator implements Comparator<InformationObject>
    {
        @Override
        public int compare(InformationObject o1, InformationObject o2)
        {
            GroupId idx1 = getGroupId(o1);
            GroupId idx2 = getGroupId(o2);
            if (idx1 == idx2)
                return o1.getCommonName().compareTo(o2.getCommonName());
            return Integer.compare(idx1.ordinal(), idx2.ordinal());
        }
    }

    /**
     * The declaration order is significant: ordinals drive the default sequence and the direction
     * of dependencies, higher groups depending on lower ones.
     */
    public enum GroupId
    {
        G0_PLATES,
        G1_SUBASSEMBLIES,
        G2_STIFFENING,
        G3_FLANGES_AND_CLIPS,
        G4_BRACKETS,
        G5_PILLARS,
    }

    /**
     * Never returns null. Plate or profile types without a case end in AssertionError, other kinds
     * of object throw IllegalStateException, and a null type makes the switch throw
     * NullPointerException.
     */
    public static GroupId getGroupId(InformationObject io)
    {
        if (io instanceof Plate)
        {
            PlateType type = ((Plate) io).getTypeX();
            switch (type)
            {
                case BENT_PLATE: // fall through
                case CHAMFER_PLATE: // fall through
                case KNUCKLED_PLATE: // fall through
                case SHELL_PLATE: // fall through
                case STANDARD_PLATE: // fall through
                case SWEDGED_PLATE:
                    return GroupId.G0_PLATES;
                case FLAT_BAR:
                    return GroupId.G2_STIFFENING;
                case CLIP_PLATE:
                    return GroupId.G3_FLANGES_AND_CLIPS;
                case BRACKET_PLATE:
                    return GroupId.G4_BRACKETS;
            }
            throw new AssertionError();
        }
        else if (io instanceof Profile)
        {
            ProfileType type = ((Profile)io).getTypeX();

            switch (type)
            {
                case BENT_STIFFENER: // fall through
                case CHAMFER_PROFILE: // fall through
                case KNUCKLED_STIFFENER: // fall through
                case SHELL_PROFILE: // fall through
                case STIFFENER:
                    return GroupId.G2_STIFFENING;
                case BENT_FLANGE: // fall through
                case FLANGE: // fall through
                case KNUCKLED_FLANGE:
                    return GroupId.G3_FLANGES_AND_CLIPS;
                case PILLAR:
                    return GroupId.G5_PILLARS;
            }
            throw new AssertionError();
        }
        else if (io instanceof AssemblyNode)
        {
            return GroupId.G1_SUBASSEMBLIES;
        }

        throw new IllegalStateException("no GroupID defined for Information object of type " + io.getAPIClass().getSimpleName());
    }

    /**
     * Moves the specified item one step up in the part sequence.
     *
     * @param assyProdPrepDescr -
     * @param itemToMove        - the item to move in the sequence
     */
    public void sequenceMoveUp(AssemblyProductionPrepDescription assyProdPrepDescr, InformationObject itemToMove, ParameterContext context)
    {
        // Copied because getPartSequence may return an immutable empty list. Items are matched by
        // POID with the version key masked, so any version of the item matches. Example: [A, B, C]
        // with A gives [B, A, C].
        List<InformationObject> newPartSequence = new ArrayList<>(getPartSequence(assyProdPrepDescr, context));
        POID<InformationObject> toMovePOID = itemToMove.getPOID().maskVKey();
        for (int i = 0; i < newPartSequence.size() - 1; i++)
        {
            InformationObject candidate = newPartSequence.get(i);
            if (candidate.getPOID().maskVKey().equals(toMovePOID))
            {
                // swap with the following item; the last item stays in place
                InformationObject swap = newPartSequence.get(i + 1);
                newPartSequence.set(i, swap);
                newPartSequence.set(i + 1, candidate);
                break;
            }
        }

        // Runs even when nothing moved, such as for the last item or an unknown one, so a new
        // description version with the same order is still written.
        setPartSequence(assyProdPrepDescr, newPartSequence, context);
    }

    /**
     * Moves the specified item one step down in the part sequence.
     *
     * @param assyProdPrepDescr -
     * @param itemToMove        - the item to move in the sequence
     * @param context           - ParameterContext
     */
    public void sequenceMoveDown(AssemblyProductionPrepDescription assyProdPrepDescr, InformationObject itemToMove, ParameterContext context)
    {
        // Example: [A, B, C] with C gives [A, C, B]. Asking for B leaves the order unchanged, but
        // a new version is still written.
        List<InformationObject> newPartSequence = new ArrayList<>(getPartSequence(assyProdPrepDescr, context));
        POID<InformationObject> toMovePOID = itemToMove.getPOID().maskVKey();
        for (int i = 2; i < newPartSequence.size(); i++)
        {
            InformationObject candidate = newPartSequence.get(i);
            if (candidate.getPOID().maskVKey().equals(toMovePOID))
            {
                // swap with the preceding item; the first two items stay in place
                InformationObject oldPredecessor = newPartSequence.get(i - 1);
                newPartSequence.set(i, oldPredecessor);
                newPartSequence.set(i - 1, candidate);
                break;
            }
        }

        setPartSequence(assyProdPrepDescr, newPartSequence, context);
    }

    private AssemblyProductionPrepDescription setPartSequence(
        AssemblyProductionPrepDescription assyProdPrepDescr,
        List<InformationObject> partSequence,
        ParameterContext context)
    {
        // Always works on a fresh version of the assembly's newest description. That is not
        // necessarily the object passed in, which only supplies the assembly.
        AssemblyProductionPrepDescription newAPPD = createOrReviseAssemblyProductionPrepDescription(assyProdPrepDescr.getAssembly(), context);
        assyProdPrepDescr = newAPPD;

        // first filter out old sequence items
        Set<ItemDependency> newItemDeps = Optional.ofNullable(assyProdPrepDescr.getItemDependencies())
            .map(ids->ids.stream()
                .filter(id->id.getTypeX() != InfoObjLinkType.SEQUENCE)
                .collect(Collectors.toSet()))
            .orElseGet(HashSet::new);

        // add new sequence items:
        Set<ItemDependency> itemSequenceDeps = createItemDependenciesForPartSequence(assyProdPrepDescr, partSequence);
        // The new SEQUENCE links are numbered from the new version's object set, and all
        // non-SEQUENCE links stay as they were.
        newItemDeps.addAll(itemSequenceDeps);

        assyProdPrepDescr.setItemDependencies(newItemDeps);

        return assyProdPrepDescr;
    }

    /**
     * Returns the newest AssemblyProductionPrepDescription for the specified AssemblyNode.
     * The AssemblyNode must either be the target of the AssemblyProductionPrepDescription
     * (see  {@link AssemblyProductionPrepDescription#setAssembly(org.bradetia.binding.erm.AssemblyNode)}
     * or the AssemblyProductionPrepDescription can have the AssemblyNode assigned in 
     * {@link AssemblyProductionPrepDescription#setTargets(java.util.List)}.
     *
     * @param assembly - AssemblyNode
     * @param context  - ParameterContext
     * @return - AssemblyProductionPrepDescription AssemblyProductionPrepDescription.
     */
    public AssemblyProductionPrepDescription getAssemblyProductionPreparationDescription(AssemblyNode assembly, ParameterContext context)
    {
        // The cache may be empty or hold a version not yet visible in the database, such as one
        // just created by createOrReviseAssemblyProductionPrepDescription.
        AssemblyProductionPrepDescription aPPDfromCache = (AssemblyProductionPrepDescription) getResult(assembly, "$assyProdPrepDescr");

        // The same match rule as the accessor's lookup: assembly equal to the node or targets
        // containing it, with the version key masked.
        Set<AssemblyProductionPrepDescription> assyProdPrepDescrsFromDB = getObjectManager(assembly).queryAndLoad(
            AssemblyProductionPrepDescription.class,
            Query.Mode.FULL,
            // match by assembly or by targets
            new FilterExpression(
                new FilterExpression("assembly", LogicalOperator.EQUALS, assembly.getPOID().maskVKey()),
                LogicalOperator.OR,
                new FilterExpression("targets", LogicalOperator.CONTAINS, assembly.getPOID().maskVKey())
            )
        );
        AssemblyProductionPrepDescription aPPDfromDB = CollectionsHelper.getFirstItem(assyProdPrepDescrsFromDB);

        // The database copy wins only when it is newer than the cached one or the cache is empty,
        // and it then replaces the cache entry. Otherwise the cached object is returned, which may
        // be null.
        if(aPPDfromDB != null
            && (   aPPDfromCache == null
                || ObjectInstance.isNewer(aPPDfromDB, aPPDfromCache)))
        {
            rememberResult(assembly, "$assyProdPrepDescr", aPPDfromDB);
            return aPPDfromDB;
        }
        return aPPDfromCache;
    }

    public AssemblyProductionPrepDescription createOrReviseAssemblyProductionPrepDescription(AssemblyNode assemblyNode, ParameterContext context)
    {
        ObjectManager om = getObjectManager(assemblyNode);
        // The context is not passed on; the lookup is called with null.
        AssemblyProductionPrepDescription assyProdPrepDescr = getAssemblyProductionPreparationDescription(assemblyNode, null);
        if(assyProdPrepDescr == null)
        {
            // The first description for this node is named after the assembly path and bound to
            // it.
            assyProdPrepDescr = (AssemblyProductionPrepDescription) om.createInformationObject(AssemblyProductionPrepDescription.class, assemblyNode.getPathName());
            assyProdPrepDescr.setAssembly(assemblyNode);
        }
        else
        {
            // create a new version initialized with the data of the existing one
            assyProdPrepDescr = (AssemblyProductionPrepDescription) om.createInformationObjectVersion(assyProdPrepDescr);
        }
        // Caching the new object makes later lookups return it even before the database holds it,
        // because the database copy wins only when it is newer.
        rememberResult(assemblyNode, "$assyProdPrepDescr", assyProdPrepDescr);
        return assyProdPrepDescr;
    }


}
