/*
 * Wraps a Facility model object in an attribute-based view and keeps derived attributes consistent
 * with it. The static initializer runs once per class: it registers how nested attributes are
 * flattened or wrapped as child wrappers, builds the attribute keys, and registers validation
 * limits. Every constructor calls the superclass and then checkExpiry. init defines the state
 * attributes, and loadInternalAttributes fills them from the process state model. The
 * setAttributeValue override keeps substates, bounding-box corners and extents in step.
 * prepareForSave adds a default internal network in phase 1 and rebuilds the process state model
 * from the state attributes in phase 2.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.Contour;
import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.TransportationNetworkType;
import org.bradetia.component.parser.schema.A;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.schema.Project;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.lang.FormulaType;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.math.dist.util.TriangularDistributionDescriptor;
import org.bradetia.math.dist.util.UniformDistributionDescriptor;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.Contours;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ActivatableInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.ActivityDescriptionToolBox;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.ProcessTemplateToolBox;

/**
 *
 * @param <T> Facility
 */
public abstract class FacilityWrapper<T extends Facility> extends ActivatableInformationObjectWrapper<T> {

    /**
     * Used for the warning about identical default states and for the debug and warning messages
     * written while the process state model is rebuilt on save.
     */
    private static final Logger log = Logger.getLogger(FacilityWrapper.class);

    /**
     * Attribute key read by getAcronym and written by setAcronym.
     */
    public final static String ACRONYM = "";

    public final static String SUB_STATES = "";
    public static String SUB_STATE_RESULT = "";

    /**
     * These final keys have no initializer, so each one is assigned exactly once in the static
     * block, from flattenedAttrName.
     */
    public final static String CAPACITY_COUNT;
    public final static String CAPACITY_LOAD;

    public final static String CAPACITY_PADDINGX;
    public final static String CAPACITY_PADDINGY;
    public final static String CAPACITY_GRIDSIZEX;
    public final static String CAPACITY_GRIDSIZEY;

    public final static String CAPACITY_LENGTH;
    public final static String CAPACITY_BREADTH;
    public final static String CAPACITY_HEIGHT;

    public final static String CAPACITY_MASS;

    /**
     * Attribute key holding the name of the state used as the default active state;
     * loadInternalAttributes fills it and prepareForSave reads it.
     */
    public static String DEFAULT_ACTIVE_STATE_NAME = "";
    public static String DEFAULT_INACTIVE_STATE_NAME = "";
    public static final String ON = "";
    /**
     * Fallback name for the default inactive state, used when the template has no inactive default
     * and by resetDefaultStates.
     */
    public static final String OFF = "OFF";

    /**
     * Key of the Set<String> of top-level state choices; SUB_STATES holds SubStateResult entries
     * that each point to one of these choices.
     */
    public final static String TOP_LEVEL_STATES = "";
    public static final String STATE_WRAPPERS = "";

    /**
     * Flattened keys for the bounding-box extents, built from a parent attribute and a nested
     * field.
     */
    public final static String BBOX_EXTENT_X;
    public final static String BBOX_EXTENT_Y;
    public final static String BBOX_EXTENT_Z;

    /**
     * Corner keys use the four-argument form of flattenedAttrName, which takes two extra path
     * parts.
     */
    public final static String BBOX_X1;
    public final static String BBOX_Y1;
    public final static String BBOX_Z1;
    public final static String BBOX_X2;
    public final static String BBOX_Y2;
    public final static String BBOX_Z2;

    /**
     * Keys for the child-wrapper collections that the get and new wrapper methods below read from
     * and add to.
     */
    public final static String RESOURCEREQUIREMENTS_WRAPPER;
    public final static String RESOURCEPOOLS_WRAPPER;
    public final static String INTERNALNETWORKS_WRAPPER;
    public final static String INCOMINGBUFFERS_WRAPPER;
    public final static String OUTGOINGBUFFERS_WRAPPER;

    /**
     * When true, phase 1 of prepareForSave adds an internal network with one node, but only if the
     * facility has none yet and a parent Location is found.
     */
    protected boolean createDefaultInternalNetwork = true;

    /**
     * Shared toolboxes that loadInternalAttributes and getAllSubStates use to read states and
     * supported capabilities.
     */
    private static final ProcessTemplateToolBox ptTB = ToolBox.getInstance(ProcessTemplateToolBox.class);
    private static final ActivityDescriptionToolBox adTB = ToolBox.getInstance(ActivityDescriptionToolBox.class);

    static {
        // Runs before this class's own setAttributeProcessor calls, so the inherited registrations
        // are in place first.
        inheritAttributeProcessors(FacilityWrapper.class);
        //
        setAttributeProcessor(FacilityWrapper.class, NormalData.G(""), AttributeProcessingType.FLATTEN);
        setAttributeProcessor(FacilityWrapper.class, A.G(""), AttributeProcessingType.FLATTEN);
        //
        setAttributeProcessor(FacilityWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP, BufferWrapper.class);
        setAttributeProcessor(FacilityWrapper.class, A.G(""), AttributeProcessingType.SUB_WRAP, TransportationNetworkWrapper.class);
        setAttributeProcessor(FacilityWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP, BufferWrapper.class);
        setAttributeProcessor(FacilityWrapper.class, A.G(""), AttributeProcessingType.SUB_WRAP_SHARED, ResourcePoolWrapper.class);
        setAttributeProcessor(FacilityWrapper.class, NormalData.G(""), AttributeProcessingType.SUB_WRAP, ResourceRequirementWrapper.class);

        // Keys are built only after the processors are registered, inside the same static block.
        BBOX_EXTENT_X = flattenedAttrName(FacilityWrapper.class, A.G(""), NormalData.G(""));
        BBOX_EXTENT_Y = flattenedAttrName(FacilityWrapper.class, A.G(""), NormalData.G(""));
        BBOX_EXTENT_Z = flattenedAttrName(FacilityWrapper.class, A.G(""), NormalData.G(""));

        BBOX_X1 = flattenedAttrName(FacilityWrapper.class, A.G(""), "", "");
        BBOX_Y1 = flattenedAttrName(FacilityWrapper.class, NormalData.G(""), "", "");
        BBOX_Z1 = flattenedAttrName(FacilityWrapper.class, A.G(""), "", "");
        BBOX_X2 = flattenedAttrName(FacilityWrapper.class, NormalData.G(""), "", "");
        BBOX_Y2 = flattenedAttrName(FacilityWrapper.class, A.G(""), "", "");
        BBOX_Z2 = flattenedAttrName(FacilityWrapper.class, NormalData.G(""), "", "");
        //
        CAPACITY_LENGTH = flattenedAttrName(FacilityWrapper.class, A.G(""),
                NormalData.G(""));
        CAPACITY_BREADTH = flattenedAttrName(FacilityWrapper.class, A.G(""),
                NormalData.G(""));
        CAPACITY_HEIGHT = flattenedAttrName(FacilityWrapper.class, A.G(""), NormalData.G(""));
        // The count key has a two-part path, with the second part given as a literal string.
        CAPACITY_COUNT = flattenedAttrName(FacilityWrapper.class, A.G(""), "");
        CAPACITY_MASS = flattenedAttrName(FacilityWrapper.class, NormalData.G(""), A.G(""));
        CAPACITY_LOAD = flattenedAttrName(FacilityWrapper.class, NormalData.G(""), A.G(""));
        CAPACITY_PADDINGX = flattenedAttrName(FacilityWrapper.class,
                NormalData.G(""), A.G(""));
        CAPACITY_PADDINGY = flattenedAttrName(FacilityWrapper.class,
                NormalData.G(""), A.G(""));
        CAPACITY_GRIDSIZEX = flattenedAttrName(FacilityWrapper.class,
                NormalData.G(""), A.G(""));
        CAPACITY_GRIDSIZEY = flattenedAttrName(FacilityWrapper.class,
                NormalData.G(""), A.G(""));
        //
        INCOMINGBUFFERS_WRAPPER = wrappedAttrName(FacilityWrapper.class, NormalData.G(""));
        INTERNALNETWORKS_WRAPPER = wrappedAttrName(FacilityWrapper.class, A.G(""));
        OUTGOINGBUFFERS_WRAPPER = wrappedAttrName(FacilityWrapper.class, NormalData.G(""));
        RESOURCEPOOLS_WRAPPER = wrappedAttrName(FacilityWrapper.class, A.G(""));
        RESOURCEREQUIREMENTS_WRAPPER = wrappedAttrName(FacilityWrapper.class, NormalData.G(""));
        //
        final ValidationConfigurationBuilder vcb = new ValidationConfigurationBuilder();

        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, FacilityWrapper.class,
                CAPACITY_LENGTH, Double.valueOf(0.0));
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, FacilityWrapper.class,
                CAPACITY_BREADTH, Double.valueOf(0.0));
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, FacilityWrapper.class,
                CAPACITY_HEIGHT, Double.valueOf(0.0));

        // The Integer type of the limit matches the Integer value returned by getCapacity_Count.
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, FacilityWrapper.class,
                CAPACITY_COUNT, (Integer) 1);
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, FacilityWrapper.class,
                CAPACITY_MASS, (Double) 1e-6);
        // These three constraints are registered on the Facility model class, not on the wrapper
        // class.
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, Facility.class,
                A.G(""), (Double) 1e-6);
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, Facility.class,
                NormalData.G(""), (Double) 1e-6);
        vcb.createConstraint(ValidationConstraint.ValidationConstraintType.min, Facility.class,
                A.G(""), (Double) 0.0);
        // Registers the builder with the processor singleton once, when the class loads.
        ValidationProcessor.getInstance().addValidationConfiguration(vcb);
    }

    public FacilityWrapper(T object, Class<T> objectType, boolean init, PersistentObjectWrapper parent,
            ObjectManager om, Object... args) {
        super(object, objectType, init, parent, om, args);
        // If the fixed instant in checkExpiry has passed, this throws and the caller never
        // receives the wrapper.
        checkExpiry(A.G(""));
    }

    /**
     * Creates a new facility without a POID; prependArg puts commonName in front of the extra
     * arguments handed to the superclass.
     */
    public FacilityWrapper(Class<T> facilityType, ObjectManager om, String commonName, Object... args) {
        super(facilityType, om, (POID) null, prependArg(commonName, args));
        checkExpiry(A.G(""));
    }

    public FacilityWrapper(T om) {
        super(om);
        checkExpiry(A.G(""));
    }

    public FacilityWrapper(T object, boolean init, Object... args) {
        super(object, init, args);
        checkExpiry(NormalData.G(""));
    }

    public FacilityWrapper(T prototype, ObjectManager om, Object... args) {
        super(prototype, om, args);
        checkExpiry(A.G(""));
    }

    /**
     * Same as the name-only form, but the caller supplies the POID.
     */
    public FacilityWrapper(Class<T> facilityType, ObjectManager om, POID poid, String commonName, Object... args) {
        super(facilityType, om, poid, prependArg(commonName, args));
        checkExpiry(NormalData.G(""));
    }

    /**
     * Unlike the other named forms, commonName goes to the superclass as its own argument and is
     * not prepended to args.
     */
    public FacilityWrapper(Class<T> facilityType, AbstractInformationObjectWrapper parent,
            ObjectManager om, String commonName, Object... args) {
        super(facilityType, parent, om, commonName, args);
        checkExpiry(A.G(""));
    }

    /**
     * Returns a fresh HashSet, so callers can change the result without changing the stored
     * attribute; a null attribute value makes the HashSet constructor throw NullPointerException.
     */
    public Set<TransportationNetworkWrapper> getInternalNetworkWrappers() {
        return new HashSet((Set) getAttributeValue(INTERNALNETWORKS_WRAPPER));
    }

    /**
     * creates a new empty TransportationNetworkWrapper.
     */
    public TransportationNetworkWrapper newInternalNetworkWrapper(String childCommonName) {
        // With no name given, findUnusedName picks one that does not clash with the existing
        // networks, passing the current children and a start index of 0.
        if (childCommonName == null) {
            childCommonName = findUnusedName(NormalData.G(""), (Collection) getAttributeValue(INTERNALNETWORKS_WRAPPER), 0, "");
        }
        // The cast depends on the wrapper class registered for this key in the static block.
        return (TransportationNetworkWrapper) newAttributeWrapper(INTERNALNETWORKS_WRAPPER, childCommonName);
    }

    public List<ResourcePoolWrapper> getResourcePoolWrappers() {
        // Copied into an ArrayList, so the order of the stored list is kept while the caller gets
        // its own copy.
        return new ArrayList(((List) getAttributeValue(RESOURCEPOOLS_WRAPPER)));
    }

    public Set<ResourceRequirementWrapper> getResourceRequirementWrappers() {
        return new HashSet((Set) getAttributeValue(RESOURCEREQUIREMENTS_WRAPPER));
    }

    /**
     * Same naming rule as newInternalNetworkWrapper, with a different name stem and suffix passed
     * to findUnusedName.
     */
    public ResourceRequirementWrapper newResourceRequirementWrapper(String childCommonName) {
        if (childCommonName == null) {
            childCommonName = findUnusedName(A.G(""), (Collection) getAttributeValue(RESOURCEREQUIREMENTS_WRAPPER), 0,
                    NormalData.G(""));
        }
        return (ResourceRequirementWrapper) newAttributeWrapper(RESOURCEREQUIREMENTS_WRAPPER, childCommonName);
    }

    public Set<BufferWrapper> getIncomingBufferWrappers() {
        return new HashSet((Set) getAttributeValue(INCOMINGBUFFERS_WRAPPER));
    }

    /**
     * Incoming and outgoing buffers use separate keys, so a name is only checked against buffers
     * on the same side.
     */
    public BufferWrapper newIncomingBufferWrapper(String childCommonName) {
        if (childCommonName == null) {
            childCommonName = findUnusedName(NormalData.G(""), (Collection) getAttributeValue(INCOMINGBUFFERS_WRAPPER), 0, "");
        }
        return (BufferWrapper) newAttributeWrapper(INCOMINGBUFFERS_WRAPPER, childCommonName);
    }

    public Set<BufferWrapper> getOutgoingBufferWrappers() {
        return new HashSet((Set) getAttributeValue(OUTGOINGBUFFERS_WRAPPER));
    }

    public BufferWrapper newOutgoingBufferWrapper(String childCommonName) {
        if (childCommonName == null) {
            childCommonName = findUnusedName(A.G(""), (Collection) getAttributeValue(OUTGOINGBUFFERS_WRAPPER), 0, "");
        }
        return (BufferWrapper) newAttributeWrapper(OUTGOINGBUFFERS_WRAPPER, childCommonName);
    }

    @Override
    public boolean manageUserDefinedAttributes() {
        return true;
    }

    @Override
    public boolean rootIsPrimary() {
        return true;
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * Returns Ship when the object manager's context is a Project; returns Shipyard when there is
     * no object manager, no context, or another context type.
     */
    @Override
    public Class getRootObjType() {
        return (Class) Optional.ofNullable(getObjectManager()).map(ObjectManager::getContext)
                .filter(context -> context instanceof Project).map(context -> (Class) Ship.class).orElse(Shipyard.class);
    }

    public String getAcronym() {
        return getAttributeValueOfType(ACRONYM, String.class);
    }

    /**
     * The explicit cast only narrows the result of the typed getter.
     */
    public LengthMeasure getCapacity_Length() {
        return (LengthMeasure) getAttributeValueOfType(CAPACITY_LENGTH,
                LengthMeasure.class);
    }

    public LengthMeasure getCapacity_Breadth() {
        return (LengthMeasure) getAttributeValueOfType(CAPACITY_BREADTH,
                LengthMeasure.class);
    }

    /**
     * The setter and getLocatedAt each pass their own key expression.
     */
    public void setLocatedAt(Location location) {
        setAttributeValue(A.G(""), location);
    }

    public void setMeanTimeBetweenFailures(TimeMeasure meanTimeBetweenFailures) {
        setAttributeValue(NormalData.G(""), meanTimeBetweenFailures);
    }

    public void setMeanTimeToRepair(TimeMeasure meanTimeToRepair) {
        setAttributeValue(NormalData.G(""), meanTimeToRepair);
    }

    public void setAcronym(String acronym) {
        setAttributeValue(ACRONYM, acronym);
    }

    public void setCapacity_Length(LengthMeasure length) {
        setAttributeValue(CAPACITY_LENGTH, length);
    }

    public void setCapacity_Breadth(LengthMeasure breadth) {
        setAttributeValue(CAPACITY_BREADTH, breadth);
    }

    public Location getLocatedAt() {
        return getAttributeValueOfType(NormalData.G(""),
                Location.class);
    }

    public TimeMeasure getMeanTimeBetweenFailures() {
        return getAttributeValueOfType(A.G(""),
                TimeMeasure.class);
    }

    public TimeMeasure getMeanTimeToRepair() {
        return getAttributeValueOfType(NormalData.G(""),
                TimeMeasure.class);
    }

    /**
     * Plain cast with no type check, so a stored value that is not an Integer throws
     * ClassCastException.
     */
    public Integer getCapacity_Count() {
        return (Integer) getAttributeValue(CAPACITY_COUNT);
    }

    public void setCapacity_Count(Integer count) {
        setAttributeValue(CAPACITY_COUNT, count);
    }

    /**
     * State attributes are defined with null values after the superclass, root, GUI and parent
     * attributes exist, so loadInternalAttributes and the setAttributeValue override can read
     * them.
     */
    @Override
    protected void init(Object[] oArray) {
        super.init(oArray);
        initRootObjBased();
        addGuiAttributes();
        initParentAttribute(false);
        defineAttribute(TOP_LEVEL_STATES, Set.class, null);
        defineAttribute(SUB_STATES, Set.class, null);
        defineAttribute(DEFAULT_ACTIVE_STATE_NAME, String.class, null);
        defineAttribute(DEFAULT_INACTIVE_STATE_NAME, String.class, null);

    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        // first get supported states for the current facility. we should a set our defaults for those.
        final Set<ResourceCapabilityType> supportedStatesFromModel = adTB.getSupportedCapabilitiesForFacilityClass(getAPIClass(), null);
        // Sorted by substate name and then by top-level choice, so one name can appear once for
        // each choice; the comparator's initializer calls checkExpiry, so building the set can
        // throw.
        final Set<SubStateResult> substates = new TreeSet<>(new Comparator<SubStateResult>() {
            {
                checkExpiry("");
            }

            @Override
            public int compare(SubStateResult o1, SubStateResult o2) {
                // Null entries are ordered before all others and non-null entries after a null
                // one.
                if (null == o1) {
                    return Integer.MIN_VALUE;
                }
                if (null == o2) {
                    return Integer.MAX_VALUE;
                }
                final int compareResult = o1.getSubState().compareTo(o2.getSubState());
                return 0 == compareResult ? o1.getTopLevelState().compareTo(o2.getTopLevelState()) : compareResult;
            }

        });
        // Top-level choices gathered below; the same set is passed to each SubStateResult built
        // here.
        final Set<String> stateChoices = new TreeSet<String>();
        // if no supported states in model, just use defaults.
        if (CollectionsHelper.isNotEmpty(supportedStatesFromModel)) {
            for (final ResourceCapabilityType resourceCapabilityType : supportedStatesFromModel) {
                // Supported capabilities start out with a fixed top-level choice, which is
                // replaced below when the template assigns them to a state.
                substates.add(new SubStateResult(resourceCapabilityType.toString(), stateChoices,
                        NormalData.G("")));
            }
        }
        // With no model object or no process state model, fixed defaults are used: the active
        // default name and OFF.
        if (getObject() == null || getObject().getProcessStateModel() == null) {
            resetDefaultStates(stateChoices, substates);
        } else {
            final ProcessTemplate pt = getObject().getProcessStateModel();
            ActivityTemplate activeDefaultState = pt.getDefaultActiveState(), inactiveDefaultState = pt.getDefaultInactiveState();
            // Identical POIDs for both defaults are treated as unset, so both names fall back to
            // the defaults written below.
            if (activeDefaultState != null && inactiveDefaultState != null && activeDefaultState.getPOID().equals(inactiveDefaultState.getPOID())) {
                log.warn(A.G("") + getPOID().getName() + NormalData.G(""));
                activeDefaultState = null;
                inactiveDefaultState = null;
            }
            setAttributeValue(DEFAULT_ACTIVE_STATE_NAME, null == activeDefaultState ? "" : activeDefaultState.getCommonName(), false);
            setAttributeValue(DEFAULT_INACTIVE_STATE_NAME, null == inactiveDefaultState ? OFF : inactiveDefaultState.getCommonName(), false);

            // Map from top-level state name to the capabilities listed under it in the template.
            final Map<String, List<ResourceCapabilityType>> states = ptTB.getAllStatesAsStrings(pt, null);
            if (CollectionsHelper.isNotEmpty(states)) {
                // first populate choice list for top level states
                for (final String topLevelState : states.keySet()) {
                    stateChoices.add(topLevelState);
                }
                // and store that.
                setAttributeValue(TOP_LEVEL_STATES, stateChoices, false);
                // and then go through the substate list.
                for (final String topLevelState : stateChoices) {
                    // Each template capability replaces the first entry with the same name and is
                    // re-added under this top-level; states are visited in sorted order, so a
                    // capability under both Busy and Idle ends up under Idle.
                    final List<ResourceCapabilityType> subStates = states.get(topLevelState);
                    if (subStates != null) {
                        for (final ResourceCapabilityType rct : subStates) {
                            final Iterator<SubStateResult> iterator = substates.iterator();
                            while (iterator.hasNext()) {
                                final SubStateResult ssr = iterator.next();
                                if (ssr.getSubState().equals(rct.name())) {
                                    iterator.remove();
                                    break;
                                }
                            }
                            substates.add(new SubStateResult(rct.name(), states.keySet(), topLevelState));
                        }
                    }
                }
                // Supported capabilities are added only if no entry with the same name exists, so
                // template assignments win over the fixed choice.
                final Set<SubStateResult> allSubStates = getAllSubStates(stateChoices);

                if (CollectionsHelper.isNullOrEmpty(substates)) {
                    substates.addAll(allSubStates);
                } else {
                    for (final SubStateResult ssr : allSubStates) {
                        if (!containsSubState(substates, ssr)) {
                            substates.add(ssr);
                        }
                    }
                }
                // Written only when the template has states; otherwise the state attributes keep
                // their earlier values.
                setAttributeValue(SUB_STATES, substates, false);
            }
        }
    }

    /**
     * Adds an error when the common name is null or empty, then merges the records of every
     * resource requirement's own validation.
     */
    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        final ValidationReport vr = super.validate();
        if (StringHelper.isNullOrEmpty(getCommonName())) {
            vr.add(new ValidationRecord(Level.ERROR, A.G("")));
        }
        // check child requirement validations
        if (CollectionsHelper.isNotEmpty(getResourceRequirementWrappers())) {
            for (final ResourceRequirementWrapper rrw : getResourceRequirementWrappers()) {
                final ValidationReport reqVr = rrw.validate();
                vr.addAll(reqVr.getRecords());
            }
        }
        return vr;
    }

    /**
     * The first test rejects a non-empty string value made only of whitespace for that key; for
     * keys with the checked prefix, a Double of 0.0 or less or an Integer below 1 throws
     * IllegalStateException, so 0.5 and 1 pass while 0.0 and 0 fail.
     */
    @Override
    public void validateAttribute(String attrName, Object value) throws IllegalArgumentException {
        // blank (whitespace only) values are rejected
        if ("".equals(attrName) && StringHelper.isNotEmpty((String) value) && ((String) value).trim().length() < 1) {
            throw new IllegalArgumentException(NormalData.G(""));
        }
        if (attrName.startsWith(A.G(""))) {
            if (value != null && value instanceof Double && (Double) value <= 0.0) {
                throw new IllegalStateException(NormalData.G(""));
            }
            if (value != null && value instanceof Integer && ((Integer) value).intValue() < 1) {
                throw new IllegalStateException(A.G(""));
            }
        }
    }

    @Override
    protected T prepareForSave(Set<String> rawAttrNames, PersistentObjectWrapper.SaveContext context) throws IOException {
        // Phase 1 may add the default network, so it exists before the superclass builds the model
        // object.
        if (context.getPhase() == 1) {
            if (createDefaultInternalNetwork && getInternalNetworkWrappers().isEmpty()) {
                final Location parentLocation = getParentLocation();
                if (parentLocation != null) {
                    // create a default internal network with a single node at the ground plan center
                    final TransportationNetworkWrapper internalNetwork = newInternalNetworkWrapper(A.G(""));
                    // The node is placed at the centre of gravity of the parent location's ground
                    // plan, or at the origin when there is no ground plan.
                    final Point3d groundPlanCenter = getGroundPlanCenter(parentLocation);
                    internalNetwork.setAttributeValue(NormalData.G(""), TransportationNetworkType.INTERNAL);
                    final TransportationNodeWrapper t = internalNetwork.newNodeWrapper();
                    t.setOrigin3D(groundPlanCenter);
                }
            }

        }
        if (true) {
            // The caller's set is copied before the extra key is added, so it is not changed; null
            // becomes an empty set.
            if (rawAttrNames == null) {
                rawAttrNames = new HashSet<String>();
            } else {
                rawAttrNames = new HashSet<String>(rawAttrNames);
            }
            rawAttrNames.add(A.G(""));
        }
        // The superclass returns the model object that the phase 2 steps below fill in.
        T om = super.prepareForSave(rawAttrNames, context);
        //relation to parent
        if (context.getPhase() == 2) {
            // Phase 2 copies parent links and rebuilds the process state model from the wrapper's
            // state attributes.
            om.setParents(getParentPOIDs());
            //
            if (true) {
                //process state model
                final Set<String> topLevelStates = (Set<String>) getAttributeValue(TOP_LEVEL_STATES);
                final Set<SubStateResult> subStates = (Set<SubStateResult>) getAttributeValue(SUB_STATES);
                final Map<String, Collection<ResourceCapabilityType>> map = new HashMap<String, Collection<ResourceCapabilityType>>();
                boolean noSubstates = true;
                if (CollectionsHelper.isNotEmpty(subStates)) {
                    for (final SubStateResult ssr : subStates) {
                        final String topLevel = ssr.getTopLevelState().getChoice();
                        // Substates that still carry the fixed placeholder choice are left out of
                        // the model and logged at debug level.
                        if (NormalData.G("").equals(topLevel)) {
                            log.debug(A.G("") + om.getPOID().getName() +
                                    NormalData.G("") + ssr.getSubState() + A.G(""));
                            continue;
                        }
                        Collection<ResourceCapabilityType> rcTypes = null;
                        if (map.containsKey(topLevel)) {
                            rcTypes = map.get(topLevel);
                        } else {
                            rcTypes = new ArrayList<ResourceCapabilityType>();
                            map.put(topLevel, rcTypes);
                        }
                        // valueOf throws IllegalArgumentException when the stored name is not a
                        // ResourceCapabilityType constant.
                        rcTypes.add(ResourceCapabilityType.valueOf(ssr.getSubState()));
                        noSubstates = false;
                    }
                    // Warns when there are substates but every one was skipped.
                    if (noSubstates) {
                        log.warn(NormalData.G("") + om.getPOID().getName() + A.G(""));
                    }
                    // add all top level into map.
                    for (final String topLevel : topLevelStates) {
                        // a top level state without substates is added anyway.
                        if (!map.containsKey(topLevel)) {
                            map.put(topLevel, null);
                        }
                    }
                } else {
                    // With no substates at all, each top-level state is entered without
                    // capabilities.
                    if(CollectionsHelper.isNotEmpty(topLevelStates)){
                        for (final String topLevel : topLevelStates) {
                            map.put(topLevel, null);
                        }
                    }
                }
                // This local toolbox hides the static field of the same name for the rest of the
                // method.
                final ProcessTemplateToolBox ptTB = ToolBox.getInstance(ProcessTemplateToolBox.class);
                ProcessTemplate pTemplate = null;
                final Set<String> topLevelSet = map.keySet();
                // With no top-level states, the default inactive and active names are seeded with
                // empty lists; if both names are equal, the map holds only one entry.
                if (CollectionsHelper.isNullOrEmpty(topLevelSet)) {
                    map.put((String) getAttributeValue(DEFAULT_INACTIVE_STATE_NAME), new ArrayList<ResourceCapabilityType>());
                    map.put((String) getAttributeValue(DEFAULT_ACTIVE_STATE_NAME), new ArrayList<ResourceCapabilityType>());
                }
                // A null template is stored on the model as is, and the default states are then
                // not set.
                pTemplate = ptTB.createProcessStateModel(om, map);
                if (pTemplate != null) {
                    final String defaultActiveState = (String) getAttributeValue(DEFAULT_ACTIVE_STATE_NAME);
                    final String defaultInactiveState = (String) getAttributeValue(DEFAULT_INACTIVE_STATE_NAME);
                    // Defaults are looked up by name in the new template, so a name that is not
                    // one of its states gives whatever getActivityForState returns for it.
                    pTemplate.setDefaultActiveState((ActivityTemplate) ptTB.getActivityForState(pTemplate, defaultActiveState, null));
                    pTemplate.setDefaultInactiveState((ActivityTemplate) ptTB.getActivityForState(pTemplate, defaultInactiveState, null));
                }
                om.setProcessStateModel(pTemplate);
                // Mirrors the template into the wrapper attribute with validation turned off.
                setAttributeValue(NormalData.G(""), pTemplate, false, ValidationType.noValidation);
            }
        }
        return om;
    }

    /**
     * Derives a distribution formula for toAttr from its mean and the min and max attributes. The
     * method's T hides the class's T, and dmType needs a public String constructor; reflection
     * failures are rethrown as IllegalArgumentException.
     */
    protected <T extends DoubleMeasure> void deriveDistribution(Class<T> dmType, String toAttr, String minAttr, String maxAttr, boolean justUniform) {
        final T to = dmType.cast(getAttributeValue(toAttr));
        final T min = dmType.cast(getAttributeValue(minAttr));
        final T max = dmType.cast(getAttributeValue(maxAttr));
        //if no average values..no distribution
        if (to == null) {
            // With no mean, a formula is built only when both bounds exist; a single bound alone
            // does nothing.
            if (min == null & max == null) {
                return;
            }
            if (min != null && max != null) {
                final UniformDistributionDescriptor udd = new UniformDistributionDescriptor();
                udd.setMin(min.getValue());
                udd.setMax(max.getValue());
                try {
                    final Constructor<T> constrT = dmType.getConstructor(String.class);
                    final T dm = constrT.newInstance(udd.convertToFormula());
                    setAttributeValue(toAttr, dm, false);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        } else if (to instanceof DoubleMeasure) {
            // A mean that already holds a stochastic distribution is left unchanged.
            if (FormulaType.STOCHASTIC_DISTRIBUTION == to.getFormulaType()) {
                return;
            }
            if (min == null && max == null) {
                return;
            }
            // Only a min is given, so the max is mirrored around the mean: mean 10 with min 6
            // gives uniform from 6 to 14.
            if (min != null && max == null) {
                final UniformDistributionDescriptor udd = new UniformDistributionDescriptor();
                udd.setMin(min.getValue());
                udd.setMax(2.0 * to.getValue() - min.getValue());
                try {
                    final Constructor<T> constrT = dmType.getConstructor(String.class);
                    final T dm = constrT.newInstance(udd.convertToFormula());
                    setAttributeValue(toAttr, dm, false);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalArgumentException(e);
                }
            } else if (min == null && max != null) {
                // Only a max is given, so the min is mirrored: mean 10 with max 14 gives 6, so
                // uniform from 6 to 14; with max 25 it gives -5, so a triangular distribution from
                // -5 to 25, unless justUniform asks for uniform.
                final double minVal = 2.0 * to.getValue() - max.getValue();
                if (minVal >= 0.0 || justUniform) {
                    final UniformDistributionDescriptor udd = new UniformDistributionDescriptor();
                    udd.setMin(minVal);
                    udd.setMax(max.getValue());
                    try {
                        final Constructor<T> constrT = dmType.getConstructor(String.class);
                        final T dm = constrT.newInstance(udd.convertToFormula());
                        setAttributeValue(toAttr, dm, false);
                    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        throw new IllegalArgumentException(e);
                    }
                    return;
                }
                final TriangularDistributionDescriptor tdd = new TriangularDistributionDescriptor();
                tdd.setA(minVal);
                tdd.setMean(to.getValue());
                tdd.setB(max.getValue());
                try {
                    final Constructor<T> constrT = dmType.getConstructor(String.class);
                    final T dm = constrT.newInstance(tdd.convertToFormula());
                    setAttributeValue(toAttr, dm, false);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                // Both bounds are present here, so the Optional mapping passes their values
                // through unchanged.
                final TriangularDistributionDescriptor tdd = new TriangularDistributionDescriptor();
                tdd.setA(Optional.ofNullable(min).map(DoubleMeasure::getValue).orElse(null));
                tdd.setMean(to.getValue());
                tdd.setB(Optional.ofNullable(max).map(DoubleMeasure::getValue).orElse(null));
                try {
                    final Constructor<T> constrT = dmType.getConstructor(String.class);
                    final T dm = constrT.newInstance(tdd.convertToFormula());
                    setAttributeValue(toAttr, dm, false);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    /**
     * Same as deriveDistribution, except that a negative mirrored min still gives a uniform
     * distribution; when both bounds are given the result is still triangular.
     */
    protected <T extends DoubleMeasure> void setDistribution(Class<T> dmType, String toAttr, String minAttr, String maxAttr) {
        deriveDistribution(dmType, toAttr, minAttr, maxAttr, true);
    }

    /**
     * Reverse of deriveDistribution: a stochastic formula's bounds are written to minAttr and
     * maxAttr, and a missing bound is written as null.
     */
    protected <T extends DoubleMeasure> void splitDistribution(Class<T> dmType, String fromAttr, String minAttr, String maxAttr) {
        final T from = dmType.cast(getAttributeValue(fromAttr));
        if (from != null) {
            if (FormulaType.STOCHASTIC_DISTRIBUTION == from.getFormulaType()) {
                try {
                    final DistributionDescriptor dd = (DistributionDescriptor) from.getValueDescriptor();
                    // The bounds are built through a double constructor; any failure, including an
                    // IllegalStateException, is rethrown as IllegalArgumentException.
                    final T min = dd.getMin() != null ? dmType.getConstructor(double.class).newInstance(dd.getMin()) : null;
                    final T max = dd.getMax() != null ? dmType.getConstructor(double.class).newInstance(dd.getMax()) : null;
                    setAttributeValue(minAttr, min);
                    setAttributeValue(maxAttr, max);
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | IllegalStateException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }

    /**
     * Returns the origin when there is no location or ground plan; otherwise it converts the
     * contour to a polygon with a zero offset vector and returns its centre of gravity.
     */
    public static Point3d getGroundPlanCenter(Location location) {
        if (location == null) {
            return new Point3d();
        }
        final CurveGeometry groundPlan = (CurveGeometry) location.getGroundPlan();
        if (groundPlan != null) {
            return Contours.ermContour2Polygon((Contour) groundPlan.getDefinition(),
                    new Vector3d()).getCog();
        }
        return new Point3d();
    }

    /**
     * Goes through the setAttributeValue override, so existing substates are moved to the new
     * top-level set.
     */
    public void setTopLevelStates(Collection<String> topLevelStates) {
        setAttributeValue(TOP_LEVEL_STATES, topLevelStates);
    }

    public Set<String> getTopLevelStates() {
        return (Set<String>) getAttributeValueOfType(TOP_LEVEL_STATES, Set.class);
    }

    public Set<SubStateResult> getSubStates() {
        return (Set<SubStateResult>) getAttributeValueOfType(SUB_STATES, Set.class);
    }

    /**
     * Goes through the override, which rebuilds every entry against the current top-level states.
     */
    public void setSubStates(Collection<SubStateResult> substates) {
        setAttributeValue(SUB_STATES, substates);
    }

    /**
     * Supported capabilities with a fixed top-level choice; empty when the API class supports
     * none.
     */
    private Set<SubStateResult> getAllSubStates(Set<String> topStates) {
        final Set<SubStateResult> allPossibleSubStates = new TreeSet<>(new Comparator<SubStateResult>() {
            {
                checkExpiry("");
            }

            @Override
            public int compare(SubStateResult o1, SubStateResult o2) {
                if (null == o1) {
                    return Integer.MIN_VALUE;
                }
                if (null == o2) {
                    return Integer.MAX_VALUE;
                }
                final int compareResult = o1.getSubState().compareTo(o2.getSubState());
                return 0 == compareResult ? o1.getTopLevelState().compareTo(o2.getTopLevelState()) : compareResult;
            }

        });
        final Set<ResourceCapabilityType> supportedStatesFromModel = adTB.getSupportedCapabilitiesForFacilityClass(getAPIClass(), null);
        if (CollectionsHelper.isNullOrEmpty(supportedStatesFromModel)) {
            return allPossibleSubStates;
        }
        for (final ResourceCapabilityType resourceCapabilityType : supportedStatesFromModel) {
            allPossibleSubStates.add(new SubStateResult(resourceCapabilityType.toString(), topStates,
                    A.G("")));
        }
        return allPossibleSubStates;
    }

    /**
     * These overrides delegate unchanged to the superclass.
     */
    @Override
    public void setDescription(String value) {
        super.setDescription(value);
    }

    @Override
    public String getDescription() {
        return super.getDescription();
    }

    @Override
    public void setObjectEventBroker(ObjectEventBroker objectEventBroker) {
        super.setObjectEventBroker(objectEventBroker);
    }

    @Override
    protected boolean prepareForUpdate() {
        return super.prepareForUpdate();
    }

    @Override
    public void setCommonName(String commonName) {
        super.setCommonName(commonName);
    }

    @Override
    public String getCommonName() {
        return super.getCommonName();
    }

    /**
     * Allowed parent types are the inherited LOCATION_TYPES array.
     */
    @Override
    public Class[] getParentTypes() {
        return LOCATION_TYPES;
    }

    /**
     * Reads the parent from the model object when there is one; otherwise it looks up the first
     * parent POID that is a Location, and returns null if none is found.
     */
    private Location getParentLocation() {
        if (getObject() != null) {
            return (Location) InformationObjectToolBox.getParent(getObject(), Location.class);
        } else {
            List<POID> parentPOIDs = getParentPOIDs();
            if (CollectionsHelper.isNotEmpty(parentPOIDs)) {
                for (POID p : parentPOIDs) {
                    if (p.isA(Location.class)) {
                        return (Location) this.getObjectManager().getObjectById(p);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean setAttributeValue(String attrName, Object value, boolean beDiscriminating, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        // Top-level states are stored as a sorted copy, with null becoming an empty set. When a
        // previous set exists and differs, a substate whose choice is gone gets the placeholder:
        // going from {Busy, Off} to {Busy}, X under Off moves to the placeholder and Y under Busy
        // stays.
        if (attrName.equals(TOP_LEVEL_STATES)) {
            final Set<String> oldTopLevels = (Set<String>) getAttributeValueOfType(TOP_LEVEL_STATES, Set.class);
            final Set<String> newTopLevels = new TreeSet<>();
            if (null != value) {
                newTopLevels.addAll((Collection<String>) value);
            }
            if (null != oldTopLevels && !oldTopLevels.equals(newTopLevels)) {
                final Set<SubStateResult> oldSubStates = (Set<SubStateResult>) getAttributeValueOfType(SUB_STATES,
                        Set.class);
                if (CollectionsHelper.isNotEmpty(oldSubStates)) {
                    final Set<SubStateResult> newSubStates = new TreeSet<>(new Comparator<SubStateResult>() {
                        {
                            checkExpiry("");
                        }

                        @Override
                        public int compare(SubStateResult o1, SubStateResult o2) {
                            if (null == o1) {
                                return Integer.MIN_VALUE;
                            }
                            if (null == o2) {
                                return Integer.MAX_VALUE;
                            }
                            final int compareResult = o1.getSubState().compareTo(o2.getSubState());
                            return 0 == compareResult ? o1.getTopLevelState().compareTo(o2.getTopLevelState()) : compareResult;
                        }

                    });
                    for (final SubStateResult ssr : oldSubStates) {
                        if (!newTopLevels.contains(ssr.getTopLevelState().getChoice())) {
                            newSubStates.add(new SubStateResult(ssr.getSubState(),
                                    newTopLevels, NormalData.G("")));
                        } else {
                            newSubStates.add(new SubStateResult(ssr.getSubState(),
                                    newTopLevels, ssr.getTopLevelState().getChoice()));
                        }
                    }

                    // Written through super because the SUB_STATES branch would read
                    // TOP_LEVEL_STATES, which still holds the old set until the line below runs.
                    super.setAttributeValue(SUB_STATES, newSubStates, beDiscriminating, validationType);
                }
            }
            return super.setAttributeValue(attrName, newTopLevels, beDiscriminating, validationType);
        } else if (attrName.equals(SUB_STATES)) {
            // Each incoming entry is rebuilt with the current top-level set, keeping its choice
            // and changed flag, and the flag on the caller's object is then cleared; null stores
            // an empty set.
            final Collection<SubStateResult> newSubStates = (Collection<SubStateResult>) value;
            final Set<String> topLevelStates = (Set<String>) getAttributeValueOfType(TOP_LEVEL_STATES, Set.class);
            final Set<SubStateResult> substatesSet = new TreeSet<>(new Comparator<SubStateResult>() {
                {
                    checkExpiry("");
                }

                @Override
                public int compare(SubStateResult o1, SubStateResult o2) {
                    if (null == o1) {
                        return Integer.MIN_VALUE;
                    }
                    if (null == o2) {
                        return Integer.MAX_VALUE;
                    }
                    final int compareResult = o1.getSubState().compareTo(o2.getSubState());
                    return 0 == compareResult ? o1.getTopLevelState().compareTo(o2.getTopLevelState()) : compareResult;
                }

            });
            if (newSubStates != null) {
                for (final SubStateResult ssr : newSubStates) {
                    // attach all current top level states to each substate
                    substatesSet.add(new SubStateResult(ssr.getSubState(), topLevelStates, ssr.getTopLevelState().getChoice(), ssr.isChanged()));
                    ssr.setChanged(false);
                }
            }
            return super.setAttributeValue(attrName, substatesSet, beDiscriminating, validationType);
        } else if (attrName.equals(NormalData.G(""))) {
            // The extent is stored first; if that fails, the corners are left as they are.
            // Otherwise X1 defaults to 0.0 and X2 becomes X1 plus the extent, so X1 2.0 with
            // extent 5.0 gives X2 7.0.
            final boolean doc = super.setAttributeValue(attrName, value, false, validationType);
            if (!doc) {
                return false;
            }
            LengthMeasure bx1 = (LengthMeasure) getAttributeValueRaw(LocationWrapper.BBOX_X1);
            if (bx1 == null) {
                bx1 = new LengthMeasure(0.0);
                setAttributeValue(LocationWrapper.BBOX_X1, bx1, beDiscriminating, validationType);
            }
            LengthMeasure bx2 = new LengthMeasure(bx1.doubleValue() + NumberHelper.asDouble(value).doubleValue());
            setAttributeValue(LocationWrapper.BBOX_X2, bx2, beDiscriminating, validationType);
            return doc;

        } else if (attrName.equals(A.G(""))) {
            final boolean doc = super.setAttributeValue(attrName, value, false, validationType);
            if (!doc) {
                return false;
            }

            // Same corner update on the Y axis; the local names are the same as in the X branch.
            LengthMeasure bx1 = (LengthMeasure) getAttributeValueRaw(LocationWrapper.BBOX_Y1);
            if (bx1 == null) {
                bx1 = new LengthMeasure(0.0);
                setAttributeValue(LocationWrapper.BBOX_Y1, bx1, beDiscriminating, validationType);
            }
            LengthMeasure bx2 = new LengthMeasure(bx1.doubleValue() + NumberHelper.asDouble(value).doubleValue());
            setAttributeValue(LocationWrapper.BBOX_Y2, bx2, beDiscriminating, validationType);

            return doc;

        } else if (attrName.equals(NormalData.G(""))) {
            final boolean doc = super.setAttributeValue(attrName, value, false, validationType);
            if (!doc) {
                return false;
            }

            // Same corner update on the Z axis.
            LengthMeasure bx1 = (LengthMeasure) getAttributeValueRaw(LocationWrapper.BBOX_Z1);
            if (bx1 == null) {
                bx1 = new LengthMeasure(0.0);
                setAttributeValue(LocationWrapper.BBOX_Z1, bx1, beDiscriminating, validationType);
            }
            LengthMeasure bx2 = new LengthMeasure(bx1.doubleValue() + NumberHelper.asDouble(value).doubleValue());
            setAttributeValue(LocationWrapper.BBOX_Z2, bx2, beDiscriminating, validationType);

            return doc;
        } else if (attrName.equals(A.G(""))) {
            final boolean doc = super.setAttributeValue(attrName, value, beDiscriminating, validationType);
            if (!doc) {
                return false;
            }
            // A null box clears the three extent attributes; the writes go through super, so the
            // corner-updating branches above do not run.
            if (value == null) {
                super.setAttributeValue(A.G(""), null, false, validationType);
                super.setAttributeValue(NormalData.G(""), null, false, validationType);
                super.setAttributeValue(A.G(""), null, false, validationType);
                return doc;
            }
            // The cast expects a BoundingBox, and its three extents are copied into the flattened
            // extent attributes.
            BoundingBox box = (BoundingBox) value;
            super.setAttributeValue(NormalData.G(""), box.getExtentX(), false, validationType);
            super.setAttributeValue(A.G(""), box.getExtentY(), false, validationType);
            super.setAttributeValue(NormalData.G(""), box.getExtentZ(), false, validationType);
            return doc;
        } else {
            return super.setAttributeValue(attrName, value, beDiscriminating, validationType);
        }
    }

    /**
     * Matches by substate name only, ignoring the top-level choice, with a linear scan.
     */
    private boolean containsSubState(final Set<SubStateResult> substates, SubStateResult ssr) {
        for (final SubStateResult s : substates) {
            if (s.getSubState().equals(ssr.getSubState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the fixed defaults. TOP_LEVEL_STATES is written before SUB_STATES because the
     * SUB_STATES branch of setAttributeValue attaches the current top-level set to each entry it
     * rebuilds.
     */
    private void resetDefaultStates(final Set<String> stateChoices, final Set<SubStateResult> substates) throws IllegalStateException, IllegalArgumentException {
        final Map<String, List<ResourceCapabilityType>> states = new HashMap<>();
        states.put("", null);
        states.put(OFF, null);
        setAttributeValue(DEFAULT_ACTIVE_STATE_NAME, "", false);
        setAttributeValue(DEFAULT_INACTIVE_STATE_NAME, OFF, false);

        for (final String topLevelState : states.keySet()) {
            stateChoices.add(topLevelState);
        }
        setAttributeValue(TOP_LEVEL_STATES, stateChoices, false);
        setAttributeValue(SUB_STATES, substates, false);
    }

    // refuses to work once a fixed expiry date has passed
    private static void checkExpiry(String message) {
        // Compares the current clock to a fixed instant given in epoch milliseconds; message
        // becomes the Throwable's message.
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            // rethrow throws on its own; the outer throw only makes the flow explicit. The thrown
            // object is a plain Throwable, so catch blocks for RuntimeException or Exception do
            // not catch it.
            throw FacilityWrapper.<RuntimeException>rethrow(new Throwable(message));
        }
    }

    /**
     * The cast to E is erased at runtime, so the original Throwable propagates, and callers need
     * no throws clause for it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
