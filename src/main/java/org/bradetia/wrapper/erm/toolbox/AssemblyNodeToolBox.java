/*
 * Navigates and edits the assembly hierarchy of a product structure and derives values for its
 * nodes. Parents are read from each node, while sub-assemblies and parts are found by
 * object-manager queries on the masked POID, and level key paths are built by walking up the
 * parents. Aggregated values (mass, area, volume, weld length and tables, work duration, effort
 * and plan) are chosen between stored estimates and calculations by the inherited calculation
 * mode. Each calculation runs as a CalcTx keyed by CalculatedAssemblyNodePropertyKeys on one
 * shared static config, whose update scanner finds assemblies changed since a timestamp. Shrinkage
 * results are written to and read from the assembly production preparation description and
 * combined down the parent chain from the root, and two per-instance maps cache level key paths
 * and face polygons for the life of the toolbox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.CalculatedProperties;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.HvacComponent;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.PartManufacturingTemplate;
import org.bradetia.binding.erm.PipePart;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ProductionTypeDefinition;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.binding.erm.WeightMeasure;
import org.bradetia.binding.erm.Weld;
import org.bradetia.binding.erm.WeldedJoint;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.binding.erm.WorkPlanItem;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Plane;
import org.bradetia.util.geom.Polygon;
import org.bradetia.util.geom.Vectors;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.util.unit.UnitHelper;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.erm.ShrinkageResult;
import org.bradetia.wrapper.tasks.ObjectStateTask;
import org.bradetia.wrapper.tasks.PersistentCacheable;

/**
 * Calls inherited helpers such as getParent, getParentPOIDPath, getObjectManager,
 * getCalculationMode, getBulletin and addParent unqualified. The calculation mode read by every
 * value getter is state of the toolbox instance, so setCalculationMode in createDependencies or
 * createSequence changes the later results of the same instance.
 */
public class AssemblyNodeToolBox extends ProductStructureNodeToolBox {

    private static final Logger log = Logger.getLogger(AssemblyNodeToolBox.class);
    /**
     * Public and mutable. pathSeparator falls back to it whenever the devider is null or empty,
     * and the key path cache is keyed by the resolved separator, so a null devider and an explicit
     * "_" share entries while this value is "_".
     */
    public static String DEFAULT_ASSY_LEVEL_PATH_SEPARATOR = "_";

    /**
     * Names of the calculated values. Each constant is registered in AssemblyNodeCalcConfig and
     * passed to CalcTx.newCalcTx to tell the transaction which result of the node it computes. The
     * totalMass, area and volume transactions are typed on CalculatedProperties; the weld and work
     * ones are typed on AssemblyProductionPrepDescription.
     */
    public enum CalculatedAssemblyNodePropertyKeys {

        totalMass,
        area,
        volume,
        weldTables,
        weldLength,
        totalWeldLength,
        parts,
        subAssemblies,
        workPlanItemTable,
        workEffort,
        totalWorkEffort, 
        workDuration,
        totalWorkDuration,
    }

    /**
     * Registration table of the calculated keys. Ten keys are added with just the AssemblyNode
     * class. totalMass, weldTables and workPlanItemTable are added through explicit accessors from
     * CalculatedPropertiesToolBox or AssemblyProductionPrepDescriptionToolBox, each with its value
     * type. Every key shares the same update scanner.
     */
    public static class AssemblyNodeCalcConfig extends ToolBox.CalculationMethodsConfig<CalculatedAssemblyNodePropertyKeys> {

        public AssemblyNodeCalcConfig() {
            super(CalculatedAssemblyNodePropertyKeys.class);

            // For a node and a timestamp, the scanner returns the assemblies that need
            // recalculation. It passes a null context to getModifiedObjects, so a
            // "$updatedObjects" entry in a context never applies here and the timestamp scan over
            // sub-assemblies and parts always runs.
            BiFunction<? extends ObjectInstance, TimeStamp, Set<? extends InformationObject>> updateScanner
                    = ((AssemblyNode assembly, TimeStamp ts) -> getModifiedObjects(assembly, ts, null));

            add(CalculatedAssemblyNodePropertyKeys.volume, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.area, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.weldLength, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.totalWeldLength, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.workDuration, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.totalWorkDuration, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.workEffort, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.totalWorkEffort, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.parts, AssemblyNode.class, updateScanner);
            add(CalculatedAssemblyNodePropertyKeys.subAssemblies, AssemblyNode.class, updateScanner);
            add(CalculatedPropertiesToolBox.getAccessorFor(AssemblyNode.class, CalculatedAssemblyNodePropertyKeys.totalMass, MassMeasure.class),
                    true, updateScanner);
            add(AssemblyProductionPrepDescriptionToolBox.getAccessorFor(CalculatedAssemblyNodePropertyKeys.weldTables, Pair.class),
                    true, updateScanner);
            add(AssemblyProductionPrepDescriptionToolBox.getAccessorFor(CalculatedAssemblyNodePropertyKeys.workPlanItemTable, List.class),
                    true, updateScanner);
        }
    }
    /**
     * Built once at class initialisation and shared by every AssemblyNodeToolBox. All CalcTx calls
     * below pass it, so the key registrations above decide which keys every transaction knows.
     */
    private static final AssemblyNodeCalcConfig assemblyNodeCalcConfig = new AssemblyNodeCalcConfig();

    /**
     * Collaborating toolboxes, fetched once through ToolBox.getInstance when the class loads and
     * shared by all instances. appdTB supplies the preparation description logic used for welds,
     * sequences and shrinkage.
     */
    private static final AssemblyProductionPrepDescriptionToolBox appdTB = ToolBox
            .getInstance(AssemblyProductionPrepDescriptionToolBox.class);
    
    private static final FabricationMethodToolBox fabMethodTB = ToolBox
            .getInstance(FabricationMethodToolBox.class);
    
    private static final PlateToolBox plateTB = ToolBox
            .getInstance(PlateToolBox.class);
    
    private static final ProfileToolBox profileTB = ToolBox
            .getInstance(ProfileToolBox.class);
    
    /**
     * Key paths by masked POID, one map per useKey and separator, kept for the life of this
     * toolbox instance.
     */
    private final Map<String, Map<POID<AssemblyNode>, String>> keyPathCaches = new HashMap<>();
   
    public AssemblyNodeToolBox() {
    }

    /**
     * Returns any AssemblyNode among the direct parents. findAny is used, so with several such
     * parents the choice is not fixed. A null parent list is treated as empty, and context is not
     * used.
     */
    public AssemblyNode getParentAssembly(AssemblyNode assembly,
            ParameterContext context) {
        AssemblyNode parentAssy = (AssemblyNode) Optional.ofNullable(
                assembly.getParents()).orElse(Collections.emptyList())
                .stream().filter(parent -> parent instanceof AssemblyNode)
                .findAny().orElse(null);
        // Root nodes made by createAssemblyNode get POID.TOP_LEVEL_MARKER as parent. If that entry
        // comes back as the parent, it is reported as no parent, so roots yield null.
        if (parentAssy != null
                && parentAssy.getPOID().equals(POID.TOP_LEVEL_MARKER)) {
            return null;
        } else {
            return parentAssy;
        }
    }

    /**
     * Finds direct children by querying AssemblyNode objects whose parents equal the masked POID,
     * rather than reading a field of the node, so each call goes to the object manager. Recursive
     * callers such as getAllSubAssemblies issue one query per node. Context is not used.
     */
    public Set<AssemblyNode> getSubAssemblies(AssemblyNode assembly,
            ParameterContext context) {
        ObjectManager om = getObjectManager(assembly);
        Set<AssemblyNode> subAssemblyNodes = om.queryAndLoad(AssemblyNode.class,
                Query.Mode.FULL, new FilterExpression(
                        "parents", LogicalOperator.EQUALS, assembly.getPOID()
                                .maskVKey()));
        return subAssemblyNodes;
    }

    /**
     * Depth-first union of all descendants, excluding the assembly itself. Example: A has B and C,
     * and B has D, so A gives {B, C, D}. A fresh HashSet is returned, so callers may add to it, as
     * getAllParts does.
     */
    public Set<AssemblyNode> getAllSubAssemblies(AssemblyNode assembly,
            ParameterContext context) {
        Set<AssemblyNode> result = new HashSet<>();
        Set<AssemblyNode> subAssemblyNodes = getSubAssemblies(assembly, context);
        result.addAll(subAssemblyNodes);
        for (AssemblyNode node : subAssemblyNodes) {
            result.addAll(getAllSubAssemblies(node, context));
        }
        return result;
    }

    /**
     * Collects direct parts only, with one FULL query per part type (plates, profiles, part
     * manufacturing templates, pipe parts, HVAC components) whose parents contain the masked POID.
     * Part types outside these five are not returned. Duplicates across queries collapse in the
     * HashSet, and context is not used.
     */
    public Set<? extends Part> getParts(AssemblyNode assembly,
            ParameterContext context) {
        Set<Part> parts = new HashSet<>();
        ObjectManager om = getObjectManager(assembly);
        Set<Plate> plates = om.queryAndLoad(Plate.class, Query.Mode.FULL,
                new FilterExpression("parents", LogicalOperator.CONTAINS,
                        assembly.getPOID().maskVKey()));
        parts.addAll(plates);

        Set<Profile> profiles = om.queryAndLoad(Profile.class, Query.Mode.FULL, 
                new FilterExpression("parents", LogicalOperator.CONTAINS, 
                        assembly.getPOID().maskVKey()));
        parts.addAll(profiles);
        
        Set<PartManufacturingTemplate> pmt = om
                .queryAndLoad(PartManufacturingTemplate.class, Query.Mode.FULL,
                        new FilterExpression("parents",
                                LogicalOperator.CONTAINS, assembly.getPOID()
                                        .maskVKey()));
        parts.addAll(pmt);
        
        Set<PipePart> pipes = om.queryAndLoad(PipePart.class, Query.Mode.FULL, 
                new FilterExpression("parents", LogicalOperator.CONTAINS, 
                        assembly.getPOID().maskVKey()));
        parts.addAll(pipes);
        
        Set<HvacComponent> hvacComps = om.queryAndLoad(HvacComponent.class, Query.Mode.FULL, 
                new FilterExpression("parents", LogicalOperator.CONTAINS, 
                        assembly.getPOID().maskVKey()));
        parts.addAll(hvacComps);

        return parts;
    }

    /**
     * Adds the assembly to its descendant set and gathers the direct parts of each member, so
     * parts at every depth are returned once. Example: A has part p1 and sub-assembly B with part
     * p2, giving {p1, p2}. Costs five part queries per assembly plus one sub-assembly query per
     * node.
     */
    public Set<? extends Part> getAllParts(AssemblyNode assembly,
            ParameterContext context) {
        Set<AssemblyNode> allAssemblies = getAllSubAssemblies(assembly, context);
        allAssemblies.add(assembly);
        Set<Part> allParts = new HashSet<>();
        for (AssemblyNode assy : allAssemblies) {
            allParts.addAll(getParts(assy, context));
        }
        return allParts;
    }

    /**
     * Counts AssemblyNode ancestors by following the first AssemblyNode in each parent list; a
     * node with none gives 0. Example: root R, child S and grandchild P give 2 for P. Each
     * recursion step logs at info. The top-level marker check of getParentAssembly is not applied
     * here.
     */
    public int getAssemblyLevelCount(AssemblyNode assembly,
            ParameterContext context) {
        List<InformationObject> parents = assembly.getParents();
        AssemblyNode parent = null;
        if (CollectionsHelper.isNotEmpty(parents)) {
            for (InformationObject parentIO : parents) {
                if (parentIO instanceof AssemblyNode) {
                    parent = (AssemblyNode) parentIO;
                    break;
                }
            }
        }
        int result = parent == null ? 
                0 : getAssemblyLevelCount(parent, context) + 1;
        log.info("level count of assembly " + assembly.getPOID().getName() 
                + " is " + result);
        return result;
    }

    /**
     * Same value as getAssemblyLevelCount.
     */
    public int getAssemblyHierarchyDepth(AssemblyNode assembly, ParameterContext context) {
        return getAssemblyLevelCount(assembly, context);
    }

    /**
     * Null when the preparation description toolbox finds no description for the assembly.
     */
    public POID<AssemblyProductionPrepDescription> getAssemblyPreparationDescription(AssemblyNode assembly, ParameterContext context) {
        AssemblyProductionPrepDescription appd = appdTB.getAssemblyProductionPreparationDescription(assembly, context);
        return appd == null ? null : appd.getPOID();
    }

    /**
     * The node's stored dimensions win. Only when they are absent or convert to null does the
     * inherited computation run, and only that computation uses asDesigned.
     */
    @PersistentCacheable
    public BoundingBox getBoundingBox(AssemblyNode assembly,
            boolean asDesigned, ParameterContext context) {
        BoundingBox bbox = null;
        if (assembly.getDimensions() != null) {
            bbox = BoundingBoxes.ermTo3dBoundingBox(assembly.getDimensions());
        }
        if (bbox == null) {
            bbox = super.getBoundingBox(assembly, asDesigned, context);
        }
        return bbox;
    }

    /**
     * Never returns null: a missing inherited transformation becomes a new Transform3D, which Java
     * 3D initialises to identity. getShrinkageResults and computeTotalShrinkage therefore
     * transform vectors without a null check.
     */
    public Transform3D getGlobalToLocalTransformation(AssemblyNode assembly,
            ParameterContext context) {
        Transform3D globalTF = super.getGlobalToLocalTransformation(assembly,
                context);
        if (globalTF == null) {
            globalTF = new Transform3D();
        }
        return globalTF;
    }
    
    /**
     * Root-first list of the level definitions along the parent chain. Nodes without a level are
     * skipped rather than represented by null. Example: B (level Block), S (no level) and P (level
     * Panel) give [Block, Panel] for P.
     */
    public List<AssemblyLevelDefinition> getAssemblyLevelDefinitionPath(
            AssemblyNode assembly, ParameterContext context) {
        List<AssemblyLevelDefinition> assemblyLevelPath = new ArrayList<>();
        AssemblyNode parent = getParent(assembly, AssemblyNode.class);
        if (parent != null) {
            List<AssemblyLevelDefinition> parentAssyLevels 
                = getAssemblyLevelDefinitionPath(parent, context);
            if (CollectionsHelper.isNotEmpty(parentAssyLevels)) {
                assemblyLevelPath.addAll(parentAssyLevels);
            }
        }
        if (assembly.getAssemblyLevel() != null) {
            assemblyLevelPath.add(assembly.getAssemblyLevel());
        }
        return assemblyLevelPath;
    }

    /**
     * Paths are cached per masked POID, useKey and separator for the life of this toolbox. With useKey the parent's full
     * path is prefixed; without it, only the parent's own level name. Example with '_': levels B,
     * S and P from root to leaf give B_S_P with useKey and S_P without.
     */
    public String getAssemblyLevelKeyPath(AssemblyNode assembly,
            boolean useKey, String devider, ParameterContext context) {
        // One inner map per option pair, keyed like "true|_". A null or empty devider resolves to
        // the default before the key is built, so it shares entries with the explicit default.
        Map<POID<AssemblyNode>, String> assemblyPoid2Key = keyPathCaches.computeIfAbsent(useKey + "|"
                + pathSeparator(devider),
                k -> new HashMap<>());
        // Looks up by masked POID, so every version of a node shares one entry. An entry is never
        // refreshed, so after a level change the same toolbox instance still returns the cached
        // path.
        POID<AssemblyNode> maskPOID = assembly.getPOID().maskVKey();
        if (assemblyPoid2Key.containsKey(maskPOID)) {
            return assemblyPoid2Key.get(maskPOID);
        }
        AssemblyNode parent = getParent(assembly, AssemblyNode.class);
        String path = "";
        // With useKey, the whole ancestor path comes in by recursion, which also fills the cache
        // for each ancestor. Without it, only the parent's own level name is used, and nothing
        // above the parent.
        if (parent != null) {
            if (useKey) {
                path = path.concat(getAssemblyLevelKeyPath(parent, useKey, devider, context));
            } else {
                AssemblyLevelDefinition assemblyLevel = parent.getAssemblyLevel();
                if (assemblyLevel != null) {
                    path = path.concat(assemblyLevel.getPOID().getObjectName());
                }
            }
        }
        AssemblyLevelDefinition assemblyLevel = assembly.getAssemblyLevel();
        if (assemblyLevel != null) {
            // The separator goes in only between non-empty pieces. Example with '_': parent path
            // B_S and a node without a level give B_S. A root without a level gives the empty
            // string, which is cached like any other result.
            if (!path.isEmpty()) {
                path = path.concat(pathSeparator(devider));
            }
            path = path.concat(assemblyLevel.getPOID().getObjectName());
        }        
        assemblyPoid2Key.put(maskPOID, path);
        return path;
    }

    /** The separator of level key paths: a null or empty devider means the default. */
    private static String pathSeparator(String devider) {
        return StringHelper.isNullOrEmpty(devider) ? DEFAULT_ASSY_LEVEL_PATH_SEPARATOR : devider;
    }

    /**
     * Always counts in the full key path (useKey true), so the count covers every ancestor level.
     */
    public int getRecursionDepthInLevelHierarchy(AssemblyNode an,
            String key, String devider,
            ParameterContext context) {
        return getRecursionDepthInLevelHierarchy(
                getAssemblyLevelKeyPath(an, true, devider, context),
                key, 
                devider,
                context);
    }
    
    /**
     * Counts how often key appears as a segment of the path; context is not used. Example with
     * '_': path B_S_S_P gives 2 for key S and 0 for key X. The separator is handed to
     * String.split, which reads it as a regular expression.
     */
    int getRecursionDepthInLevelHierarchy(String assyLevelKeyPath, String key, String devider, ParameterContext context) {
        Map<String, Integer> frequency = new HashMap<>();

        // An empty path, which getAssemblyLevelKeyPath returns when no node in the chain has a
        // level, throws here instead of counting 0.
        if (StringHelper.isNullOrEmpty(assyLevelKeyPath)) {
            throw new IllegalStateException("AssemblyLevelKeyPath is null");
        }

        String[] assyKeyPathArg = assyLevelKeyPath.split(pathSeparator(devider));

        // Every distinct segment is counted against the whole array, though only the entry for key
        // is read at the end.
        Set<String> levelKeys = new HashSet<>();
        levelKeys.addAll(Arrays.asList(assyKeyPathArg));

        for (String k : levelKeys) {
            for (String string : assyKeyPathArg) {
                if (k.equals(string)) {
                    if (frequency.containsKey(k)) {
                        frequency.put(k, frequency.get(k) + 1);
                    } else {
                        frequency.put(k, 1);
                    }
                }
            }
        }
        return frequency.getOrDefault(key, 0);
    }
    
    /**
     * Precondition: the assembly has an AssemblyNode parent, because the parent returned by
     * getParent is dereferenced at once.
     */
    public boolean isParentAssemblyLevelAssigned(AssemblyNode assembly,
            ParameterContext context) {
        AssemblyNode parentAssembly = getParent(assembly, AssemblyNode.class);
        boolean result = parentAssembly.getAssemblyLevel() != null;
        if (log.isDebugEnabled()) {
            log.debug("parent assembly of " + assembly.getPathName() + " has "
                    + (result ? "level " 
                            + parentAssembly.getAssemblyLevel().getPathName() 
                            : "NO ALD") + " assigned");
        }
        return result;
    }

    /**
     * Needs one sub-assembly query. Parts are not considered, so an assembly with parts but no
     * sub-assemblies counts as a leaf.
     */
    public boolean isLeaf(AssemblyNode assembly, ParameterContext context) {
        return getSubAssemblies(assembly, context).isEmpty();
    }

    /**
     * Height of the sub-tree: 0 for a node without sub-assemblies, otherwise 1 plus the largest
     * value among the children. Example: A has B and D, and B has C, so C is 0, B is 1, D is 0 and
     * A is 2. offset becomes 1 as soon as one child exists.
     */
    public int getMaxSubLevelDepth(AssemblyNode assembly,
            ParameterContext context) {
        int offset = 0;
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);
        Map<AssemblyNode, Integer> depthCountMap = new HashMap<>();
        for (AssemblyNode assemblyNode : subAssemblies) {
            offset = 1;
            int depth = getMaxSubLevelDepth(assemblyNode, context);
            depthCountMap.put(assemblyNode, depth);
        }
        int max = 0;
        for (Integer count : depthCountMap.values()) {
            max = Math.max(max, count);
        }
        if (log.isDebugEnabled()) {
            log.debug("Max. sub level depth for assembly "
                    + assembly.getPOID().getName() + " is " + max);
        }
        return max + offset;
    }

    /**
     * Resolves the object manager from io and delegates.
     */
    public AssemblyNode findAssemblyNode(InformationObject io,
            String[] namePath, boolean create, ParameterContext context) {
        return findAssemblyNode(getObjectManager(io), namePath, create,
                context);
    }

    /**
     * Looks up a node by the structured name built from namePath. When none exists, create decides
     * between building the whole chain with createAssemblyNode and returning null. When several
     * exist, the first query result is reloaded through the object manager of its own POID.
     */
    public AssemblyNode findAssemblyNode(ObjectManager om, String[] namePath,
            boolean create, ParameterContext context) {
        String name = POID.buildStructuredName(namePath);
        // The filter compares the poid attribute with a POID that carries only the AssemblyNode
        // class name and the structured name; its other fields are empty.
        FilterExpression filter = new FilterExpression(Boolean.class,
                "equals", "poid", new POID("", AssemblyNode.class.getName(),
                        name, ""));
        Query query = om.newQuery(AssemblyNode.class, filter);
        query.setMode(Query.Mode.FULL);
        List<POID<AssemblyNode>> matchingAssemblyPOIDs = (List) query.execute();
        if (matchingAssemblyPOIDs.isEmpty()) {
            if (create) {
                return createAssemblyNode(om, namePath, context);
            } else {
                return null;
            }
        }
        log.info("found existing assembly "
                + matchingAssemblyPOIDs.get(0).print(true));
        return getObjectManager(matchingAssemblyPOIDs.get(0)).getObjectById(
                matchingAssemblyPOIDs.get(0), false);
    }

    /**
     * Starts from the part's first AssemblyNode parent; with create false, that parent (possibly
     * null) is returned unchanged. With create true and no parent, the named node is found or
     * created, added as parent and returned. A parent with another name leads to the same steps. A
     * parent with the same name is kept and returned, and the part is moved to the newest version
     * via updateParent when the version timestamps differ.
     */
    public AssemblyNode findAssemblyNodeFor(Part part, String[] namePath,
            boolean create, ParameterContext context) {
        AssemblyNode assembly = (AssemblyNode) ProjectWorkingSet
                .findFirstParent(part, AssemblyNode.class);
        if (create) {
            // Captured before addParent because addParent may hand back another part object. If
            // the part was committed before and the returned one is not, it is persisted again
            // through the manager for the part's RCID, so the parent change is stored.
            boolean partIsCommitted = part.isCommitted();
            ObjectManager partOM = getObjectManager(part);
            if (assembly == null) {
                assembly = findAssemblyNode(partOM, namePath, create, context);
                part = addParent(part, assembly.getPOID().maskVKey());
                if (partIsCommitted && !part.isCommitted()) {
                    ObjectManager.lookupManagerByRCID(
                            part.getPOID().getRCID()).makePersistent(part);
                }
            } else {
                if (!assembly.getPOID().getName()
                        .equals(POID.buildStructuredName(namePath))) {
                    assembly = findAssemblyNode(partOM, namePath, create,
                            context);
                    part = addParent(part, assembly.getPOID().maskVKey());
                    if (partIsCommitted && !part.isCommitted()) {
                        ObjectManager.lookupManagerByRCID(
                                        part.getPOID().getRCID())
                                .makePersistent(part);
                    }
                } else {
                    // With create true, a missing node is created, so the result is used without a
                    // null check.
                    AssemblyNode newAssembly = findAssemblyNode(partOM,
                            namePath, create, context);
                    // The name matches, but the version may not: the part's parent link is updated
                    // only when the version timestamp of the found node differs from the current
                    // parent's.
                    if (!newAssembly.getPOID().getVTS()
                            .equals(assembly.getPOID().getVTS())) {
                        updateParent(part, newAssembly.getPOID().maskVKey());
                    }
                }
            }
        } else {
            log.info("did not find assembly " + Arrays.asList(namePath));
        }
        return assembly;
    }

    /**
     * Always creates a new node, and any missing ancestors, whether or not a node with that name
     * exists. It then links the part with the same re-persist step as findAssemblyNodeFor.
     */
    public AssemblyNode createAssemblyNodeFor(Part part, String[] namePath,
            ParameterContext context) {
        ObjectManager partOM = getObjectManager(part);
        AssemblyNode assembly = createAssemblyNode(partOM, namePath, context);
        boolean partIsCommitted = part.isCommitted();
        part = addParent(part, assembly.getPOID().maskVKey());
        if (partIsCommitted && !part.isCommitted()) {
            ObjectManager.lookupManagerByRCID(part.getPOID().getRCID())
                    .makePersistent(part);
        }
        return assembly;
    }

    /**
     * Creates the node named by the full path and links it to its parent. The parent is found or
     * created from the path without its last segment, so missing ancestors are built recursively
     * top-down. Example: [B1, S2, P3] creates the node for all three segments and ensures [B1,
     * S2], which in turn ensures [B1]. A one-segment path gets POID.TOP_LEVEL_MARKER as parent.
     * Each ancestor is persisted before its child.
     */
    public AssemblyNode createAssemblyNode(ObjectManager om, String[] namePath,
            ParameterContext context) {
        // create assembly hierarchy from name path
        AssemblyNode assembly = (AssemblyNode) om.createInformationObject(
                AssemblyNode.class, POID.buildStructuredName(namePath));
        POID assyPOID = assembly.getPOID();
        log.info("created new assembly " + assyPOID.print(true));

        if (namePath.length > 1) {
            String[] parentNamePath = new String[namePath.length - 1];
            System.arraycopy(namePath, 0, parentNamePath, 0,
                    namePath.length - 1);

            AssemblyNode parentAssy = findAssemblyNode(om, parentNamePath,
                    true, context);
            addParent(assembly, parentAssy.getPOID().maskVKey());
        } else {
            addParent(assembly, POID.TOP_LEVEL_MARKER);
        }

        om.makePersistent(assembly);
        return assembly;
    }

    /**
     * Sets the level only on a node that has none yet, so an existing level is never replaced
     * here. An empty name or "-" leaves the node untouched.
     */
    public void assignAssemblyLevelDefinition(
            AssemblyNode assembly,
            POID<? extends Shipyard> yardPOID,
            String assyLevelDefName, 
            ValidationReport validationResult,
            ParameterContext context){
        AssemblyLevelDefinition assemblyLevelDefinition = assembly.getAssemblyLevel();
        log.debug("assign assy " + assembly.getPathName() + " with assyLevel " + assyLevelDefName);
        
        if (assemblyLevelDefinition != null)
            return;
        
        if (StringHelper.isNullOrEmpty(assyLevelDefName))
            return;

        if (assyLevelDefName == null || assyLevelDefName.equals("-")) {
            return;
        }

        if (assemblyLevelDefinition != null 
                && assemblyLevelDefinition.getPOID().getObjectName().equals(assyLevelDefName)) {
            return;
        }       

        // look up the object manager of the shipyard
        ObjectManager orgMgr = ObjectManager.lookupManagerByRCID(yardPOID
                .getRCID());

        // The query requires both the common name and the shipyard as parent. With several
        // matches, the first is taken.
        Query q = orgMgr.newQuery(
                AssemblyLevelDefinition.class,
                new FilterExpression(
                        new FilterExpression("commonName",
                                LogicalOperator.EQUALS, assyLevelDefName),
                        LogicalOperator.AND, new FilterExpression("parents",
                        LogicalOperator.CONTAINS, yardPOID.maskVKey())));
        q.setMode(Query.Mode.FULL);

        List<POID<? extends AssemblyLevelDefinition>> assyLevelDefPOIDs 
                = (List) q.execute();
        log.info("found " + assyLevelDefPOIDs.size()
                + " AssemblyLevelDefinitions in Shipyard " + yardPOID.getName()
                + " matching name " + assyLevelDefName);
        POID<? extends AssemblyLevelDefinition> assyLevelDefPOID 
                = CollectionsHelper.isNullOrEmpty(assyLevelDefPOIDs) ? 
                        null : assyLevelDefPOIDs.get(0);

        // When no definition is found and there is no report, the call throws
        // IllegalArgumentException. With a report, a WARN record is added and the node stays
        // unchanged.
        if (assyLevelDefPOID == null) {
            String message = "no AssemblyLevelDefinition matching name "
                    + assyLevelDefName + " for assembly "
                    + assembly.getPOID().getName();
            if (validationResult == null) {
                throw new IllegalArgumentException(message);
            } else {
                validationResult.add(
                        new ValidationRecord(Level.WARN, message));
                return;
            }
        }
        
        orgMgr.getObjectById(assyLevelDefPOID);

        // A committed node is not edited in place: createExtension yields another object, which is
        // persisted and then receives the level. The caller's reference is not replaced, so it
        // still points at the committed object.
        if (assembly.isCommitted()) {
            assembly = createExtension(assembly);
            ObjectManager.lookupManagerByRCID(assembly.getPOID().getRCID())
                    .makePersistent(assembly);
        }

        assembly.setAssemblyLevel(assyLevelDefPOID.maskVKey());
        log.info("assigned " + assyLevelDefPOID.getObjectName()
                    + " to assembly " + assembly.getPOID().getName());            
    }

    /**
     * Resolves a fabrication method by name for the shipyard and sets it on the node, and with it
     * the assembly level. A blank name does nothing, and a name equal to the current method's name
     * returns early.
     */
    public void assignFabricationMethod(AssemblyNode assembly,
            POID<? extends Shipyard> yardPOID,
            String fabMethodName, String patternStr, 
            ValidationReport validationResult,
            ParameterContext context) {
        if (StringHelper.isNullOrEmpty(fabMethodName))
            return;
        
        // With a pattern, a name that matches as a whole is replaced by capture group 1; a name
        // that does not match is used unchanged. Example: pattern FM_(\w+) turns FM_PANEL into
        // PANEL. A pattern that can match must define a group, since group(1) throws
        // IndexOutOfBoundsException otherwise.
        if (StringHelper.isNotEmpty(patternStr)) {
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(fabMethodName);
            if (matcher.matches()) {
                fabMethodName = matcher.group(1);
            }
        }
        FabricationMethod fabMethod = assembly.getFabricationMethod();
        if (fabMethod != null && fabMethod.getPOID().getObjectName().equals(fabMethodName)) {
            return;
        }
        
        // search in the assembly's context first, then in the parent context
        ObjectManager fabOM = getObjectManager(assembly);
        // Name and parent are matched on cn and tgisParent. When the assembly's manager returns
        // nothing, the same filter runs once in the parent context manager. fabOM then refers to
        // that manager for the state checks and the load below.
        FilterExpression filter = new FilterExpression(
            new FilterExpression("cn", LogicalOperator.EQUALS, fabMethodName),
            LogicalOperator.AND,
            new FilterExpression("tgisParent", LogicalOperator.EQUALS, yardPOID.maskVKey()));
        List<POID<FabricationMethod>> fabMethodPOIDs
                = fabOM.executeQuery(FabricationMethod.class, Query.Mode.FULL, filter);
        if (fabMethodPOIDs.isEmpty()) {
            fabOM = fabOM.getParentContextObjectManager();
            if (fabOM != null) {
                fabMethodPOIDs = fabOM.executeQuery(FabricationMethod.class, Query.Mode.FULL, filter);
            }
        }
        log.info("found " + fabMethodPOIDs.size() + " FabricationMethods for Shipyard " + yardPOID.getName() + " matching name " + fabMethodName);
        POID<FabricationMethod> fabricationMethodPOID = null;
        // The first candidate whose ObjectStateTask, run synchronously, reports
        // TG$ObjectState.active wins. Inactive or stateless candidates are skipped, and if none is
        // active the throw-or-warn branch below runs.
        for (POID<? extends InformationObject> fabMethodPOID : fabMethodPOIDs) {
            ObjectStateTask checkActiveTask = new ObjectStateTask(fabMethodPOID, fabOM, null);
            checkActiveTask.run();
            if (checkActiveTask.getObjectState() != null && checkActiveTask.getObjectState().equals(TG$ObjectState.active)) {
                fabricationMethodPOID = (POID<FabricationMethod>)fabMethodPOID;
                break;
            }
        }
        
        // Same reporting rule as assignAssemblyLevelDefinition: throw without a report, or add a
        // WARN record and return with one.
        if (fabricationMethodPOID == null) {
            String message = "no active FabricationMethod matching name " + fabMethodName + " for assembly " + assembly.getPOID().getName();
            if (validationResult == null) {
                throw new IllegalArgumentException(message);
            } else {
                validationResult.add(new ValidationRecord(Level.WARN, message));
                return;
            }
        }

        fabMethod = (FabricationMethod) fabOM.getObjectById(fabricationMethodPOID);
        assembly.setFabricationMethod(fabricationMethodPOID.maskVKey());

        // the assembly level is the fabrication method's parent level definition
        POID<AssemblyLevelDefinition> assyLevelPOID =
                ProjectWorkingSet.findFirstParentPOID(fabMethod, 
                        AssemblyLevelDefinition.class);
        // Overwrites any existing level, unlike assignAssemblyLevelDefinition, and edits the node
        // in place even if it is committed. Precondition: the method has an
        // AssemblyLevelDefinition parent, because the looked-up POID is used without a null check.
        assembly.setAssemblyLevel(assyLevelPOID.maskVKey());
    }

    /**
     * Returns true when there is no method or its general preconditions hold for the assembly.
     * Otherwise the message lists the Expression texts of all precondition rules joined by " && ".
     * Without a report it throws IllegalArgumentException; with one it adds an error, not a
     * warning as the assign methods do, and returns false.
     */
    public boolean validateFabricationMethod(AssemblyNode assembly,
            ValidationReport validationReport, ParameterContext context)
            throws IllegalArgumentException {
        FabricationMethod fabMethod = assembly.getFabricationMethod();
        if (fabMethod == null) {
            return true;
        }
        FabricationMethodToolBox fabTB = (FabricationMethodToolBox) ToolBox
                .getInstance(FabricationMethodToolBox.class);
        if (fabTB.evaluateGeneralPreconditions(fabMethod, assembly, context)) {
            return true;
        }
        Set<Rule> preconditionsRules = Optional
                .ofNullable(fabMethod.getPreconditionsRuleset())
                .map(RuleSet::getRules).orElse(Collections.emptySet());
        StringBuilder s = new StringBuilder();
        for (Rule preconditionsRule : preconditionsRules) {
            List<ParametricFunction> conditions = Optional.ofNullable(
                    preconditionsRule.getConditions()).orElse(
                    Collections.emptyList());
            for (ParametricFunction condition : conditions) {
                if (s.length() > 0) {
                    s.append(" && ");
                }
                if (condition instanceof Expression) {
                    s.append(((Expression) condition).getExpression());
                }
            }
        }
        String message = "assembly " + assembly.getPathName()
                + " does not fulfill the preconditions " + s.toString()
                + " of FabricationMethod " + fabMethod.getPathName();
        if (validationReport == null) {
            throw new IllegalArgumentException(message);
        }
        validationReport.addError(message);
        return false;
    }

    /**
     * Null whenever getMass is null; otherwise the mass converted by UnitHelper.toWeight.
     */
    public WeightMeasure getWeight(AssemblyNode assemblyNode,
            ParameterContext context) {
        return Optional.ofNullable(getMass(assemblyNode, context))
                .map(UnitHelper::toWeight).orElse(null);
    }
    
    /**
     * These mode rules are reused by the value getters below. useCalcValue computes, and
     * useStoredEstimatedValue returns the stored estimate, which may be null. estOverrideCalc
     * returns the estimate if present and computes otherwise. Any other non-null mode except
     * doNotCalculate computes, while null and doNotCalculate give null.
     */
    public MassMeasure getMass(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getTotalMassCalculated(assemblyNode, context);

        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getEstimatedMass();

        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            MassMeasure totalMassEstimated = assemblyNode.getEstimatedMass();
            return totalMassEstimated == null
                    ? getTotalMassCalculated(assemblyNode, context)
                    : totalMassEstimated;

        } else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getTotalMassCalculated(assemblyNode, context);
        } else {
            return null;
        }
    }

    /**
     * Runs calculateTotalMass inside a CalcTx for the totalMass key. A failed transaction surfaces
     * as IllegalStateException carrying its error; otherwise the transaction's result is returned.
     */
    @PersistentCacheable
    public MassMeasure getTotalMassCalculated(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.CalcTx<MassMeasure, CalculatedProperties> cTx 
                = ToolBox.CalcTx.newCalcTx(assemblyNodeCalcConfig, assemblyNode, 
                        CalculatedAssemblyNodePropertyKeys.totalMass, 
                        cp -> calculateTotalMass(cp, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }
    
    /**
     * An assembly with neither parts nor sub-assemblies returns its estimate, or 0 plus a WARN
     * record when there is none. Otherwise the result is the direct parts' mass plus getMass of
     * each sub-assembly, so the mode applies again at every level. Example: parts weighing 120 and
     * sub-assemblies of 300 and 80 give 500.
     */
    private MassMeasure calculateTotalMass(CalculatedProperties cp, AssemblyNode assemblyNode, 
            ParameterContext context) {
        double massValue = 0D;
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assemblyNode,
                context);
        Set<? extends Part> parts = getParts(assemblyNode, context);

        if (CollectionsHelper.isNullOrEmpty(subAssemblies)
                && CollectionsHelper.isNullOrEmpty(parts)) {
            if (assemblyNode.getEstimatedMass() == null) {
                ValidationRecord record = new ValidationRecord(Level.WARN,
                        "no estimated weight specified for (empty) assembly "
                        + assemblyNode.getPathName());
                getBulletin().add(record);
                return MassMeasure.valueOf(massValue);
            } else {
                return assemblyNode.getEstimatedMass();
            }
        }

        massValue += Optional.ofNullable(getTotalMassOfParts(assemblyNode, context))
                .map(MassMeasure::doubleValue).orElse(0D);
        if (CollectionsHelper.isNotEmpty(subAssemblies)) {
            for (AssemblyNode assy : subAssemblies) {
                // Precondition: getMass of each sub-assembly is non-null under the current mode. A
                // missing estimate with useStoredEstimatedValue, or the doNotCalculate mode, fails
                // here.
                double subAssyMass = getMass(assy, context).doubleValue();
                if (log.isDebugEnabled()) {
                    ValidationRecord rec = new ValidationRecord(Level.DEBUG, "assembly "
                            + assy.getPathName() + " - mass: " + subAssyMass);
                    getBulletin().add(rec);
                }
                massValue += subAssyMass;
            }
        }
        
        MassMeasure totalMass = new MassMeasure(massValue);
        log.info("total mass of " + assemblyNode.getPathName() + ": " + totalMass);
        return totalMass;
    }

    /**
     * Sums the direct parts only and never returns null. A part without stored mass is calculated
     * from geometry by PartToolBox, with an INFO record, and a null result counts as 0. Example: a
     * stored 50, a calculated 20 and a calculated null give 70.
     */
    public MassMeasure getTotalMassOfParts(AssemblyNode assemblyNode,
            ParameterContext context) {
        Set<? extends Part> parts = getParts(assemblyNode, context);
        double mass = 0;
        ValidationReport bulletin = getBulletin(context);
        if (CollectionsHelper.isNotEmpty(parts)) {
            for (Part part : parts) {
                if (part.getMass() == null) {
                    bulletin.add(new ValidationRecord(Level.INFO, "part "
                            + part.getPOID()
                            + " has no explicit weight information, trying to calculate from geometry"));
                    // part has no (valid) weight value --> calc. from geometry
                    MassMeasure calculatedMass = ToolBox.getInstance(PartToolBox.class).getMassCalculated(part, context);
                    mass += Optional.ofNullable(calculatedMass)
                            .map(MassMeasure::doubleValue).orElse(0D);

                } else {
                    if (log.isDebugEnabled()) {
                        bulletin.add(new ValidationRecord(Level.DEBUG, "part "
                                + part.getPOID().getName() + " mass: "
                                + part.getWeight()));
                    }
                    mass += part.getMass().doubleValue();
                }
            }
        }
        return MassMeasure.valueOf(mass);
    }
    
    /**
     * Same mode rules as getMass, using the stored estimated surface area.
     */
    public AreaMeasure getTotalSurfaceArea(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getTotalSurfaceAreaCalculated(assemblyNode, context);

        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getEstimatedSurfaceArea();

        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            AreaMeasure estimatedSurfaceArea = assemblyNode.getEstimatedSurfaceArea();
            return estimatedSurfaceArea == null
                    ? getTotalSurfaceAreaCalculated(assemblyNode, context)
                    : estimatedSurfaceArea;

        } else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getTotalSurfaceAreaCalculated(assemblyNode, context);
        } else {
            return null;
        }
    }
    
    /**
     * Same transaction pattern as getTotalMassCalculated, for the area key.
     */
    @PersistentCacheable
    public AreaMeasure getTotalSurfaceAreaCalculated(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.CalcTx<AreaMeasure, CalculatedProperties> cTx 
                = ToolBox.CalcTx.newCalcTx(assemblyNodeCalcConfig, assemblyNode, 
                        CalculatedAssemblyNodePropertyKeys.area, 
                        cp -> calculateSurfaceArea(cp, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }
    
    /**
     * An empty assembly returns its estimate, or null plus a WARN record, unlike mass, which falls
     * back to 0. Otherwise each direct part's area is always calculated by PartToolBox, ignoring
     * stored values, and parts without area get an ERROR record and are skipped. Each sub-assembly
     * adds getTotalSurfaceArea, with null counted as 0.
     */
    private AreaMeasure calculateSurfaceArea(CalculatedProperties cp, AssemblyNode assemblyNode, 
            ParameterContext context) {
        AreaMeasure area = null;
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assemblyNode, context);
        Set<? extends Part> parts = getParts(assemblyNode, context);

        if (CollectionsHelper.isNullOrEmpty(parts)
                && CollectionsHelper.isNullOrEmpty(subAssemblies)) {
            if (assemblyNode.getEstimatedSurfaceArea() == null) {
                ValidationRecord record = new ValidationRecord(Level.WARN,
                        "no estimated area for (empty) assembly "
                        + assemblyNode.getPathName());
                getBulletin().add(record);
                return area;
            } else {
                return assemblyNode.getEstimatedSurfaceArea();
            }
        }

        double areaValue = 0D;
        if (CollectionsHelper.isNotEmpty(parts)) {
            for (Part part : parts) {
                AreaMeasure calculatedSurfaceArea = 
                        ToolBox.getInstance(PartToolBox.class).getSurfaceAreaCalculated(part, context);
                if (calculatedSurfaceArea == null) {
                    getBulletin().add(new ValidationRecord(Level.ERROR, part.getAPIClass()
                            .getSimpleName()
                            + " "
                            + part.getPathName() + " has no area information"));
                } else {
                    if (log.isDebugEnabled()) {
                        getBulletin().add(
                                new ValidationRecord(Level.DEBUG, part.getAPIClass()
                                .getSimpleName()
                                + " "
                                + part.getPOID().getName()
                                + " area: "
                                + calculatedSurfaceArea));
                    }
                    areaValue += calculatedSurfaceArea.doubleValue();
                }
            }
        }
        for (AssemblyNode assy : subAssemblies) {
            areaValue += Optional.ofNullable(getTotalSurfaceArea(assy, context))
                    .map(AreaMeasure::doubleValue).orElse(0D);
        }

        area = new AreaMeasure(areaValue);
        return area;
    }

    /**
     * Same mode rules as getMass, using the stored estimated volume.
     */
    public VolumeMeasure getTotalVolume(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getTotalVolumeCalculated(assemblyNode, context);

        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getEstimatedVolume();

        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            VolumeMeasure estimatedVolume = assemblyNode.getEstimatedVolume();
            return estimatedVolume == null
                    ? getTotalVolumeCalculated(assemblyNode, context)
                    : estimatedVolume;

        } else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getTotalVolumeCalculated(assemblyNode, context);
        } else {
            return null;
        }
    }
    
    @PersistentCacheable
    public VolumeMeasure getTotalVolumeCalculated(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.CalcTx<VolumeMeasure, CalculatedProperties> cTx = ToolBox.CalcTx.newCalcTx(
                assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.volume,
                cp -> calculateVolume(cp, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * Same scheme as calculateSurfaceArea, with part volumes. An empty assembly returns its
     * estimate, possibly null with a WARN record, and parts with no volume are recorded and
     * skipped. Sub-assemblies add getTotalVolume, with null counted as 0. getParts ignores its
     * context, so the null passed there changes nothing.
     */
    private VolumeMeasure calculateVolume(CalculatedProperties cp, AssemblyNode assembly, ParameterContext context) {
        VolumeMeasure volume;
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);
        Set<? extends Part> parts = getParts(assembly, null);

        if (CollectionsHelper.isNullOrEmpty(parts)
                && CollectionsHelper.isNullOrEmpty(subAssemblies)) {

            volume = assembly.getEstimatedVolume();
            if (assembly.getEstimatedVolume() == null) {
                ValidationRecord record = new ValidationRecord(Level.WARN,
                        "no estimated volume for (empty) assembly " + assembly.getPathName());
                getBulletin().add(record);
            }
        } else {

            double volumeValue = 0D;
            if (CollectionsHelper.isNotEmpty(parts)) {
                for (Part part : parts) {
                    VolumeMeasure calculatedVolumeOfPart = ToolBox.getInstance(PartToolBox.class).getVolumeCalculated(part, context);
                    if (calculatedVolumeOfPart == null) {
                        getBulletin().add(new ValidationRecord(Level.ERROR, part.getAPIClass().getSimpleName() + " " + part.getPathName() + " has no area information"));
                    } else {
                        if (log.isDebugEnabled()) {
                            getBulletin().add(new ValidationRecord(Level.DEBUG, part.getAPIClass().getSimpleName() + " " + part.getPOID().getName() + " area: " + calculatedVolumeOfPart));
                        }
                        volumeValue += calculatedVolumeOfPart.doubleValue();
                    }
                }
            }
            for (AssemblyNode assy : subAssemblies) {
                volumeValue += Optional.ofNullable(getTotalVolume(assy, context))
                        .map(VolumeMeasure::doubleValue).orElse(0D);
            }

            volume = new VolumeMeasure(volumeValue);
        }
        return volume;
    }
    
    /**
     * Same mode choices as getMass, but any runtime exception from the calculation is caught,
     * logged at info and turned into null, whereas getWeldLength lets it through. The call after
     * the switch is reached only by a mode constant the switch does not list, and it sits outside
     * the try.
     */
    public LengthMeasure getTotalWeldLength(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == null) {
            return null;
        }
        try {
            switch (calculationMode) {
                case useCalcValue:
                    return getTotalWeldLengthCalculated(assemblyNode, context);
                case useStoredEstimatedValue:
                    return assemblyNode.getEstimatedTotalWeldLength();
                case estOverrideCalc:
                    LengthMeasure estimatedTotalWeldLength = assemblyNode.getEstimatedTotalWeldLength();
                    return estimatedTotalWeldLength == null
                            ? getTotalWeldLengthCalculated(assemblyNode, context)
                            : estimatedTotalWeldLength;
                case doNotCalculate:
                    return null;
            }
        } catch (RuntimeException ex) {
            log.info("total weld length of assembly "
                    + assemblyNode.getPathName() + " cannot be calculated: "
                    + ex.getMessage());
            return null;
        }
        return getTotalWeldLengthCalculated(assemblyNode, context);
    }

    /**
     * Transaction for the totalWeldLength key, typed on the preparation description.
     */
    public LengthMeasure getTotalWeldLengthCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<LengthMeasure, AssemblyProductionPrepDescription> cTx
                = ToolBox.CalcTx.newCalcTx(assemblyNodeCalcConfig, assemblyNode, 
                        CalculatedAssemblyNodePropertyKeys.totalWeldLength, 
                        appd -> calculateTotalWeldLength(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }
    
    /**
     * Own weld length plus getWeldLength of each direct sub-assembly, so only one level below is
     * included and the sub-assemblies' own totals are not used. Example: own 12.5 and
     * sub-assemblies of 4 and 3.5 give 20. A null weld length from any of them stops the sum with
     * an exception.
     */
    private LengthMeasure calculateTotalWeldLength(AssemblyProductionPrepDescription appd, 
            AssemblyNode assembly, ParameterContext context) {
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);

        double totalWeldLengthValue = getWeldLength(assembly, context).doubleValue();
        for (AssemblyNode assy : subAssemblies) {
            totalWeldLengthValue += getWeldLength(assy, context).doubleValue();
        }

        LengthMeasure totalWeldLength = new LengthMeasure(totalWeldLengthValue);
        return totalWeldLength;
    }
    
    public LengthMeasure getWeldLength(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getWeldLengthCalculated(assemblyNode, context);

        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getEstimatedWeldLength();

        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            LengthMeasure estimatedWeldLength = assemblyNode.getEstimatedWeldLength();
            return estimatedWeldLength == null
                    ? getWeldLengthCalculated(assemblyNode, context)
                    : estimatedWeldLength;

        } else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getWeldLengthCalculated(assemblyNode, context);
        } else {
            return null;
        }
    }
    
    public LengthMeasure getWeldLengthCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<LengthMeasure, AssemblyProductionPrepDescription> cTx
                = ToolBox.CalcTx.newCalcTx(assemblyNodeCalcConfig, assemblyNode, 
                        CalculatedAssemblyNodePropertyKeys.weldLength, 
                        appd -> calculateWeldLength(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * Null when getWeldTable gives null: null mode, stored-estimate mode, doNotCalculate or a
     * failed table calculation. An empty table gives 0, and every weld must have a length,
     * otherwise IllegalStateException names the weld. The table comes from a second transaction
     * nested inside this one.
     */
    private LengthMeasure calculateWeldLength(AssemblyProductionPrepDescription appd,
            AssemblyNode assembly, ParameterContext context) {
        LengthMeasure totalWeldLength = null;
        List<Weld> weldTable = getWeldTable(assembly, context );
        if (weldTable != null) {
            double weldLengthValue = 0D;
            for (Weld weld : weldTable) {
                weldLengthValue += Optional.ofNullable(weld.getLength())
                        .map(LengthMeasure::doubleValue)
                        .orElseThrow(
                                () -> new IllegalStateException("weld "
                                        + weld.getPathName()
                                        + " has no valid geometry"));
            }
            totalWeldLength = new LengthMeasure(weldLengthValue);
        }
        return totalWeldLength;
    }

    /**
     * Right side of the weld table pair. Stored-estimate mode gives null because there is no
     * stored table, and estOverrideCalc always calculates. Failures are logged and yield null.
     */
    public List<WeldedJoint> getWeldedJointTable(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == null) {
            return null;
        }
        try {
            switch (calculationMode) {
                case useCalcValue:
                    return calculateWeldTables(assemblyNode, context)
                            .getRight();
                case useStoredEstimatedValue:
                    return null;
                case estOverrideCalc:
                    return calculateWeldTables(assemblyNode, context)
                            .getRight();
                case doNotCalculate:
                    return null;
            }
        } catch (RuntimeException ex) {
            log.info("welded joint table of assembly "
                    + assemblyNode.getPathName() + " cannot be calculated: "
                    + ex.getMessage());
            return null;
        }
        return calculateWeldTables(assemblyNode, context).getRight();
    }

    /**
     * Left side of the same pair as getWeldedJointTable, with the same mode and failure handling.
     * Both read the weldTables transaction, which computes welds and joints together.
     */
    public List<Weld> getWeldTable(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == null) {
            return null;
        }
        try {
            switch (calculationMode) {
                case useCalcValue:
                return calculateWeldTables(assemblyNode, context).getLeft();
                case useStoredEstimatedValue:
                    return null;
                case estOverrideCalc:
                return calculateWeldTables(assemblyNode, context).getLeft();
                case doNotCalculate:
                    return null;
            }
        } catch (RuntimeException ex) {
            log.info("total weld length of assembly "
                    + assemblyNode.getPathName() + " cannot be calculated: "
                    + ex.getMessage());
            return null;
        }
        return calculateWeldTables(assemblyNode, context).getLeft();
    }
    
    /**
     * Transaction for the weldTables key; its result pairs welds (left) with welded joints
     * (right).
     */
    private Pair<List<Weld>, List<WeldedJoint>> calculateWeldTables(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.CalcTx<Pair<List<Weld>, List<WeldedJoint>>, AssemblyProductionPrepDescription> cTx
                = ToolBox.CalcTx.newCalcTx(assemblyNodeCalcConfig, assemblyNode,
                        CalculatedAssemblyNodePropertyKeys.weldTables, 
                        appd -> calculateWelds(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * Asks the preparation description toolbox for welds between every part pair, between each
     * part and each direct sub-assembly, and between sub-assemblies. Those calls return joints on
     * the left and welds on the right, and this method swaps them into the returned pair. The
     * current joint count is passed on each call, so each call knows how many joints came before
     * it. With neither parts nor sub-assemblies, both lists are empty.
     */
    private Pair<List<Weld>, List<WeldedJoint>> calculateWelds(AssemblyProductionPrepDescription assyProdPrepDescr, 
            AssemblyNode assembly, ParameterContext context) {
        List<Weld> weldTable = new ArrayList<>();
        List<WeldedJoint> weldedJoints = new ArrayList<>();
        Set<? extends Part> parts = getParts(assembly, context);
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);
        
        if (CollectionsHelper.isNotEmpty(parts) || CollectionsHelper.isNotEmpty(subAssemblies)) {
            // Works on a copy, so the set from getParts is untouched. Parts leave the copy only
            // through partIterator.remove after the inner loop, which keeps the outer iteration
            // valid.
            Set<? extends Part> tempParts = new HashSet<>(parts);
            Iterator<? extends Part> partIterator = tempParts.iterator();
            
            // each part is removed after processing so every part pair is handled once
            while (partIterator.hasNext()) {
                Part part1 = partIterator.next();
                // Because processed parts have been removed, each unordered part pair is seen
                // once. Example: parts a, b and c give a-b and a-c, then b-c.
                for (Part part2 : tempParts) {
                    if (part2 != part1) {
                        Pair<List<WeldedJoint>, List<Weld>> weldTables = 
                        	appdTB.getWeldsBetweenParts(assyProdPrepDescr, part1, part2, weldedJoints.size(), context);
                        weldedJoints.addAll(weldTables.getLeft());
                        weldTable.addAll(weldTables.getRight());
                    }
                }
                for (AssemblyNode subAssy : subAssemblies) {
                    Pair<List<WeldedJoint>, List<Weld>> weldTables = 
                        	appdTB.getWeldsBetweenPartAndAssembly(assyProdPrepDescr, part1, subAssy, weldedJoints.size(), context);
                    weldedJoints.addAll(weldTables.getLeft());
                    weldTable.addAll(weldTables.getRight());
                }
                partIterator.remove();
            }
        
            // Sub-assembly pairs run in both orders. Example: 3 parts and 2 sub-assemblies give 3
            // part pairs, 6 part-to-assembly calls and 2 assembly calls.
            for (AssemblyNode subAssy1 : subAssemblies) {
                for (AssemblyNode subAssy2 : subAssemblies) {
                    if (subAssy1 != subAssy2) {
                        Pair<List<WeldedJoint>, List<Weld>> weldTables = 
                        appdTB.getWeldsBetweenAssemblies(assyProdPrepDescr, subAssy1, subAssy2, weldedJoints.size(), context);
                        weldedJoints.addAll(weldTables.getLeft());
                        weldTable.addAll(weldTables.getRight());
                    }
                }
            }
        }
        return Pair.of(weldTable, weldedJoints);
    }

    /**
     * No estimate path: every mode except null and doNotCalculate computes. The mode still matters
     * inside, through getWorkDuration.
     */
    public TimeMeasure getTotalWorkDuration(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == null || calculationMode == ToolBox.ValueCalculationMode.doNotCalculate) {
            return null;
        } else {
            return getTotalWorkDurationCalculated(assemblyNode, context);
        }
    }
    
    public TimeMeasure getTotalWorkDurationCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<TimeMeasure, AssemblyProductionPrepDescription> cTx = ToolBox.CalcTx.newCalcTx(
                assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.totalWorkDuration,
                appd -> calculateTotalWorkDuration(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }
    
    /**
     * Own duration plus getWorkDuration of each direct sub-assembly. A null anywhere makes the
     * whole total null rather than partial. Example: own 8 and sub-assemblies of 3 and 5 give 16;
     * if one sub-assembly has no duration, the result is null.
     */
    private TimeMeasure calculateTotalWorkDuration(AssemblyProductionPrepDescription appd, AssemblyNode assembly, ParameterContext context) {
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);
        
        Double totalWorkDurationValue = Optional.ofNullable(getWorkDuration(assembly, context))
                .map(TimeMeasure::doubleValue).orElse(null);
        if (totalWorkDurationValue == null) {
            return null;
        }
        for (AssemblyNode assy : subAssemblies) {
            Double workDuration = Optional.ofNullable(getWorkDuration(assy, context))
                    .map(TimeMeasure::doubleValue).orElse(null);
            if (workDuration == null) {
                return null;
            }
            totalWorkDurationValue += workDuration;
        }

        TimeMeasure totalWorkDuration = new TimeMeasure(totalWorkDurationValue);
        return totalWorkDuration;
    }
    
    /**
     * Same mode rules as getMass, with the planned duration as the estimate.
     */
    public TimeMeasure getWorkDuration(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();
        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getWorkDurationCalculated(assemblyNode, context);
        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getPlannedDuration();
        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            TimeMeasure estimatedWorkDuration = assemblyNode.getPlannedDuration();
            return estimatedWorkDuration == null
                    ? getWorkDurationCalculated(assemblyNode, context)
                    : estimatedWorkDuration;
        } 
        else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getWorkDurationCalculated(assemblyNode, context);
        }
        return null;  
    }
    
    public TimeMeasure getWorkDurationCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<TimeMeasure, AssemblyProductionPrepDescription> cTx = ToolBox.CalcTx.newCalcTx(
                assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.workDuration,
                appd -> calculateWorkDuration(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * Delegates to ActivityDescriptionToolBox; the preparation description passed by the
     * transaction is not used.
     */
    private TimeMeasure calculateWorkDuration(AssemblyProductionPrepDescription appd, AssemblyNode assembly, ParameterContext context) {
        return ToolBox.getInstance(ActivityDescriptionToolBox.class).getWorkDuration(assembly, context);
    }

    /**
     * Same shape as getTotalWorkDuration, for work effort.
     */
    public TimeMeasure getTotalWorkEffort(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == null || calculationMode == ToolBox.ValueCalculationMode.doNotCalculate) {
            return null;
        } else {
            return getTotalWorkEffortCalculated(assemblyNode, context);
        }
    }
    
    public TimeMeasure getTotalWorkEffortCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<TimeMeasure, AssemblyProductionPrepDescription> cTx = ToolBox.CalcTx.newCalcTx(
                assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.totalWorkEffort,
                appd -> calculateTotalWorkEffort(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }
    
    /**
     * Same aggregation as calculateTotalWorkDuration, using getWorkEffort: own effort plus the
     * direct sub-assemblies, or null if any is missing.
     */
    private TimeMeasure calculateTotalWorkEffort(AssemblyProductionPrepDescription appd, AssemblyNode assembly, ParameterContext context) {
        Set<AssemblyNode> subAssemblies = getSubAssemblies(assembly, context);
        
        Double totalWorkEffortValue = Optional.ofNullable(getWorkEffort(assembly, context))
                .map(TimeMeasure::doubleValue).orElse(null);
        if (totalWorkEffortValue == null) {
            return null;
        }
        for (AssemblyNode assy : subAssemblies) {
            Double workEffort = Optional.ofNullable(getWorkEffort(assy, context))
                    .map(TimeMeasure::doubleValue).orElse(null);
            if (workEffort == null) {
                return null;
            }
            totalWorkEffortValue += workEffort;
        }

        TimeMeasure totalWorkEffort = new TimeMeasure(totalWorkEffortValue);
        return totalWorkEffort;
    }

    /**
     * Same mode rules as getMass, with the planned work effort as the estimate.
     */
    public TimeMeasure getWorkEffort(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();
        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getWorkEffortCalculated(assemblyNode, context);
        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
            return assemblyNode.getPlannedWorkEffort();
        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            TimeMeasure estimatedWorkDuration = assemblyNode.getPlannedWorkEffort();
            return estimatedWorkDuration == null
                    ? getWorkEffortCalculated(assemblyNode, context)
                    : estimatedWorkDuration;
        } 
        else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getWorkEffortCalculated(assemblyNode, context);
        }
        return null;  
    }
    
    public TimeMeasure getWorkEffortCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<TimeMeasure, AssemblyProductionPrepDescription> cTx = ToolBox.CalcTx.newCalcTx(
               assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.workEffort,
                appd -> calculateWorkEffort(appd, assemblyNode, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    private TimeMeasure calculateWorkEffort(AssemblyProductionPrepDescription appd, AssemblyNode assembly, ParameterContext context) {
        return ToolBox.getInstance(ActivityDescriptionToolBox.class).getWorkEffort(assembly, context);
    }
   
    /**
     * Stored-estimate mode gives null because no stored table exists. estOverrideCalc, and every
     * other non-null mode except doNotCalculate, computes.
     */
    public List<WorkPlanItem> getWorkPlanTable(AssemblyNode assemblyNode,
            ParameterContext context) {
        ToolBox.ValueCalculationMode calculationMode = getCalculationMode();

        if (calculationMode == ToolBox.ValueCalculationMode.useCalcValue) {
            return getWorkPlanTableCalculated(assemblyNode, context);

        } else if (calculationMode == ToolBox.ValueCalculationMode.useStoredEstimatedValue) {
             return null;

        } else if (calculationMode == ToolBox.ValueCalculationMode.estOverrideCalc) {
            return getWorkPlanTableCalculated(assemblyNode, context);

        } else if (calculationMode != null
                && calculationMode != ToolBox.ValueCalculationMode.doNotCalculate) {
            return getWorkPlanTableCalculated(assemblyNode, context);
        } else {
            return null;
        }
    }

    /**
     * Transaction for the workPlanItemTable key; items are created under the preparation
     * description it supplies.
     */
    public List<WorkPlanItem> getWorkPlanTableCalculated(AssemblyNode assemblyNode, ParameterContext context) {
        ToolBox.CalcTx<List<WorkPlanItem>, AssemblyProductionPrepDescription> cTx = ToolBox.CalcTx.newCalcTx(
                assemblyNodeCalcConfig, assemblyNode, CalculatedAssemblyNodePropertyKeys.workPlanItemTable, 
                appd -> calculateWorkPlanTable(assemblyNode, appd, context));
        cTx.execute();
        if (cTx.hasFailed()) {
            throw new IllegalStateException(cTx.getError());
        }
        return cTx.getResult();
    }

    /**
     * This method creates a WorkPlan for an assembly node.
     * If an ALD is assigned, work centers and process templates will be analyzed
     * to determine and create work plan items for activities.
     * If an assembly node has for instance two work centers, and the work centers
     * have for instance 2 activities for each activity a work plan item will be created
     * 
     * @param assembly
     * @param assyProdPrepDescr
     * @param context
     * @return 
     */
    private List<WorkPlanItem> calculateWorkPlanTable(AssemblyNode assembly, 
            AssemblyProductionPrepDescription assyProdPrepDescr, 
            ParameterContext context) {
        List<WorkPlanItem> workPlan = null;
        
        // The level is reloaded through the assembly's object manager before its preferred
        // facilities are read.
        ProductionTypeDefinition level = assembly.getAssemblyLevel();
        
        if (level != null) {
            level = (ProductionTypeDefinition) getObjectManager(assembly).getObjectById(level);
        }

        // Only preferred facilities that are WorkCenter instances count. A missing level or
        // facility list yields an empty list and the fallback branch.
        List<WorkCenter> workCenters
                = Optional.ofNullable(level)
                .map(ProductionTypeDefinition::getPreferredFacilities)
                .map(pf -> pf.stream()
                        .filter(f -> f instanceof WorkCenter).map(WorkCenter.class::cast)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
        
        // fallback behaviour
        if (workCenters.isEmpty()) {
            // In the fallback, explicit or planned fabrication methods and a planned facility are
            // rejected with UnsupportedOperationException. Otherwise a single item named by the
            // assembly's path carries its planned duration and effort, when set.
            if (assembly.getFabricationMethod() != null || 
                assembly.getPlannedFabricationMethod() != null) {
                throw new UnsupportedOperationException("work plan from explicit facility "
                        + "and/or facility method is not implemented yet");
            }
            if (assembly.getPlannedFacility() != null) {
                throw new UnsupportedOperationException("work plan from explicit facility "
                        + "and/or facility method is not implemented yet");
            }
            // fall back onto default behavior
            workPlan = new ArrayList<>();
            WorkPlanItem  workPlanItem = (WorkPlanItem)ObjectManager.createClusteredObject(
                        WorkPlanItem.class, 
                        assyProdPrepDescr,
                        assembly.getPathName());

            if (assembly.getPlannedDuration() != null) {
                workPlanItem.setDuration(assembly.getPlannedDuration());
            }
            if (assembly.getPlannedWorkEffort() != null) {
                workPlanItem.setWorkEffort(assembly.getPlannedWorkEffort());
            }
            workPlan.add(workPlanItem);
        } else {
            // iterate over every given WorkCenter (facility)
            workPlan = new ArrayList<>();
            for (WorkCenter workCenter : workCenters) {

                // Get available activities
                List<? extends ActivityTemplate> activities = Optional.ofNullable(workCenter.getProcessDescription())
                        .map(ProcessTemplate::getActivities).orElse(new ArrayList<>());
                // One item per activity template of each work center's process. Example: two work
                // centers with two activities each give four items, less any skipped below.
                for (ActivityTemplate activityTemplate : activities) {
                    // Picks any activity description of the template whose forActivity holds a
                    // template with the same path name.
                    ActivityDescription activityDesc
                            = Optional.ofNullable(activityTemplate.getActivityDescriptions())
                            .map(actDescs -> actDescs.stream()
                                    .filter(actDesc -> (boolean) Optional.ofNullable(actDesc.getForActivity())
                                    .map(acts -> acts.stream()
                                            .anyMatch(act -> act.getPathName().equals(activityTemplate.getPathName())))
                                    .orElse(false))
                                    .findAny().orElse(null)
                            ).orElse(null);
                    // Without such a description, the assembly itself serves, but only if its
                    // forActivity is null or contains the template's masked POID; otherwise the
                    // activity is skipped. Example: an assembly whose forActivity holds only a
                    // welding template skips a grinding template.
                    if (activityDesc == null) {
                        POID actTemplPOID = activityTemplate.getPOID().maskVKey();
                        boolean match = Optional.ofNullable(assembly.getForActivity())
                            .map(acts -> acts.stream()
                            .map(ObjectInstance::getPOID)
                            .anyMatch(poid -> poid.equals(actTemplPOID))).orElse(true);
                        if (!match) {
                            continue;
                        }
                        activityDesc = assembly;
                    }
                    WorkPlanItem workPlanItem
                            = (WorkPlanItem) ObjectManager
                            .createClusteredObject(
                                    WorkPlanItem.class,
                                    assyProdPrepDescr,
                                    activityTemplate.getPathName());
                    // The method is the assembly's fabrication method when the assembly serves as
                    // the description. Otherwise, or when that is null, it is the planned
                    // fabrication method of the description.
                    FabricationMethod fabMethod = activityDesc instanceof AssemblyNode ?
                    		((AssemblyNode)activityDesc).getFabricationMethod() : null;
                    if (fabMethod == null) {
                    	fabMethod = activityDesc.getPlannedFabricationMethod();
                    }
                    // The work-effort rules are evaluated against the assembly, not the activity
                    // description. A result key duration or workEffort sets that value, and either
                    // one counts as a hit. So a map holding only workEffort 6 sets the effort to
                    // 6, leaves the duration empty and skips the planned-value fallback.
                    if (fabMethod != null) {
                    	RuleSet ruleSet = fabMethod.getWorkEffortRuleset();
                    	Map<String, Parameter> resultMap 
                    		= fabMethodTB.evaluateWorkEffortRules(fabMethod, assembly, ruleSet, context);
                    	if (log.isDebugEnabled()) {
                    		log.debug("calculated workPlanTable: " + resultMap.toString());
                    	}
                    	boolean hasDurationValue = false;
                    	for (String paramName : resultMap.keySet()) {
                    		if (paramName.equals("duration")) {
                    			Parameter param = resultMap.get(paramName);
                    			workPlanItem.setDuration(
                    					new TimeMeasure(param.getDoubleValue()));
                    			hasDurationValue = true;
                    		}
                    		if (paramName.equals("workEffort")) {
                    			Parameter param = resultMap.get(paramName);
                    			workPlanItem.setWorkEffort(
                    					new TimeMeasure(param.getDoubleValue()));
                    			hasDurationValue = true;
                    		}
                    	}
                    	if (!hasDurationValue) {
                            if (activityDesc.getPlannedDuration() != null) {
                                    workPlanItem.setDuration(activityDesc.getPlannedDuration());
                            }
                            if (activityDesc.getPlannedWorkEffort() != null) {
                                    workPlanItem.setWorkEffort(activityDesc.getPlannedWorkEffort());
                            }
                    	}
                    } else {
                        // Without a fabrication method, the planned values of the description,
                        // which may be the assembly itself, are copied when present.
                        if (activityDesc.getPlannedDuration() != null) {
                                workPlanItem.setDuration(activityDesc.getPlannedDuration());
                        }
                        if (activityDesc.getPlannedWorkEffort() != null) {
                                workPlanItem.setWorkEffort(activityDesc.getPlannedWorkEffort());
                        }
                    }
                    workPlan.add(workPlanItem);
                }
            }
        }
        return workPlan;
    }

    /**
     * Returns the assembly's own method if set. Otherwise it takes the first preferred facility of
     * the level and returns the first method from getFabricationMethodsFor whose facilityUsed has
     * an equal POID. The result is null when there is no level, facility or match. "First" follows
     * the iteration order of the facility list and the method set.
     */
    public static FabricationMethod getPreferredFabricationMethod(AssemblyNode assembly) {
        FabricationMethod fabMethod = assembly.getFabricationMethod();
        if (fabMethod == null) {
            // use the first preferred facility of the assembly level
            Facility preferredFacility = Optional.ofNullable(assembly.getAssemblyLevel())
                    .map(ProductionTypeDefinition::getPreferredFacilities)
                    .flatMap(l -> l.stream().findFirst())
                    .orElse(null);
            if (preferredFacility != null) {
                Set<FabricationMethod> fabricationMethods = FabricationMethodToolBox.getFabricationMethodsFor(assembly);            
                for (FabricationMethod fabricationMethod : fabricationMethods) {
                    Facility facilityUsed = fabricationMethod.getFacilityUsed();
                    boolean equalPOID = ObjectInstance.isEqualPOID(preferredFacility, facilityUsed, true);
                    if (equalPOID) {
                        fabMethod = fabricationMethod;
                        break;
                    }
                }
            }
        }
        return fabMethod;
    }

    /**
     * Creates or revises the preparation description and evaluates the shrinkage rules of the
     * method, taking the argument or else the assembly's. Every set result is stored on the
     * description under an axis slot, and the description is then refreshed and persisted. No
     * method at all raises IllegalStateException.
     */
    public AssemblyProductionPrepDescription recomputeShrinkage(
            AssemblyNode assembly,
            FabricationMethod fabMethodArg,
            ParameterContext context) {
        // create/revise EvRes and use setter to set result
        AssemblyProductionPrepDescription assyProdPrepDescr 
            = appdTB.createOrReviseAssemblyProductionPrepDescription(assembly, context);
        
        FabricationMethod fabMethod = (FabricationMethod) Optional.ofNullable(fabMethodArg)
                .orElse(assembly.getFabricationMethod());
        if (fabMethod == null) {
            throw new IllegalStateException("no FabricationMethod defined for assembly "
                    + assembly.getPOID().getName());
        }
        // Replaces the masked POID with the equal candidate from getFabricationMethodPOIDsFor, so
        // the POID form listed there is loaded. With no match, the masked POID is loaded.
        POID<FabricationMethod> fabMethodPOID = fabMethod.getPOID().maskVKey();
        Set<POID<FabricationMethod>> fabMethodPOIDs = FabricationMethodToolBox.getFabricationMethodPOIDsFor(assembly);
        for (POID<FabricationMethod> fabMethodPOIDCandidate : fabMethodPOIDs) {
            if (fabMethodPOIDCandidate.equals(fabMethodPOID)) {
                fabMethodPOID = fabMethodPOIDCandidate;
                break;
            }
        }
        fabMethod = (FabricationMethod) FabricationMethodToolBox.getObjectManager(fabMethodPOID).getObjectById(fabMethodPOID);
        Map<String, Parameter> resultMap = fabMethodTB.evaluateShrinkageRules(fabMethod, assembly, context);
        
        RuleSet ruleSet = fabMethod.getShrinkageCompensationRuleset();

        Parameter primaryDirection = resultMap.get(ShrinkageRuleSetToolBox.Params.PrimaryDirection.toString());
        Parameter secondaryDirection = resultMap.get(ShrinkageRuleSetToolBox.Params.SecondaryDirection.toString());
        Parameter tertiaryDirection = resultMap.get(ShrinkageRuleSetToolBox.Params.TertiaryDirection.toString());

        ShrinkageRuleSetToolBox ruleSetTB = ToolBox.getInstance(ShrinkageRuleSetToolBox.class);

        // Direction parameters missing from the rule results are evaluated from the shrinkage
        // ruleset. Their values must be Vector3d, and they are copied so the parameter values are
        // not changed.
        if (primaryDirection == null) {
            primaryDirection = ruleSetTB.evaluateParameter(ruleSet, ShrinkageRuleSetToolBox.Params.PrimaryDirection, context);
        }
        Vector3d primaryDirVec = new Vector3d((Vector3d) primaryDirection.getValue());

        if (secondaryDirection == null) {
            secondaryDirection = ruleSetTB.evaluateParameter(ruleSet, ShrinkageRuleSetToolBox.Params.SecondaryDirection, context);
        }
        Vector3d secondaryDirVec = new Vector3d((Vector3d) secondaryDirection.getValue());

        if (tertiaryDirection == null) {
            tertiaryDirection = ruleSetTB.evaluateParameter(ruleSet, ShrinkageRuleSetToolBox.Params.TertiaryDirection, context);
        }
        Vector3d tertiaryDirVec = new Vector3d((Vector3d) tertiaryDirection.getValue());

        // Each set parameter first becomes an EvaluationResult on the description, and its name is
        // then mapped to Params. A name that is not a constant throws IllegalArgumentException,
        // which is logged at info and leaves that result unassigned to any slot.
        for (Parameter parameter : resultMap.values()) {
            if (parameter.isSet()) {
                EvaluationResult result 
                    = EvaluationResultToolBox.createEvaluationResult(assyProdPrepDescr, parameter);
                // set result
                try {
                    ShrinkageRuleSetToolBox.Params param = ShrinkageRuleSetToolBox.Params.valueOf(parameter.getName());
                    // Parameters in the primary or secondary set take that direction; all others
                    // use the tertiary one.
                    Vector3d direction =
                            ShrinkageRuleSetToolBox.primaryParameters.contains(param) ? primaryDirVec :
                                    ShrinkageRuleSetToolBox.secondaryParameters.contains(param) ? secondaryDirVec :
                                            tertiaryDirVec;
                    // Excess has six slots, checked negative axis before positive. Scaling and
                    // insert have three, and a direction along neither X nor Y lands in the
                    // vertical slot. Example: a scaling parameter whose direction lies along X is
                    // stored as horizontal shrinkage.
                    if (ShrinkageRuleSetToolBox.shrExcessParameters.contains(param)) {
                        if (Vectors.isAlongNegXAxis(direction)) {
                            assyProdPrepDescr.setHorizontalNegExcess(result);
                        } else if (Vectors.isAlongXAxis(direction)) {
                            assyProdPrepDescr.setHorizontalExcess(result);
                        } else if (Vectors.isAlongNegYAxis(direction)) {
                            assyProdPrepDescr.setTransverseNegExcess(result);
                        } else if (Vectors.isAlongYAxis(direction)) {
                            assyProdPrepDescr.setTransverseExcess(result);
                        } else if (Vectors.isAlongNegZAxis(direction)) {
                            assyProdPrepDescr.setVerticalNegExcess(result);
                        } else {
                            assyProdPrepDescr.setVerticalExcess(result);
                        }
                    } else if (ShrinkageRuleSetToolBox.shrScalingParameters.contains(param)) {
                        if (Vectors.isAlongXAxis(direction)) {
                            assyProdPrepDescr.setHorizontalShrinkage(result);
                        } else if (Vectors.isAlongYAxis(direction)) {
                            assyProdPrepDescr.setTransverseShrinkage(result);
                        } else {
                            assyProdPrepDescr.setVerticalShrinkage(result);
                        }
                    } else if (ShrinkageRuleSetToolBox.shrInsertParameters.contains(param)) {
                        if (Vectors.isAlongXAxis(direction)) {
                            assyProdPrepDescr.setHorizontalMaterialInsert(result);
                        } else if (Vectors.isAlongYAxis(direction)) {
                            assyProdPrepDescr.setTransverseMaterialInsert(result);
                        } else {
                            assyProdPrepDescr.setVerticalMaterialInsert(result);
                        }
                    }
                } catch (IllegalArgumentException exception) {
                    log.info("Evaluation of FabricationMethod "
                            + fabMethod.getCommonName() + " also returned result "
                            + parameter);
                }
            }
        }
        
        getObjectManager(assyProdPrepDescr.getPOID()).refresh(assyProdPrepDescr);
        getObjectManager(assyProdPrepDescr.getPOID()).makePersistent(assyProdPrepDescr);
        return assyProdPrepDescr;
    }
    
    /**
     * Positive unit axes, transformed into the assembly's frame in getShrinkageResults. Java 3D
     * applies a Transform3D to a Vector3d without translation, so only the direction changes.
     */
    private static final Vector3d eX = Vectors.X_AXIS_POS;
    private static final Vector3d eY = Vectors.Y_AXIS_POS;
    private static final Vector3d eZ = Vectors.Z_AXIS_POS;
    
    /**
     * Reads the twelve stored result slots of the preparation description, looked up with a null
     * context. Each non-null slot is keyed by the Params constant named in its result key and
     * paired with the matching transformed axis; negative excess slots use the negated axis. No
     * description or no distortion data gives an empty map, and when two slots name the same
     * constant the later one is kept.
     */
    public Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> getShrinkageResults(AssemblyNode assembly,
            ParameterContext context) {
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> assemblyShrinkageResults = 
                new EnumMap<>(ShrinkageRuleSetToolBox.Params.class);
        AssemblyProductionPrepDescription assyProdPrepDescr 
            = appdTB.getAssemblyProductionPreparationDescription(assembly, null);
        // check if the production preparation description has any distortion data at all
        if ((assyProdPrepDescr != null)
                && AssemblyProductionPrepDescriptionToolBox.hasDistortionData(assyProdPrepDescr)) {
            Transform3D globalTF = getGlobalToLocalTransformation(assembly, context);
            Vector3d xVec = new Vector3d();
            Vector3d yVec = new Vector3d();
            Vector3d zVec = new Vector3d();
            
            globalTF.transform(eX, xVec);
            globalTF.transform(eY, yVec);
            globalTF.transform(eZ, zVec);
            
            Vector3d xVecNeg = new Vector3d(xVec);
            xVecNeg.negate();
            Vector3d yVecNeg = new Vector3d(yVec);
            yVecNeg.negate();
            Vector3d zVecNeg = new Vector3d(zVec);
            zVecNeg.negate();

            
            // horizontal direction
            if (assyProdPrepDescr.getHorizontalShrinkage() != null) {
                EvaluationResult result
                        = assyProdPrepDescr.getHorizontalShrinkage();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(
                                result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, xVec));
            }
            if (assyProdPrepDescr.getHorizontalExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getHorizontalExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(
                                result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, xVec));
            }
            if (assyProdPrepDescr.getHorizontalNegExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getHorizontalNegExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(
                                result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, xVecNeg));
            }
            if (assyProdPrepDescr.getHorizontalMaterialInsert() != null) {
                EvaluationResult result = assyProdPrepDescr.getHorizontalMaterialInsert();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(
                                result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, xVec));
            }
            
            if (assyProdPrepDescr.getTransverseShrinkage() != null) {
                EvaluationResult result = assyProdPrepDescr.getTransverseShrinkage();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, yVec));
            }
            if (assyProdPrepDescr.getTransverseExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getTransverseExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, yVec));
            }
            if (assyProdPrepDescr.getTransverseNegExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getTransverseNegExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, yVecNeg));
            }
            if (assyProdPrepDescr.getTransverseMaterialInsert() != null) {
                EvaluationResult result = assyProdPrepDescr.getTransverseMaterialInsert();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, yVec));
            }
            
            if (assyProdPrepDescr.getVerticalShrinkage() != null) {
                EvaluationResult result = assyProdPrepDescr.getVerticalShrinkage();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, zVec));
            }
            if (assyProdPrepDescr.getVerticalExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getVerticalExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, zVec));
            }
            if (assyProdPrepDescr.getVerticalNegExcess() != null) {
                EvaluationResult result = assyProdPrepDescr.getVerticalNegExcess();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, zVecNeg));
            }
            if (assyProdPrepDescr.getVerticalMaterialInsert() != null) {
                EvaluationResult result = assyProdPrepDescr.getVerticalMaterialInsert();
                assemblyShrinkageResults.put(
                        ShrinkageRuleSetToolBox.Params.valueOf(result.getResult().getKey()),
                        new ShrinkageResult(assembly, result, zVec));
            }
        }
        return assemblyShrinkageResults;
    }
    
    /**
     * Compute the global shrinkage distortions on an assembly node. Goes upward
     * in the hierarchy and determines the overall distortions. The subassemblies are applied downwards but later assembly level results
     * will supersede earlier on the same face (if such results exist).
     *
     * @param assembly
     * @param context
     *
     * @return
     */
    public Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> computeTotalShrinkage(
            AssemblyNode assembly,
            ParameterContext context) {
        return computeTotalShrinkage(assembly, context, null);
    }
    
    public Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> computeTotalShrinkage(
            AssemblyNode assembly,
            ParameterContext context,
            Map<POID<? extends AssemblyNode>, Map<ShrinkageRuleSetToolBox.ExcessDirection, Boolean>> assemblyExcResultMap) {
        // Accumulators start neutral: scaling factors of 1 per axis, and zero vectors for positive
        // excess, negative excess and material insert.
        Vector3d shrinkage = new Vector3d(1.0, 1.0, 1.0);
        Vector3d excess = new Vector3d(0.0, 0.0, 0.0);
        Vector3d excessNeg = new Vector3d(0.0, 0.0, 0.0);
        Vector3d materialInsert = new Vector3d(0.0, 0.0, 0.0);

        // collect global shrinkage parameters
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> assemblyShrinkageResults = new EnumMap<>(ShrinkageRuleSetToolBox.Params.class);

        // Path of the assembly and its AssemblyNode ancestors, reversed so the loop runs from the
        // root down to the assembly.
        List<POID<AssemblyNode>> parentPOIDPath = new ArrayList<>();
        parentPOIDPath.add(assembly.getPOID());
        parentPOIDPath.addAll(getParentPOIDPath(assembly, AssemblyNode.class, context));

        Collections.reverse(parentPOIDPath);

        for (POID<AssemblyNode> assemblyPOID : parentPOIDPath) {
            // Each node of the path is loaded through the starting assembly's object manager.
            AssemblyNode assy = getObjectManager(assembly).getObjectById(assemblyPOID);
            Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> distortionResults
                    = getShrinkageResults(assy, context);

            // transform direction
            Transform3D gblTF = getGlobalToLocalTransformation(assy, context);

            // global
            for (Map.Entry<ShrinkageRuleSetToolBox.Params, ShrinkageResult> entry : distortionResults.entrySet()) {
                ShrinkageRuleSetToolBox.Params param = entry.getKey();
                ShrinkageResult result = entry.getValue();

                double value = result.getResult();
                Vector3d direction = result.getDirection();
                // Directions shorter than 1e-6 stay unnormalised. The direction counts as negative
                // if any component is below zero, and absolute values are used from then on.
                if (direction.length() > 1e-6) {
                    direction.normalize();
                }
                boolean isNegative = direction.x < 0 || direction.y < 0 || direction.z < 0;
                direction.absolute();

                // Masking applies only to excess parameters, and only when the map has an entry
                // for this node's POID. For a negative direction, an axis is zeroed when its NEG
                // or POS flag is false; for a positive one, when either flag is true. Example:
                // positive direction (1,0,0) with EXC_X_POS true becomes (0,0,0). A non-empty
                // entry needs all six flags, because a missing one unboxes null.
                if (ShrinkageRuleSetToolBox.shrExcessParameters.contains(param)
                        && CollectionsHelper.isNotEmpty(assemblyExcResultMap)
                        && assemblyExcResultMap.containsKey(assemblyPOID)) {
                    Map<ShrinkageRuleSetToolBox.ExcessDirection, Boolean> excessResultVector = assemblyExcResultMap.get(assemblyPOID);
                    if (!excessResultVector.isEmpty()) {
                        if (isNegative) {
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_X_NEG)) {
                                direction.x = 0D;
                            }
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Y_NEG)) {
                                direction.y = 0D;
                            }
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Z_NEG)) {
                                direction.z = 0D;
                            }
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_X_POS)) {
                                direction.x = 0D;
                            }
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Y_POS)) {
                                direction.y = 0D;
                            }
                            if (!excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Z_POS)) {
                                direction.z = 0D;
                            }
                        } else {
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_X_NEG)) {
                                direction.x = 0D;
                            }
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Y_NEG)) {
                                direction.y = 0D;
                            }
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Z_NEG)) {
                                direction.z = 0D;
                            }
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_X_POS)) {
                                direction.x = 0D;
                            }
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Y_POS)) {
                                direction.y = 0D;
                            }
                            if (excessResultVector.get(ShrinkageRuleSetToolBox.ExcessDirection.EXC_Z_POS)) {
                                direction.z = 0D;
                            }
                        }
                    }
                }
                // The masked direction is mapped in place through the node's global-to-local
                // transformation before it is used.
                gblTF.transform(direction);

                // Scales a material insert by the average number of nearly perpendicular profiles
                // per distinct plane, searched among the starting assembly's profiles.
                if (ShrinkageRuleSetToolBox.shrInsertParameters.contains(param)) {
                    // Check for each moved point if the assumption of uniform shrinkage expansion is true
                    // search for profiles that are orthogonal (and close to orthogonal) to MI direction
                    List<POID<? extends Profile>> profileInPerpendicularDirectionPOIDs
                            = getProfilesPerpendicularDirection(assembly, direction, Vectors.getNUMTOL(), 0.7, 1.05, context);

                    Point3d refPoint = new Point3d(0.0, 0.0, 0.0);

                    Map<Vector3d, Integer> planeCounts = new HashMap<>();
                    // Each profile's start point and trace direction are moved by its own
                    // transformation. The plane through the start point, spanned by the insert
                    // direction and the trace, is keyed by its distance vector from the origin.
                    // Keys are compared by exact Vector3d equality, so only identical distances
                    // group together.
                    for (POID<? extends Profile> profileInPerpendicularDirectionPOID : profileInPerpendicularDirectionPOIDs) {
                        Profile profile = (Profile) this.getObjectManager(assembly.getPOID()).getObjectById(profileInPerpendicularDirectionPOID);
                        Vector3d traceDir = profileTB.getPrimaryDirection(profile, context);
                        Transform3D profileTrf = profileTB.getGlobalToLocalTransformation(profile, context);
                        profileTrf.transform(traceDir);
                        Point3d startPoint = profileTB.getStartPoint(profile, context);
                        profileTrf.transform(startPoint);

                        // create planes of each orthogonal profile and compute the distance to a reference point [0,0,0]
                        Plane plane = new Plane(startPoint, direction, traceDir);
                        Vector3d r0norm = plane.getDistance(refPoint);
                        Integer count = planeCounts.get(r0norm);
                        if (count == null) {
                            count = 0;
                            planeCounts.put(r0norm, count);
                        }
                        planeCounts.put(r0norm, count + 1);
                    }

                    int totalCount = 0;
                    for (Integer count : planeCounts.values()) {
                        totalCount += count;
                    }
                    // Integer average with an empty-map guard. Example: 5 profiles on 2 distinct
                    // planes give 5/2 = 2, doubling the value; no profiles give 0, so the insert
                    // adds nothing.
                    int avgCount = planeCounts.isEmpty() ? 0 : totalCount / planeCounts.size();
                    value = value * avgCount;
                }

                // A scaling value v along unit direction d multiplies each axis by 1 + (v -
                // 1)·|d|. Example: v = 1.002 along X gives shrinkage.x = 1.002, and two levels of
                // 1.001 give 1.002001.
                if (ShrinkageRuleSetToolBox.shrScalingParameters.contains(param)) {
                    direction.scale(value - 1.0);
                    shrinkage.x *= 1.0 + direction.x;
                    shrinkage.y *= 1.0 + direction.y;
                    shrinkage.z *= 1.0 + direction.z;
                } else if (ShrinkageRuleSetToolBox.shrExcessParameters.contains(param)) {
                    // Excess adds value times direction to the negative or positive accumulator,
                    // by the recorded sign; insert adds to its own accumulator.
                    direction.scale(value);
                    if (isNegative) {
                        excessNeg.add(direction);
                    } else {
                        excess.add(direction);
                    }
                } else if (ShrinkageRuleSetToolBox.shrInsertParameters.contains(param)) {
                    direction.scale(value);
                    materialInsert.add(direction);
                }
            }
        }

        // decompose directions
        Vector3d primaryDirection = Vectors.getPrimaryDirection(shrinkage);
        // The scaling vector is split into three directions by the Vectors helpers. Each is stored
        // via assignToResults before normalising, so the stored value is the length of the
        // unnormalised direction. The excess and insert accumulators are then projected onto these
        // directions.
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrscalingPrim, new Vector3d(primaryDirection));
        primaryDirection.normalize();
        Vector3d secondaryDirection = Vectors.getSecondaryDirection(shrinkage);
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrscalingSecond, new Vector3d(secondaryDirection));
        secondaryDirection.normalize();
        Vector3d tertiaryDirection = Vectors.getTertiaryDirection(shrinkage);
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrscalingTert, new Vector3d(tertiaryDirection));

        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessPrim, Vectors.project(excess, primaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessSecond, Vectors.project(excess, secondaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessTert, Vectors.project(excess, tertiaryDirection));

        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim, Vectors.project(excessNeg, primaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond, Vectors.project(excessNeg, secondaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrexcessNegTert, Vectors.project(excessNeg, tertiaryDirection));

        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrinsertPrim, Vectors.project(materialInsert, primaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrinsertSecond, Vectors.project(materialInsert, secondaryDirection));
        assignToResults(assemblyShrinkageResults, assembly, ShrinkageRuleSetToolBox.Params.ShrinsertTert, Vectors.project(materialInsert, tertiaryDirection));

        return assemblyShrinkageResults;
    }

    /**
     * Stores the length and unit direction of a vector under param; a vector shorter than 1e-6
     * keeps its raw components as its direction. Example: (0, 0.003, 0) gives 0.003 with direction
     * (0, 1, 0).
     */
    private void assignToResults(Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> assemblyShrinkageResults,
            AssemblyNode assembly,
            ShrinkageRuleSetToolBox.Params param,
            Vector3d scaledDir) {
        double value = scaledDir.length();
        Vector3d normal = new Vector3d(scaledDir);
        if (normal.length() > 1e-6) {
            normal.normalize();
        }
        ShrinkageResult result = new ShrinkageResult(assembly, param.toString(), value, normal);
        assemblyShrinkageResults.put(param, result);
    }

    /**
     * The three public size getters differ only in the coordinate passed, and each call triggers a
     * full computeTotalShrinkage pass up the hierarchy.
     */
    public LengthMeasure getDistortedLength(AssemblyNode node, ParameterContext param) {
        return getDistortedValue(node, param, Vectors.Coordinate.X);
    }

    public LengthMeasure getDistortedWidth(AssemblyNode node, ParameterContext param) {
        return getDistortedValue(node, param, Vectors.Coordinate.Y);
    }

    public LengthMeasure getDistortedHeight(AssemblyNode node, ParameterContext param) {
        return getDistortedValue(node, param, Vectors.Coordinate.Z);
    }

    /**
     * Computes the total shrinkage anew on every call. X reads the primary parameters, while Y and
     * Z both read the secondary ones. Absent entries count as 0.
     */
    private LengthMeasure getDistortedValue(AssemblyNode node,
            ParameterContext context,
            Vectors.Coordinate coordinate) {
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> distortionResults
                = computeTotalShrinkage(node, context);

        boolean isX = Vectors.Coordinate.X == coordinate;

        ShrinkageRuleSetToolBox.Params scalingParam
                = isX ? ShrinkageRuleSetToolBox.Params.ShrscalingPrim : ShrinkageRuleSetToolBox.Params.ShrscalingSecond;
        ShrinkageRuleSetToolBox.Params excessParam
                = isX ? ShrinkageRuleSetToolBox.Params.ShrexcessPrim : ShrinkageRuleSetToolBox.Params.ShrexcessSecond;
        ShrinkageRuleSetToolBox.Params excessNegParam
                = isX ? ShrinkageRuleSetToolBox.Params.ShrexcessNegPrim : ShrinkageRuleSetToolBox.Params.ShrexcessNegSecond;
        ShrinkageRuleSetToolBox.Params insertParam
                = isX ? ShrinkageRuleSetToolBox.Params.ShrinsertPrim : ShrinkageRuleSetToolBox.Params.ShrinsertSecond;

        ShrinkageResult shrScalingPrim = distortionResults.get(scalingParam);
        double shrScaling = shrScalingPrim == null ? 0.0 : shrScalingPrim.getResult();

        ShrinkageResult shrExcessPrim = distortionResults.get(excessParam);
        double shrExcess = shrExcessPrim == null ? 0.0 : shrExcessPrim.getResult();

        ShrinkageResult shrExcessNegPrim = distortionResults.get(excessNegParam);
        double shrExcessNeg = shrExcessNegPrim == null ? 0.0 : shrExcessNegPrim.getResult();

        ShrinkageResult shrInsertPrim = distortionResults.get(insertParam);
        double shrInsert = shrInsertPrim == null ? 0.0 : shrInsertPrim.getResult();

        double value = coordinate == Vectors.Coordinate.X ? getLength(node, context).doubleValue() :
                coordinate == Vectors.Coordinate.Y ? getWidth(node, context).doubleValue() :
                        getHeight(node, context).doubleValue();

        // If the four values sum to zero, the nominal size is returned; otherwise the size is
        // multiplied by their sum. Example: length 10 with scaling 1.002 and the rest 0 gives
        // 10.02.
        if (NumberHelper.isZero(shrScaling + shrExcess + shrExcessNeg + shrInsert)) {
            return LengthMeasure.valueOf(value);
        } else {
            return LengthMeasure.valueOf(value * (shrScaling + shrExcess + shrExcessNeg + 1.0 * shrInsert));
        }
    }

    /**
     * Polygons per POID, shared by plates and assemblies and never cleared, so results reflect the
     * geometry at first use for the life of the toolbox.
     */
    private final Map<POID, List<Polygon>> faceCache = new HashMap<>();
    // expanded bounding box (tolerance)
    private static final double PLATE_EXPANSION_OFFSET = 0.2;
    
    /**
     * Sets one bit per ExcessDirection ordinal where a face of the assembly's global bounding box
     * intersects the plate's footprint polygon. Faces are paired with ExcessDirection values by
     * position, so the face list must not be longer than the enum, or next() throws
     * NoSuchElementException.
     */
    public BitSet calculateExcessForAssemblyNodes(AssemblyNode assemblyNode, Plate plate, ParameterContext context) {
        BitSet extendFlagByFace = new BitSet(6);

        List<Polygon> plateFaces = faceCache.get(plate.getPOID());
        Polygon platePolygon;
        // An empty cached list is recomputed like a missing one. The footprint is the lower XY
        // polygon around the plate box, expanded by PLATE_EXPANSION_OFFSET and moved to global
        // coordinates.
        if (plateFaces == null || plateFaces.isEmpty()) {
            BoundingBox plateBoundingBox = plateTB.getBoundingBox(plate, false, null);
            BoundingBox expandedBBox = plateTB.getExpandedPlateBBox(plateBoundingBox, PLATE_EXPANSION_OFFSET, null);

            Transform3D l2gTransf = plateTB.getLocalToGlobalTransformation(plate, context);
            expandedBBox.transform(l2gTransf);

            // calculate circumscribing polygon (face) for the given bbox
            platePolygon = BoundingBoxes.getCircumscribingPolygon(
                    expandedBBox, Plane.Type.XY, BoundingBoxes.ProjectionMode.LOWER);

            // cache the plate face
            plateFaces = new ArrayList<>();
            plateFaces.add(platePolygon);
            faceCache.put(plate.getPOID(), plateFaces);
        } else {
            platePolygon = plateFaces.get(0);
        }

        List<Polygon> assyFaces = faceCache.get(assemblyNode.getPOID());
        if (assyFaces == null) {
            BoundingBox assemblyBBox = ToolBox.getInstance(AssemblyNodeToolBox.class).getGlobalBoundingBox(assemblyNode, false, context);
            assyFaces = BoundingBoxes.getFacePolygons(assemblyBBox);
            faceCache.put(assemblyNode.getPOID(), assyFaces);
        }

        // transform face of plate to coordinate system of dimensional box of source assembly node
        Transform3D g2lTransf = plateTB.getGlobalToLocalTransformation(plate, context);
        // The plate polygon and each assembly face are moved into the plate's local frame for the
        // test, then moved back with the inverse. The polygons are the cached objects themselves,
        // so skipping the back-transform would leave shifted geometry in faceCache for the next
        // call.
        platePolygon.transform(g2lTransf);
        Transform3D g2lInverse = new Transform3D(g2lTransf);
        g2lInverse.invert();

        Iterator<ShrinkageRuleSetToolBox.ExcessDirection> excessDirections = Arrays.asList(ShrinkageRuleSetToolBox.ExcessDirection.values()).iterator();
        for (Polygon assemblyBoundaryFace : assyFaces) {
            ShrinkageRuleSetToolBox.ExcessDirection excessDirection = excessDirections.next();

            assemblyBoundaryFace.transform(g2lTransf);

            if (!assemblyBoundaryFace.getIntersections(platePolygon).isEmpty()) {
                extendFlagByFace.set(excessDirection.ordinal());
            }
            assemblyBoundaryFace.transform(g2lInverse);
        }
        platePolygon.transform(g2lInverse);
        
        return extendFlagByFace;
    }
    
    /**
     * Forces this toolbox's calculation mode to useCalcValue without restoring it. It then ensures
     * a preparation description exists and hands it the direct parts and sub-assemblies.
     */
    public void createDependencies(AssemblyNode assemblyNode, ParameterContext context) {
        setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
        
        AssemblyProductionPrepDescription assemblyProdPrepDescr 
                = appdTB.createOrReviseAssemblyProductionPrepDescription(assemblyNode, context);
        Set<? extends Part> parts = getParts(assemblyNode, null);
        Set<AssemblyNode> subs = getSubAssemblies(assemblyNode, null);

        appdTB.createDependencies(assemblyProdPrepDescr, parts, subs, context);
    }
    
    /**
     * Same setup as createDependencies, but asks the description toolbox for a part sequence.
     */
    public void createSequence(AssemblyNode assemblyNode, ParameterContext context) {
        setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
        
        AssemblyProductionPrepDescription assemblyProdPrepDescr 
                = appdTB.createOrReviseAssemblyProductionPrepDescription(assemblyNode, context);
        Set<? extends Part> parts = getParts(assemblyNode, null);
        Set<AssemblyNode> subs = getSubAssemblies(assemblyNode, null);

        appdTB.createPartSequence(assemblyProdPrepDescr, parts, subs, context);
    }
    
    // works for sub assemblies as well
    public void sequenceMoveUp(
            AssemblyNode parent,
            InformationObject toMove, 
            ParameterContext context) {
        // The description is created or revised before the move, so a node without one gets one.
        AssemblyProductionPrepDescription assemblyProdPrepDescr 
                = appdTB.createOrReviseAssemblyProductionPrepDescription(parent, context);
        appdTB.sequenceMoveUp(assemblyProdPrepDescr, toMove, context);
    }
    
    public void sequenceMoveDown(
            AssemblyNode parent,
            InformationObject toMove, 
            ParameterContext context) {
        AssemblyProductionPrepDescription assemblyProdPrepDescr 
                = appdTB.createOrReviseAssemblyProductionPrepDescription(parent, context);
        appdTB.sequenceMoveDown(assemblyProdPrepDescr, toMove, context);
    }
    
    // to access parts that are mounted to sub assemblies
    public List<ErmObject> getMountingSequence(AssemblyNode assemblyNode, ParameterContext context) {
        // Reads the description without creating one, so for a node without a description null is
        // passed on.
        AssemblyProductionPrepDescription assyProdPrepDescr 
                = appdTB.getAssemblyProductionPreparationDescription(assemblyNode, context);
        return appdTB.getPartSequence(assyProdPrepDescr, context);
    }

    /**
     * Each changed assembly found by getUpdatedAssemblies is returned together with all its
     * AssemblyNode ancestors, whose aggregated values sum over it. Example: a changed leaf P under
     * S under B gives {P, S, B}.
     */
    public static Set<? extends AssemblyNode> getObjectsForRecalculation(
            AssemblyNode assembly,
            TimeStamp resultTimeStamp,
            ParameterContext context) {
        Set<AssemblyNode> assembliesToRecalculate = new HashSet<>();
        Set<AssemblyNode> updatedAssemblies
                = getUpdatedAssemblies(assembly, resultTimeStamp, context);
        ObjectManager om = getObjectManager(assembly);
        for (AssemblyNode assemblyNode : updatedAssemblies) {
            List<POID<AssemblyNode>> parentPOIDPath
                    = getParentPOIDPath(assemblyNode, AssemblyNode.class, context);
            Collection<AssemblyNode> parentAssemblies
                    = om.loadObjects(parentPOIDPath);
            assembliesToRecalculate.addAll(parentAssemblies);
            assembliesToRecalculate.add(assemblyNode);

        }
        return assembliesToRecalculate;
    }

    /**
     * The assembly counts as updated when one of its child Part POIDs has a version timestamp
     * after the reference. Each sub-assembly from the node's own list counts when its POID
     * timestamp is later, and the recursion adds deeper nodes. A null reference throws
     * NullPointerException at once.
     */
    public static Set<AssemblyNode> getUpdatedAssemblies(AssemblyNode assembly,
            TimeStamp referenceTimeStamp,
            ParameterContext context) {
        Objects.requireNonNull(referenceTimeStamp, "referenceTimeStamp");
        Set<AssemblyNode> updatedAssemblies = new HashSet<>();
        Set<AssemblyNode> subAssemblyNodes = assembly.getSubAssemblies();
        List<POID<? extends InformationObject>> partPOIDs
                = getAllChildrenOfType(assembly.getPOID(),
                        Part.class, false, null, null, null, null);
        for (POID<? extends InformationObject> partPOID : partPOIDs) {
            if (referenceTimeStamp.before(partPOID.getVTS())) {
                updatedAssemblies.add(assembly);
                break;
            }
        }
        for (AssemblyNode subAssyNode : subAssemblyNodes) {
            if (referenceTimeStamp.before(subAssyNode.getPOID().getVTS())) {
                updatedAssemblies.add(subAssyNode);
            }
            updatedAssemblies.addAll(getUpdatedAssemblies(subAssyNode,
                    referenceTimeStamp, context));
        }
        return updatedAssemblies;
    }

    /**
     * A non-empty set under "$updatedObjects" in the context is taken as given; otherwise the
     * timestamp scan of getObjectsForRecalculation is used.
     */
    private static Set<? extends AssemblyNode> getModifiedObjects(
            AssemblyNode assembly,
            TimeStamp referenceTimeStamp,
            ParameterContext context) {
        Set<? extends AssemblyNode> modifiedObjects = null;
        if ((context != null)
                && (context.get("$updatedObjects") != null)) {
            Set<? extends AssemblyNode> objectsSpecifiedInContext
                    = (Set) context.get("$updatedObjects");
            if ((objectsSpecifiedInContext != null)
                    && CollectionsHelper.isNotEmpty(objectsSpecifiedInContext)) {
                modifiedObjects = objectsSpecifiedInContext;
            }
        }
        if (modifiedObjects == null) {
            modifiedObjects = getObjectsForRecalculation(assembly,
                    referenceTimeStamp, context);
        }
        return modifiedObjects;
    }
    
    
    // checks whether a work center or a planned fabrication method changed after the reference time
    public boolean isFabMethodOrWorkCenterModified(AssemblyNode assembly, TimeStamp referenceTimeStamp) {
        // Returns true at the first work center, or planned fabrication method of an activity
        // description, whose version timestamp is after the reference; both are reloaded through
        // the level's object manager first. Otherwise it returns false.
        boolean hasChanged = false;
        AssemblyLevelDefinition level = assembly.getAssemblyLevel();
        List<WorkCenter> workCenters = Optional.ofNullable(level)
                .map(ProductionTypeDefinition::getPreferredFacilities)
                .map(pf -> pf.stream()
                        .filter(f -> f instanceof WorkCenter).map(WorkCenter.class::cast)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
        
        ObjectManager om = getObjectManager(level);
        
        for (WorkCenter workCenter : workCenters) {
            
            workCenter = (WorkCenter) om.getObjectById(workCenter.getPOID());
            if (referenceTimeStamp.before(workCenter.getPOID().getVTS())) {
                return true;
            }
            
            List<? extends ActivityTemplate> activities = Optional.ofNullable(workCenter.getProcessDescription())
                    .map(ProcessTemplate::getActivities).orElse(new ArrayList<>());

            for (ActivityTemplate activityTemplate : activities) {
                Set<ActivityDescription> actDescs = activityTemplate.getActivityDescriptions();
                for (ActivityDescription actDesc : actDescs) {
                    FabricationMethod plannedFabMethod = actDesc.getPlannedFabricationMethod();
                    if (plannedFabMethod != null) {
                        FabricationMethod newestFabMethod = (FabricationMethod) om.getObjectById(
                                plannedFabMethod.getPOID());
                        if (referenceTimeStamp.before(newestFabMethod.getPOID().getVTS())) {
                            return true;
                        }
                    }
                }
            }
        }
        return hasChanged;
    }
    
    /**
     * Collects the direct parents other than POID.TOP_LEVEL_MARKER, plus their own parents, then
     * keeps the AssemblyNode instances. Deeper ancestors are not included. Example: P under S
     * under B under R gives [S, B].
     */
    public List<AssemblyNode> getAssemblyParentHierarchy(InformationObject io, ParameterContext context) {
        List<InformationObject> allParents = new ArrayList<>();
        List<InformationObject> parents = io.getParents();
        if (parents == null) {
            log.debug("no parents found");
        } else {
            for (InformationObject parent : parents) {
                if (parent.getPOID().equals(POID.TOP_LEVEL_MARKER)) {
                    continue;
                }
                allParents.add(parent);
                if (CollectionsHelper.isNotEmpty(parent.getParents())) {
                    allParents.addAll(parent.getParents());
                }
            }
        }
        List<AssemblyNode> assemblyParents = new ArrayList<>();
        for (InformationObject ioParent : allParents) {
            if (ioParent instanceof AssemblyNode) {
                assemblyParents.add((AssemblyNode) ioParent);
            }
        }
        return assemblyParents;
    }
    
    // returns the newer of the cached and the stored calculated properties
    public CalculatedProperties getCalculatedProperties(AssemblyNode assembly, 
            ParameterContext context) {
        // The result is cached on the toolbox under "$calculatedProperties". The stored object
        // comes from a query where investigatedObjects or targets contain the masked POID, and the
        // first one found is used. It replaces the cache entry when nothing is cached or when it
        // is newer than the cached one.
        CalculatedProperties cPropsFromCache = 
                (CalculatedProperties) getResult(assembly, "$calculatedProperties");
        
        Set<CalculatedProperties> cPropsObjsFromDB = getObjectManager(assembly).queryAndLoad(CalculatedProperties.class, Query.Mode.FULL, 
                new FilterExpression(
                        new FilterExpression("investigatedObjects", LogicalOperator.CONTAINS, assembly.getPOID().maskVKey()), 
                        LogicalOperator.OR, 
                        new FilterExpression("targets", LogicalOperator.CONTAINS, assembly.getPOID().maskVKey())));
                
        CalculatedProperties cPropsFromDB = (CalculatedProperties) CollectionsHelper.getFirstItem(cPropsObjsFromDB);

        if (cPropsFromDB != null
                && (cPropsFromCache == null
                || ObjectInstance.isNewer(cPropsFromDB, cPropsFromCache))) {
        
            rememberResult(assembly, "$calculatedProperties", cPropsFromDB);
            return cPropsFromDB;
        } else {
            return cPropsFromCache;
        }
    }
    
    /**
     * Creates a new CalculatedProperties named after io's path, or a new version of the given one.
     * It then adds io to the investigated objects and attaches an evaluation result for param.
     */
    private CalculatedProperties createOrReviseCalculatedProperties(
            CalculatedProperties calculatedProperties, 
            Parameter param, 
            InformationObject io) {
        ObjectManager om = getObjectManager(io);
        if (calculatedProperties == null) {
            calculatedProperties = (CalculatedProperties) om.createInformationObject(CalculatedProperties.class, io.getPathName());
        } else {
            calculatedProperties = (CalculatedProperties) om.createInformationObjectVersion(calculatedProperties);
        }
        Set<InformationObject> investigatedObjects = calculatedProperties.getInvestigatedObjects();
        investigatedObjects = (Set) ObjectSet.updateObjectsCollection(investigatedObjects, io);
        calculatedProperties.setInvestigatedObjects(investigatedObjects);
        EvaluationResultToolBox.createEvaluationResult(calculatedProperties, param);
        return calculatedProperties;
    }
}
