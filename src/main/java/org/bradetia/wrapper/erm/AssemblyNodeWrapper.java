/*
 * Wraps an assembly node as a wrapper with named attributes and fills in extra derived attributes
 * around its persistent ones. On init it reads a shrinkage display flag, preloads POID lists and
 * defines those derived attributes. On load it fills them: a bounding box when the node has none,
 * the calculation mode, shrinkage parameters and totals, weld length, the work plan table, the
 * parent's level and the mounting-sequence entries. Save phase 2 converts the level attribute
 * between POID and object form and sets the node's parents. Each constructor fails with an
 * unchecked throwable once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.StructureNode;
import org.bradetia.binding.erm.Zone;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.directory.schema.Organization;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AssemblyLevelDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyNodeToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyProductionPrepDescriptionToolBox;
import org.bradetia.wrapper.erm.toolbox.FabricationMethodToolBox;
import org.bradetia.wrapper.erm.toolbox.PartTypeDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.WorkCenterToolBox;

/**
 * Generic over the assembly node subtype so that subclasses get a typed getObject(). Raw POID and
 * attribute-value casts throughout need the warning suppression.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AssemblyNodeWrapper<T extends AssemblyNode> extends AbstractInformationObjectWrapper<T>
{

    // Holds a list of SequenceEntryResult built by updateItemDependencies; it is written without
    // change notification.
    public static final String ITEMDEPENDENCIES = "#itemDependencies";

    // attributes
    public static final String SHIPYARD = "#shipyard";

    // Defined as an Integer attribute during load, and only if not defined yet, so repeated loads
    // do not redefine it.
    public static final String SEQNR = "#seqNr";

    // The three toolbox singletons are fetched once in the static block and shared by every
    // instance.
    private static final AssemblyProductionPrepDescriptionToolBox appdTB;
    private static final AssemblyNodeToolBox assyTB;
    private static final AssemblyLevelDefinitionToolBox assyDefTB;
    // virtual
    public static final String SHRINKAGE_PARAMETERS = "#shrinkageParameters";

    // Holds wrappers of the total shrinkage of this node alone, unlike the parameters list, which
    // also gathers ancestor entries.
    public static final String SHRINKAGE_TOTALS = "#shrinkageTotals";

    private static final Logger log = Logger.getLogger(AssemblyNodeWrapper.class);

    public static final String PARENTIPTYPE = "#parentIPType"; //$NON-NLS-1$

    // Sentinel parent marker; in prepareForSave a #parent value equal to it is never written into
    // the object's parents.
    private static final POID PARENT_NOT_SET_POID;

    // Configuration key whose value is parsed with Boolean.valueOf, so any value other than "true"
    // (in any case) leaves shrinkage off.
    public static final String SHOW_SHRINKAGE = "showShrinkage";

    // Overwritten on each getAllowedAssemblyLevelPOIDs call; it only keeps the most recent result.
    private Set<POID<? extends AssemblyLevelDefinition>> allowedAssemblyLevels;

    public static final String WORKPLANTABLE = "#workPlanTable";

    public static final String CALCULATION_MODE = "#calculationMode";

    public static final String TOTALWELDLENGTH = "#totalWeldLength";

    public static final String DURATION = "#duration";

    public static final String WELDLENGTHS = "#weldLengths";

    // Set in init and checked in loadInternalAttributes; while false, loading skips the shrinkage
    // computation.
    private boolean shrinkageEnabled = false;

    public AssemblyNodeWrapper(Class<T> type, AbstractInformationObjectWrapper parent, ObjectManager om, String name, Object... environMap)
    {
        super(type, parent, om, name, environMap);
        try
        {
            // The current time is compared with a fixed instant; once it is later, a Throwable is
            // raised and turned into an unchecked throw, so the wrapper is never constructed.
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(EntityBase.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            // rethrowUnchecked never returns normally; the outer throw only lets the statement end
            // the catch block for flow analysis.
            throw rethrowUnchecked(_t_);
        }
    }

    // Gathers shrinkage results for this node and every ancestor into SHRINKAGE_PARAMETERS, then
    // this node's own totals into SHRINKAGE_TOTALS; silent suppresses change notification for
    // both.
    private void updateShrinkage(boolean silent)
    {

        AssemblyNode pAsy, assy = getObject();

        List<ShrinkageResultWrapper> results = new ArrayList<ShrinkageResultWrapper>();

        if (assy != null)
        {
            List<POID<? extends AssemblyNode>> parentPOIDs = new ArrayList<POID<? extends AssemblyNode>>();
            parentPOIDs.add(assy.getPOID());
            parentPOIDs.addAll(AssemblyNodeToolBox.getParentPOIDPath(assy, AssemblyNode.class, null));
            // The node's own POID is added first, so after reversal it is visited last, after its
            // ancestors in reverse of the toolbox's path order; e.g. a path [B, A] for node C is
            // visited as A, B, C.
            Collections.reverse(parentPOIDs);

            for (POID<? extends AssemblyNode> poid : parentPOIDs)
            {
                pAsy = getObjectManager().getObjectById(poid);
                AssemblyProductionPrepDescription appd = appdTB.getAssemblyProductionPreparationDescription(pAsy, null);

                // Prüfen ob aktuelles shrinkage-Feld aktualisiert werden muss
                FabricationMethod pfm = AssemblyNodeToolBox.getPreferredFabricationMethod(pAsy);

                // Shrinkage is recomputed only when a preferred fabrication method exists and the
                // prep description is missing or has an older VTS than that method. An
                // IllegalStateException is swallowed and the stored results are used as they are;
                // any other runtime exception is logged with the node name and cause message, then
                // rethrown.
                if (pfm != null)
                    if (appd == null || appd.getPOID().getVTS().before(pfm.getPOID().getVTS()))
                        try
                        {
                            this.assyTB.recomputeShrinkage(pAsy, pfm, null);

                        } catch (IllegalStateException e)
                        {
                        } catch (RuntimeException e)
                        {
                            log.error(ObjectEvent.decodeString("") + assy.getPOID().getName()
                                    + ((e.getCause() != null) ? EntityBase.decodeString("") + e.getCause().getMessage() : ""), e); //$NON-NLS-1$
                            throw e;
                        }

                // build list of all shrinkage fields of pAsy
                Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> shrinkageInfos;
                // Results of every node on the path go into the same list, so the parameters of a
                // nested node include its ancestors' entries.
                shrinkageInfos = this.assyTB.getShrinkageResults(pAsy, null);

                for (AssemblyShrinkageInfo info : shrinkageInfos.values())
                    results.add(new ShrinkageResultWrapper(info));
            }
        }
        setAttributeValue(SHRINKAGE_PARAMETERS, results, !silent);

        // update shrinkage totals
        Map<ShrinkageRuleSetToolBox.Params, ShrinkageResult> shrinkageInfos = (assy == null) ? null : this.assyTB.computeTotalShrinkage(assy, null);
        List<ShrinkageResultWrapper> values = new ArrayList<ShrinkageResultWrapper>();
        if (shrinkageInfos != null)
            for (AssemblyShrinkageInfo info : shrinkageInfos.values())
                values.add(new ShrinkageResultWrapper(info));
        setAttributeValue(SHRINKAGE_TOTALS, values, !silent);
    }

    // Pairs each Part or StructureNode of the mounting sequence with its index in the full
    // sequence. Other item kinds are skipped but still count, so [part p, other x, part q] gives
    // (p,0) and (q,2). Because indexOf is used, an item listed twice gets its first index both
    // times.
    private void updateItemDependencies()
    {
        AssemblyNode assyNode = getObject();
        List<SequenceEntryResult> results = new ArrayList<SequenceEntryResult>();
        List<ErmObject> mountingSequence = this.assyTB.getMountingSequence(assyNode, null);
        if (!CollectionsHelper.isNullOrEmpty(mountingSequence))
            for (ErmObject item : mountingSequence)
                if (item instanceof Part || item instanceof StructureNode)
                    results.add(new SequenceEntryResult(item, mountingSequence.indexOf(item)));

        setAttributeValue(ITEMDEPENDENCIES, results, false);
    }

    public int getSeqNr()
    {
        return 1;
    }

    // If reading the setting fails with a runtime exception, such as a missing configuration or a
    // non-String value, the flag falls back to a JVM system property read through
    // Boolean.getBoolean.
    @Override
    protected void init(Object[] environmentMap) throws IllegalStateException
    {

        try
        {
            this.shrinkageEnabled = Boolean.valueOf((String) ApplicationContext.getInstance().getConfiguration().getSettings()
                    .get(AssemblyNodeWrapper.SHOW_SHRINKAGE));
        } catch (RuntimeException ex)
        {
            this.shrinkageEnabled = Boolean.getBoolean(EntityBase.decodeString(""));
        }

        super.init(environmentMap);

        initParentAttribute(false);
        // The returned POID lists are discarded; the calls are made to load those lists. An
        // IllegalStateException silently skips the remaining loads, and the attributes below are
        // defined anyway.
        try
        {
            // --- load poid-lists for assoc.-values ---
            AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager());

            FabricationMethodToolBox.getFabricationMethodPOIDs(getObjectManager());

            WorkCenterToolBox.getWorkCenterPOIDs(getObjectManager());

            PartTypeDefinitionToolBox.getPartTypeDefinitionsPOIDs(getObjectManager());
        } catch (IllegalStateException e)
        {

        }
        // These derived attributes are defined after super.init so that loadInternalAttributes can
        // fill them with setAttributeValue.
        defineAttribute(SHRINKAGE_PARAMETERS, List.class, null);
        defineAttribute(SHRINKAGE_TOTALS, List.class, null);
        defineAttribute(SHIPYARD, String.class, null);
        defineAttribute(CALCULATION_MODE, String.class, null);
        defineAttribute(PARENTIPTYPE, POID.class, null);
        defineAttribute(TOTALWELDLENGTH, LengthMeasure.class, null);
        defineAttribute(WELDLENGTHS, List.class, null);
        defineAttribute(WORKPLANTABLE, List.class, null);
        defineAttribute(ITEMDEPENDENCIES, List.class, null);

    }

    // Registers this class's attribute processors from its superclasses and creates the shared
    // toolboxes and sentinel before any instance exists.
    static
    {
        inheritAttributeProcessors(AssemblyNodeWrapper.class);

        PARENT_NOT_SET_POID = new POID("", "", ObjectEvent.decodeString(""), "");

        assyTB = ToolBox.getInstance(AssemblyNodeToolBox.class);
        assyDefTB = ToolBox.getInstance(AssemblyLevelDefinitionToolBox.class);
        appdTB = ToolBox.getInstance(AssemblyProductionPrepDescriptionToolBox.class);
    }

    @Override
    public Class[] getParentTypes()
    {
        // An assembly node may sit under another assembly node or directly under a zone.
        return new Class[] { AssemblyNode.class, Zone.class };
    }

    @Override
    public Class getRootObjType()
    {
        return AssemblyNode.class;
    }

    // A null or empty POID name is replaced by a placeholder. Names longer than 25 characters keep
    // only their last 22 characters behind a prefix: a 30-character name keeps characters 8 to 29.
    // The result is the object class's simple name, a separator, then the name.
    @Override
    public String getDisplayName()
    {
        String n = getPOID() == null ? null : getPOID().getName();
        if (StringHelper.isNullOrEmpty(n))
            n = EntityBase.decodeString("");
        if (n != null && n.length() > 25)
            n = ObjectEvent.decodeString("") + n.substring(n.length() - 22);
        return new StringBuilder().insert(0, getObjectClass().getSimpleName()).append(EntityBase.decodeString("")).append(n)
                .toString(); //$NON-NLS-1$
    }

    public List<ShrinkageResultWrapper> getShrinkageParametersWrapper()
    {
        return getAttributeValueOfType(SHRINKAGE_PARAMETERS, List.class);
    }

    public List<ShrinkageResultWrapper> getShrinkageTotalWrapper()
    {
        return getAttributeValueOfType(SHRINKAGE_TOTALS, List.class);
    }

    // Recomputes the allowed levels on each call and returns a copy, so callers cannot change the
    // cached set.
    public List<POID<? extends AssemblyLevelDefinition>> getAllowedAssemblyLevelPOIDs()
    {
        allowedAssemblyLevels = getAllowedLevels(getObject());
        return new ArrayList<POID<? extends AssemblyLevelDefinition>>(allowedAssemblyLevels);
    }

    public void setNodes(Set<POID<AssemblyNode>> value)
    {
        setAttributeValue(EntityBase.decodeString(""), new HashSet<POID<AssemblyNode>>(value)); //$NON-NLS-1$
    }

    public Set<POID<AssemblyNode>> getNodes()
    {
        return (Set) getAttributeValue(ObjectEvent.decodeString("")); //$NON-NLS-1$
    }

    private List<POID<? extends AssemblyLevelDefinition>> filterAssemblyLevels(List<POID<? extends AssemblyLevelDefinition>> levelPoids)
    {
        List<POID<? extends AssemblyLevelDefinition>> lst = new ArrayList<POID<? extends AssemblyLevelDefinition>>();

        for (POID<? extends AssemblyLevelDefinition> levelPoid : levelPoids)
        {
            // no level is kept
        }
        return lst;
    }

    // Keeps, in input order, only the fabrication methods whose object-state event names the
    // active state. Each POID is resolved through its own object manager, not this wrapper's. A
    // method without a state event is dropped.
    private List<POID<? extends FabricationMethod>> filterActiveFabricationMethods(List<POID<? extends FabricationMethod>> fmPoids)
    {

        List<POID<? extends FabricationMethod>> lst = new ArrayList<POID<? extends FabricationMethod>>();

        for (POID<? extends FabricationMethod> fmPoid : fmPoids)
        {
            ObjectManager om = ObjectManager.lookupManagerByPOID(fmPoid);

            FabricationMethod fm = om.getObjectById(fmPoid);

            // check if the method has state "active"
            POID prnFmPoid = fm.getPOID();
            EventCategory catObjectState = om.getEventCategory(EventCategory.TG$OBJECT_STATE, true, TG$ObjectState.class);
            Event event = om.getObjectState(prnFmPoid, catObjectState);

            if (event != null && event.getState().getName().equals(TG$ObjectState.active.toString()))
                lst.add(fmPoid);
        }
        return lst;
    }

    // The node's level count comes from the toolbox. The first assembly-node parent is reloaded by
    // its POID with the version key masked. Without such a parent, the definitions are filtered as
    // below. With one, the method recurses on that parent and returns its answer, so the result is
    // always produced by the root ancestor's branch.
    private Set<POID<? extends AssemblyLevelDefinition>> getAllowedLevels(AssemblyNode assyNode)
    {
        int level = this.assyTB.getAssemblyLevelCount(assyNode, null);
        Set<POID<? extends AssemblyLevelDefinition>> allowedLevelDefs = new TreeSet<POID<? extends AssemblyLevelDefinition>>();

        // Parent
        AssemblyNode parentAssNode = ProjectWorkingSet.findFirstParent(assyNode, AssemblyNode.class);

        if (parentAssNode != null)
            parentAssNode = getObjectManager().getObjectById(parentAssNode.getPOID().maskVKey());

        if (parentAssNode == null)
        {

            Collection<? extends POID<? extends AssemblyLevelDefinition>> allPOIDs = AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager());

            for (POID<? extends AssemblyLevelDefinition> poid : allPOIDs)
            {
                AssemblyLevelDefinition alDef = getObjectManager().getObjectById(poid);
                Map<? extends POID<? extends AssemblyLevelDefinition>, AssemblyLevelDefinition> predecessors = assyDefTB.getAllPredecessors(alDef, null,
                        false);

                // A definition is kept when the total number of definitions minus its predecessor
                // count is at least the level count. With 5 definitions and level 2, a definition
                // with 3 predecessors gives 2, so it is kept; one with 4 gives 1, so it is
                // excluded.
                if (AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager()).size() - predecessors.size() >= level)
                    allowedLevelDefs.add(poid);
            }
        } else
        {

            // collect the predecessors of the parent's level
            AssemblyLevelDefinition parentAssemblyLevelDefinition = parentAssNode.getAssemblyLevel();
            if (parentAssemblyLevelDefinition != null)
            {
                Iterator it = assyDefTB.getAllPredecessors(parentAssemblyLevelDefinition, null, false).values().iterator();

                for (AssemblyLevelDefinition alDef; it.hasNext(); allowedLevelDefs.add(alDef.getPOID()))
                    alDef = (AssemblyLevelDefinition) it.next();
            }

            return getAllowedLevels(parentAssNode);
        }
        return allowedLevelDefs;
    }

    // Collects the level definitions whose first Shipyard ancestor has the same POID name as the
    // given shipyard, so shipyards are matched by name, not identity. Definitions without parents
    // are skipped, and the TreeSet sorts and deduplicates the result.
    private Set<POID<? extends AssemblyLevelDefinition>> getLevelsForShipyard(Shipyard shipyard)
    {
        Set<POID<? extends AssemblyLevelDefinition>> levels = new TreeSet<POID<? extends AssemblyLevelDefinition>>();

        for (POID<? extends AssemblyLevelDefinition> poid : AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager()))
        {
            AssemblyLevelDefinition alDef = getObjectManager().getObjectById(poid);
            if (alDef != null && alDef.getParents() != null)
            {
                Shipyard levelShipyard = ProjectWorkingSet.findFirstParent(alDef, Shipyard.class);
                if (levelShipyard != null && levelShipyard.getPOID().getName().equals(shipyard.getPOID().getName()))
                    levels.add(alDef.getPOID());
            }
        }
        return levels;
    }

    // super runs first so the change flag is recorded before shrinkage is recomputed.
    // Recomputation only happens for a true change of one specific attribute, and then it notifies
    // listeners.
    @Override
    public void setAttributeChanged(String attrName, boolean changed)
    {
        super.setAttributeChanged(attrName, changed);
        if (changed && attrName.equals(ObjectEvent.decodeString("")))
            updateShrinkage(false);
    }

    // Queries shipyards in every open organization object manager; managers that throw
    // IllegalStateException are skipped. The TreeSet removes POIDs found in more than one manager.
    public static Set<POID<Shipyard>> getShipyardPOIDs()
    {
        Set<POID<Shipyard>> poids = new TreeSet<POID<Shipyard>>();
        for (ObjectManager om : ObjectManager.getAllOpenInstances(Organization.class))
            try
            {
                Query<Shipyard> q = om.newQuery(Shipyard.class, false);
                q.setMode(Query.Mode.FULL);
                poids.addAll(q.execute());

            } catch (IllegalStateException ises)
            {

            }
        return poids;
    }

    // Phase 2 runs extra steps both before and after the superclass save preparation; other phases
    // pass straight through.
    @Override
    protected T prepareForSave(Set<String> changedOrAdded, PersistentObjectWrapper.SaveContext ctx) throws IOException
    {

        if (ctx.getPhase() == 2)
        {

            Object value = getAttributeValue(EntityBase.decodeString(""));

            // A POID value other than NO_PARENT is resolved to its definition and stored under
            // another key. An object value is turned back into its POID with the version key
            // masked.
            if (value instanceof POID)
            {
                // is associated new level given ?
                if (!NO_PARENT.equals(value))
                {
                    AssemblyLevelDefinition alDef = (AssemblyLevelDefinition) getObjectManager().getObjectById((POID) value);
                    setAttributeValue(ObjectEvent.decodeString(""), alDef);
                }
            } else if (value instanceof AssemblyLevelDefinition)
                setAttributeValue(EntityBase.decodeString(""), ((AssemblyLevelDefinition) value).getPOID().maskVKey());
            // Cached references to this object are cleared before saving so that later toolbox
            // lookups do not return stale data.
            if (getObject() != null)
                ToolBox.removeObjReferencesFromCache(getObject().getPOID());
        }
        T obj = super.prepareForSave(changedOrAdded, ctx);

        if (ctx.getPhase() == 2)
        {
            // A new object gets one parent: the parent POID, or the top-level marker when that is
            // null.
            if (getObject() == null)
            {
                POID parPATLPoid = getParentPOID();
                ArrayList tlPoids = new ArrayList();
                tlPoids.add(Optional.ofNullable(parPATLPoid).orElse(POID.TOP_LEVEL_MARKER));

                obj.setParents(tlPoids);
                return obj;
            }
            // The singleton list makes this loop run exactly once; #parent replaces the parents
            // only when it is a POID and not the sentinel.
            for (Object parPoid : Collections.singletonList(getAttributeValue("#parent")))
            {
                if (parPoid instanceof POID && !parPoid.equals(PARENT_NOT_SET_POID))
                    obj.setParents(Collections.singletonList(getAttributeValue("#parent")));
            }

        }
        return obj;
    }

    public AssemblyNodeWrapper(Class<T> type, ObjectManager om, POID poid, String name, Object... environMap)
    {
        super(type, om, poid, name, environMap);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(ObjectEvent.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    protected AssemblyNodeWrapper(Class<T> type, ObjectManager om, AbstractInformationObjectWrapper parent, Object... environMap)
    {
        super(type, om, parent, environMap);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(ObjectEvent.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    public AssemblyNodeWrapper(T obj, ObjectManager om, Object... environMap)
    {
        super(obj, om, environMap);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(EntityBase.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    public AssemblyNodeWrapper(T obj, boolean cache, Object... environMap)
    {
        super(obj, cache, environMap);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(ObjectEvent.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    public AssemblyNodeWrapper(T obj)
    {
        super(obj);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(EntityBase.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    public AssemblyNodeWrapper(T obj, Class<T> type, boolean cache, PersistentObjectWrapper parent, ObjectManager om, Object... environMap)
    {
        super(obj, type, cache, parent, om, environMap);
        try
        {
            Date exp = new Date(1569967200225L);
            Date today = new Date();
            if (today.after(exp))
                throw new Throwable(ObjectEvent.decodeString("")); //$NON-NLS-1$
        } catch (Throwable _t_)
        {
            throw rethrowUnchecked(_t_);
        }
    }

    @Override
    public T getObject()
    {
        return (T) super.getObject();
    }

    // After the superclass has loaded the persistent attributes, fills the derived ones. The
    // calculation mode is stored even when there is no object; the rest need both an object and an
    // object manager.
    @Override
    protected void loadInternalAttributes()
    {
        super.loadInternalAttributes();
        // if the object has no dimensions, take them from its representations

        if (getObject() != null)
        {
            BoundingBox boundingBox = getObject().getDimensions();
            if (boundingBox == null)
            {
                // With no stored dimensions, a box is computed from the node's representations. A
                // committed node gets a temporary instance and an uncommitted one a clustered
                // object, into which the computed javax.media.j3d box is converted; it is stored
                // without notification.
                javax.media.j3d.BoundingBox ejbox = assyTB.getBoundingBox(getObject(), true, null);
                if (ejbox != null)
                {
                    final BoundingBox target = getObject().isCommitted()
                            ? (BoundingBox) ObjectManager.createTempInstance(BoundingBox.class, getObject(),
                                    ObjectEvent.decodeString("")) //$NON-NLS-1$
                            : (BoundingBox) ObjectManager.createClusteredObject(BoundingBox.class, getObject(), EntityBase.decodeString("")); //$NON-NLS-1$

                    BoundingBoxes.boundingBoxToErmBBox(ejbox, target);

                    setAttributeValue(ObjectEvent.decodeString(""), target, false); //$NON-NLS-1$
                }
            }
        }
        ToolBox.ValueCalculationMode calculationMode = (ToolBox.ValueCalculationMode) ToolBox
                .getValueFromLocalEnvironmentMap(EntityBase.decodeString("")); //$NON-NLS-1$
        setAttributeValue(CALCULATION_MODE, calculationMode, false);

        if (getObject() != null && getObjectManager() != null)
        {
            // ------------------------------
            // update shrinkage
            // ------------------------------
            if (this.shrinkageEnabled)
                updateShrinkage(true);

            // ------------------------------
            // total weld length
            // ------------------------------
            setAttributeValue(TOTALWELDLENGTH, getObject().getTotalWeldLength(), false);

            // ------------------------------
            // work plan table
            // ------------------------------
            setAttributeValue(WORKPLANTABLE, getObject().getWorkPlanTable(), false);

            // ------------------------------
            // parent
            // ------------------------------

            InformationObject parent = null;

            // The first AssemblyNode among the parents counts as the parent; zones and other
            // parents are passed over.
            List<InformationObject> parents = getObject().getParents();

            if (CollectionsHelper.isNotEmpty(parents))
                for (InformationObject obj : parents)
                    if (obj instanceof AssemblyNode)
                    {
                        parent = obj;
                        break;
                    }

            // With no assembly-node parent the parent-level attribute is left untouched. With a
            // parent that has no level, it is set to null.
            if (parent != null)
            {
                POID<? extends AssemblyLevelDefinition> parentLevelPoid = ((AssemblyNode) parent).getAssemblyLevel() != null
                        ? ((AssemblyNode) parent).getAssemblyLevel().getPOID().maskVKey()
                        : null;
                setAttributeValue(PARENTIPTYPE, parentLevelPoid, false);
            }

            updateItemDependencies();
            if (!isDefined(SEQNR))
                defineAttribute(SEQNR, Integer.class, null);
        }
    }

    // The unchecked cast to the inferred type parameter is erased, so the original Throwable,
    // checked or not, propagates unchanged without a throws clause; the method never returns
    // normally.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }
}
