/*
 * Wraps an information object of type T for attribute-based editing. It adds parent handling, an
 * optional root object and an optional nested wrapper for user-defined attributes. The single
 * field parent holds a POID, an ObjectInstance or another wrapper. init fills it from the
 * constructor arguments or from the wrapped object's own parents and then calls updatePOID, so
 * buildPOIDName can derive the name from parent, root object and common name. initParentAttribute
 * and initRootObjBased expose #parent and #rootObj as GUI attributes, and getParentPOIDs and
 * prepareForUpdate turn those values back into parent POIDs. When a subclass returns true from
 * manageUserDefinedAttributes, init attaches an AnalysisCaseWrapper under
 * #userDefinedAttributesWrapper, and attribute lookup, change tracking, editability, event
 * brokering and saving all fall through to it.
 */
package org.bradetia.wrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.Building;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.OpenSpace;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ProductStructureNode;
import org.bradetia.binding.erm.ProductionLocation;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.RuleSetType;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.config.ApplicationFeatureKey;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.erm.AnalysisCaseWrapper;
import org.bradetia.wrapper.erm.RuleSetWrapper;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;

/**
 * Subclasses must supply getRootObjType and may override getParentTypes, rootIsPrimary and
 * manageUserDefinedAttributes to shape how parents are chosen and named.
 */
public abstract class AbstractInformationObjectWrapper<T extends InformationObject> extends
        PersistentObjectWrapper<T> {

    private static final Logger log = Logger
            .getLogger(AbstractInformationObjectWrapper.class);

    public static final String DESCRIPTION = "description";
    /**
     * Names with a leading "#" are internal attributes. getAttributeValue falls back to "#" +
     * name, so a lookup of "parent" resolves to "#parent" when no plain "parent" attribute is
     * defined.
     */
    public static final String ROOTOBJ = "#rootObj";
    public static final String PARENT = "#parent";

    public static final String PARENTS = "parents";
    public static final String ALIASES = "aliases";

    public static final String EXTENDED_ATTRIBUTES = "extendedAttributes";
    public static final String USER_DEFINED_ATTRIBUTES_WRAPPER = "#userDefinedAttributesWrapper";

    /**
     * dummy parent (equality exclusive) to distingush the state "no parent" from "parent = null" if default value cannot
     * be stored yet
     */
    public static final POID NO_PARENT = new POID("", "", "(parent not set)", "");

    public static final Class[] LOCATION_TYPES = {Location.class, ProductionLocation.class, Building.class, OpenSpace.class};

    public enum FeatureKey implements ApplicationFeatureKey {
        USER_DEFINED_ATTRIBUTES_ENABLED
    }

    // storage
    private POID.MaskMode maskMode = POID.MaskMode.VKEY;
    /**
     * Created lazily in init and kept in this field, so later init calls hand the same listener
     * instance to the nested wrapper instead of building a new one.
     */
    private ObjectAttributeChangeListener userDefinedAttributesWrapperChangedListener;

    /**
     * Holds null, a POID, an ObjectInstance or an AbstractInformationObjectWrapper; setParent
     * enforces these types. getParentPOID resets it to null when it holds the top-level marker.
     */
    private Object parent;
    /**
     * Set by init from a parent of the root type, by initRootObjBased, or by setRootObjPOID.
     * buildPOIDName and getParentPOIDs read it.
     */
    private POID rootObjPOID;

    protected AbstractInformationObjectWrapper(T object, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper,
            ObjectManager objectManager,
            Object... args) {
        // Puts the parent wrapper in front of args; init treats any wrapper argument it receives
        // as the parent.
        super(object, type, editable, parentWrapper, objectManager, PersistentObjectWrapper.prependArg(parentWrapper, args));
    }

    protected AbstractInformationObjectWrapper(Class<T> type, AbstractInformationObjectWrapper parentWrapper,
            ObjectManager objectManager, String commonName,
            Object... args) {
        super(type, parentWrapper, objectManager, commonName, args);
    }

    protected AbstractInformationObjectWrapper(Class<T> type, ObjectManager om, POID parentPOID, Object... args) {
        // Builds a new, editable wrapper with no object yet. The parent POID is prepended to args
        // only when it is not null, so init never sees a null parent argument.
        super(null, type, true, null, om, parentPOID == null ? args : PersistentObjectWrapper.prependArg(parentPOID, args));
    }

    protected AbstractInformationObjectWrapper(Class<T> type, ObjectManager om, AbstractInformationObjectWrapper parentIOW,
            Object... args) {
        super(null, type, true, parentIOW, om, args);
    }

    protected AbstractInformationObjectWrapper(ObjectManager objectManager, Object... args) {
        super(objectManager, args);
    }

    protected AbstractInformationObjectWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
    }

    protected AbstractInformationObjectWrapper(T object, boolean editable, Object... args) {
        super(object, editable, args);
    }

    protected AbstractInformationObjectWrapper(T object) {
        super(object);
    }

    /**
     * Mask mode applied by setAttributeValue to every POID or instance stored in #parent; it
     * defaults to VKEY.
     */
    public POID.MaskMode getParentMask() {
        return maskMode;
    }

    public void setMaskMode(POID.MaskMode maskMode) {
        this.maskMode = maskMode;
    }

    /**
     * Resolution order: null when the wrapped class is itself the root-object type; then the first
     * of the object's own parents that is an instance of type; then the parent field; finally the
     * root object POID when it matches. The method's type variable T shadows the class's T.
     */
    protected <T extends InformationObject> POID<T> findParentPOID(Class<T> type) {
        if (getRootObjType() != null && getRootObjType().isAssignableFrom(getObjectClass())) {
            return null;
        } else if (getObject() != null && getObject().getParents() != null) {
            List<? extends InformationObject> parents = getObject().getParents();
            for (InformationObject matchingParentCandidate : parents) {
                if (type.isInstance(matchingParentCandidate)) {
                    return matchingParentCandidate.getPOID();
                }
            }
        }
        // Reached when no direct parent of the wrapped object matched type, or when there is no
        // wrapped object yet (new object).
        if (getParentPOID() != null && getObjectManager() != null) {
            AbstractInformationObjectWrapper parentWrapper = getParentWrapper();
            if (parentWrapper != null && !type.isAssignableFrom(parentWrapper.getObjectClass())) {
                // Climbs parent wrappers recursively until it reaches one whose class is
                // assignable to type, then continues below with that wrapper's parent POID.
                return getParentWrapper().findParentPOID(type);
            }
            InformationObject parentObj = (InformationObject) getObjectManager().getObjectById(getParentPOID(), false);
            if (parentObj != null) {
                if (type.isInstance(parentObj)) {
                    return parentObj.getPOID();
                } else {
                    // try the parents of the parent
                    return ProjectWorkingSet.findFirstParentPOID(parentObj, type);
                }
            } else {
                // An unloadable parent yields null here, unlike the exception at the end, which is
                // thrown only when no parent or root is known at all.
                return null;
            }
        } else if (getRootObjPOID() != null && getRootObjPOID().isA(type)) {
            return getRootObjPOID();
        }
        throw new IllegalStateException("could not find primary parent of type " + type.getSimpleName()
                + " of wrapped object " + (getObject() == null ? "(new object)" : getObject()) + " (" + getObjectClass() + ")");
    }

    /**
     * Creates #parent attribute.<br/>
     * Names for parent attribute have formt <i>parent_TypeName</i>
     *
     * @param showInGUI whether the attribute is added to the GUI
     */
    protected void initParentAttribute(boolean showInGUI) {
        POID parentPOID = getParentPOID();
        // Uses NO_PARENT rather than null so "no parent chosen" can be stored and told apart from
        // an unset value.
        defineAttribute(PARENT, (Object) Optional.ofNullable(parentPOID).orElse(NO_PARENT));

        // The double negation throws only when a parent POID exists but getParentTypes returns an
        // empty array.
        if (!(parentPOID == null || !ArrayUtils.isEmpty(getParentTypes()))) {
            throw new IllegalStateException("no primary parent type(s) defined");
        }
        Class primaryParentType = null;
        try {
            // Primary type: the class named in the parent POID when there is one; otherwise the
            // first entry of getParentTypes; otherwise null. A failed class lookup or a null type
            // name becomes an IllegalStateException.
            primaryParentType = (parentPOID == null)
                                ? (ArrayUtils.isEmpty(getParentTypes())
                                   ? null
                                   : getParentTypes()[0])
                                : Class.forName(getParentPOID().getTypeName());
        } catch (ClassNotFoundException | NullPointerException ex) {
            throw new IllegalStateException(ex);
        }

        String parentAttrLabel;
        try {
            // Looks up a key built from the type, e.g. "parent_Building", and on a missing key
            // falls back to the plain simple name. When hidden or typeless the label is just
            // "parent".
            parentAttrLabel = (showInGUI && primaryParentType != null)
                              ? i18n.getString("parent_" + primaryParentType.getSimpleName())
                              : "parent";
        } catch (MissingResourceException ex) {
            parentAttrLabel = i18n.getString(primaryParentType.getSimpleName());
        }
        if (isEditable() && showInGUI) {
            // Editable case: a required choice attribute, marked with " *". NO_PARENT is offered
            // first so the user can clear the parent.
            Attribute attr =
                    addAttribute(getGeneralGroup(), PARENT, parentAttrLabel + " *", POID.class, Attribute.Access.RW,
                            Attribute.GuiType.choice);
            attr.setPrimary(true);
            addOption(attr, NO_PARENT.getName());

            // The wrapper's own name is removed from the choices below, so an object cannot pick
            // itself as its parent.
            String myPathName = (getPOID() == null) ? null : getPOID().getName();

            // Candidates are all objects of the allowed parent types under the root object. The
            // current parent is added with its version key masked so it stays selectable even if
            // the query misses it; the set removes duplicates.
            Set<POID> siblingPOIDs = findSiblingPOIDs(getRootObjPOID(), getParentTypes());
            for (Class parentType : getParentTypes()) {
                if (getParentPOID() != null && getParentPOID().isA(parentType)) {
                    siblingPOIDs.add(getParentPOID().maskVKey());
                }
            }
            for (POID siblingPOID : siblingPOIDs) {
                if (!siblingPOID.getName().equals(myPathName)) {
                    // A new object cannot form a cycle yet, so every sibling is offered without
                    // loading it.
                    if (getObject() == null) {
                        addOption(attr, siblingPOID.getName());
                    } else {
                        InformationObject sibling = null;
                        try {
                            sibling = (InformationObject) getObjectManager().getObjectById(siblingPOID, false);
                        } catch (ObjectNotFoundException e) {
                            // A sibling that cannot be loaded is still offered by name, since the
                            // cycle check needs the loaded object.
                            addOption(attr, siblingPOID.getName());
                            continue;
                        }
                        try {
                            // Offers only siblings that would not make this object its own
                            // ancestor; any error in the check falls back to offering the sibling.
                            if (!ProjectWorkingSet.isCyclicParentRelation(getObject(), sibling)) {
                                addOption(attr, siblingPOID.getName());
                            }
                        } catch (Exception ex) {
                            addOption(attr, siblingPOID.getName()); // fallback
                        }
                    }
                }
            }
        } else if (getAttributeValue(PARENT) != null && showInGUI) {
            // The read-only view adds the attribute only when #parent has a value.
            addAttribute(getGeneralGroup(), PARENT, parentAttrLabel, Attribute.Access.RO).setPrimary(true);
        }
    }

    /**
     * Writes to #parent also update the parent field, and POIDs or instances are stored masked
     * with maskMode. Other names go to this wrapper first and then to the nested user-defined
     * wrapper; an unknown name throws.
     */
    @Override
    public boolean setAttributeValue(String name, Object value, boolean markAsChanged, ValidationType vtype)
            throws IllegalArgumentException, IllegalStateException {
        if (PARENT.equals(name)) {
            // List entries from the GUI choice are unwrapped to their value before being stored as
            // parent.
            if (value instanceof ListItem) {
                value = ((ListItem) value).getValue();
            }
            setParent(value);
            if (value instanceof POID) {
                return super.setAttributeValue(name, ((POID) value).mask(maskMode), markAsChanged, vtype);
            } else if (value instanceof ObjectInstance) {
                return super.setAttributeValue(name, ((ObjectInstance) value).getPOID().mask(maskMode), markAsChanged, vtype);
            }
        }
        // A #parent value that is neither POID nor instance (a name String, NO_PARENT's name or
        // null) falls through here and is stored unchanged.
        if (super.isDefined(name)) {
            return super.setAttributeValue(name, value, markAsChanged, vtype);
        } else {
            // isDefined returns a Boolean that can be null, so Optional treats null as false.
            if (Optional.ofNullable(isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)).orElse(false) && getAttributeValue(
                    USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
                if (Optional.ofNullable(getUserDefinedAttributesWrapper().isDefined(name)).orElse((Boolean) false)) {
                    return getUserDefinedAttributesWrapper().setAttributeValue(name, value, markAsChanged, vtype);
                }
            }
        }
        throw new IllegalArgumentException("setAttributeValue: no attribute " + name + " available");
    }

    /**
     * Runs one query per type for objects whose parents include parentPOID and returns the union.
     * With no parentPOID, ProductStructureNode types are queried with the top-level marker so
     * top-level nodes are found.
     */
    protected Set<POID> findSiblingPOIDs(POID parentPOID, Class... types) {
        Set<POID> siblingPOIDs = new HashSet<>();
        for (Class type : types) {
            FilterExpression filter = new FilterExpression(Boolean.class, "equals", "parents.POID",
                    (parentPOID == null && ProductStructureNode.class.isAssignableFrom(type))
                    ? POID.TOP_LEVEL_MARKER
                    : parentPOID);
            List<POID> poids = getObjectManager().executeQuery(type, Query.Mode.FULL, filter);
            siblingPOIDs.addAll(poids);
        }
        return siblingPOIDs;
    }

    /**
     * Order matters: parent and name come from the args, then from the object's parents, then the
     * POID is recomputed from them. Only after that is the user-defined wrapper found or created,
     * since the new one is placed under getPOID().
     */
    protected void init(Object[] args) {
        super.init(args);
        String newCommonName = null;
        for (Object arg : args) {
            // Only POID and wrapper arguments become the parent; if several are passed, the last
            // one wins, and likewise the last String becomes the new common name.
            if (arg instanceof POID) {
                setParent((POID) (arg));
            } else if (arg instanceof AbstractInformationObjectWrapper) {
                setParent(arg);
            } else if (arg instanceof String) {
                newCommonName = (String) arg;
            }
        }

        // Runs only when the args gave no parent. Parents of the root type set rootObjPOID; the
        // first other parent whose API class equals a parent type (or any parent, when no types
        // are defined) becomes the parent, and later candidates are skipped because getParentPOID
        // is then non-null.
        if (getParentPOID() == null && getObject() != null && getObject().getParents() != null) {
            for (InformationObject parentFromSource : getObject().getParents()) {
                if (getRootObjType() != null && getRootObjType().isInstance(parentFromSource)) {
                    rootObjPOID = parentFromSource.getPOID();
                } else if (getParentPOID() == null && (ArrayUtils.isEmpty(getParentTypes()) ||
                                                       Arrays.asList(getParentTypes()).stream()
                            .anyMatch(Predicate
                                    .isEqual(parentFromSource.getAPIClass())))) {
                    setParent(parentFromSource);
                }
            }
        }
        if (StringHelper.isNotEmpty(newCommonName)) {
            setAttributeValue("commonName", newCommonName);
        }
        //update POID to match the (new?) parent object(s) and its structure
        updatePOID(false);

        // Looks for an existing analysis case built from a template rule set whose parents contain
        // this object; the first match holds the stored user-defined attributes.
        AnalysisCase userDefinedAttributes = null;
        if (manageUserDefinedAttributes() && getObject() != null) {
            List<AnalysisCase> analysisCases = getObject().getObjectSet().getExtent(AnalysisCase.class);
            if (CollectionsHelper.isNotEmpty(analysisCases)) {
                for (AnalysisCase analysisCase : analysisCases) {
                    if (null != analysisCase.getTemplate() &&
                        RuleSetType.RULE_SET_TEMPLATE.equals(analysisCase.getTemplate().getTypeX())) {
                        if (analysisCase.getParents().contains(getObject())) {
                            userDefinedAttributes = analysisCase;
                            break;
                        }
                    }
                }
            }
        }
        // The existing case is wrapped with the template rule set from the args and this wrapper's
        // event broker, then marked unchanged so loading it does not count as an edit.
        if (userDefinedAttributes != null) {
            RuleSet ruleSet = getRuleSetFromArgs(args);
            AnalysisCaseWrapper caseW =
                    new AnalysisCaseWrapper(userDefinedAttributes, getObjectManager(),
                            new Object[]{ruleSet, getObjectEventBroker()});
            defineAttribute(USER_DEFINED_ATTRIBUTES_WRAPPER, caseW);
            setAttributeChanged(USER_DEFINED_ATTRIBUTES_WRAPPER, false);
        } else {
            if (manageUserDefinedAttributes()) {
                // Without an existing case, one is created only when the args carry a template
                // rule set. Rule sets with output parameters, or with sub-rule sets (rule sets
                // whose parents include it), are rejected.
                RuleSet ruleSet = getRuleSetFromArgs(args);
                if (ruleSet != null) {
                    RuleSetToolBox toolBox = (RuleSetToolBox) ToolBox.getInstance(RuleSetToolBox.class);
                    Collection<Parameter> ruleSetOutData = toolBox.getAllParametricFunctionResults(ruleSet, null);
                    if (CollectionsHelper.isNotEmpty(ruleSetOutData)) {
                        throw new IllegalArgumentException("Definition of out parameters is not allowed. " + ruleSet.getPOID());
                    }
                    FilterExpression filterExpression = new FilterExpression("parents", "==", ruleSet.getPOID());
                    List<POID<RuleSet>> subRuleSets =
                            getObjectManager().executeQuery(RuleSet.class, Query.Mode.FULL, filterExpression);
                    if (CollectionsHelper.isNotEmpty(subRuleSets)) {
                        throw new UnsupportedOperationException("Processing of subcases is not supported. " + ruleSet.getPOID());
                    }
                    // The new case is named "UserDefinedAttributes" and placed under this
                    // wrapper's POID. setParent(this) makes its parent POID follow this wrapper's
                    // POID, and clearModified keeps the fresh case from counting as an unsaved
                    // change.
                    AnalysisCaseWrapper caseW =
                            new AnalysisCaseWrapper(AnalysisCase.class, getObjectManager(), getPOID(), "UserDefinedAttributes",
                                    ruleSet, getObjectEventBroker());
                    caseW.setParent(this);
                    caseW.clearModified();
                    defineAttribute(USER_DEFINED_ATTRIBUTES_WRAPPER, caseW);
                    setAttributeChanged(USER_DEFINED_ATTRIBUTES_WRAPPER, false);
                }
            }
        }
        // The listener is attached whenever a nested wrapper exists, whether it was loaded or
        // newly created above.
        if (manageUserDefinedAttributes() && Optional.ofNullable(isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)).orElse(false) &&
            getAttributeValue(USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
            if (userDefinedAttributesWrapperChangedListener == null) {
                userDefinedAttributesWrapperChangedListener = new ObjectAttributeChangeListener() {
                    @Override
                    public void valueChanged(ObjectAttributeChangedEvent ev) {
                        // Forwards a change only while the nested wrapper reports itself changed
                        // and an event broker is present. It then announces the attribute change
                        // on this wrapper without validation and rebuilds this wrapper's
                        // validation report.
                        if (ev.getWrapper().isChanged()) {
                            String attributeName = ev.getAttributeName();
                            // ignore changes of the validation report attribute
                            if (!"&ValRpt".equals(attributeName)) {
                                if (getObjectEventBroker() != null) {
                                    sendAttributeChangedEvent(attributeName, null, ValidationType.noValidation);
                                    validateAndSetReport(new HashSet<>());
                                }
                            }
                        }
                    }
                };
            }
            getUserDefinedAttributesWrapper().addObjectAttributeChangeListener(userDefinedAttributesWrapperChangedListener);
        }
        // Common name and description are added to the general group last, after the parent and
        // user-defined attributes are settled.
        Group generalGroup = getGeneralGroup();
        getCommonNameAttribute(generalGroup);
        getDescriptionAttribute(generalGroup);
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    /**
     * Writable only before the object's id is created, because buildPOIDName derives the POID name
     * from the common name; afterwards it is read-only.
     */
    protected Attribute getCommonNameAttribute(Group group) {
        Attribute attr =
                addAttribute(group, "commonName", i18n.getString("commonName"), null,
                        isBeforeIdCreation() ? Attribute.Access.RW : Attribute.Access.RO,
                        null,
                        null, null);
        attr.setPrimary(true);
        return attr;
    }

    /**
     * Follows the wrapper's editability, unlike the common name, which locks after id creation.
     */
    protected Attribute getDescriptionAttribute(Group group) {
        Attribute attr =
                addAttribute(group, DESCRIPTION, i18n.getString("description"), null,
                        isEditable() ? Attribute.Access.RW : Attribute.Access.RO, null,
                        null, null);
        attr.setPrimary(true);
        return attr;
    }

    /**
     * Does nothing without a root type. If the current parent is itself a root object, it moves
     * into rootObjPOID (version key masked) and the parent is cleared; otherwise the root is
     * searched through findParentPOID, and a missing root throws.
     */
    protected void initRootObjBased() {
        if (getRootObjType() == null) {
            return;
        }

        if (getParentPOID() != null && getParentPOID().isA(getRootObjType())) {
            rootObjPOID = getParentPOID().maskVKey();
            setParent(null);
        } else {
            rootObjPOID = findParentPOID(getRootObjType());
        }
        if (getRootObjPOID() == null) {
            throw new IllegalStateException("no root object parent object defined for this " + getObjectClass().getSimpleName());
        }
        // #rootObj stores only the root's name as a String, shown read-only under the label from
        // getRootObjTypeLabel.
        defineAttribute(ROOTOBJ, String.class, getRootObjPOID().getName());

        Attribute attr =
                addAttribute(getGeneralGroup(), ROOTOBJ, i18n.getString(getRootObjTypeLabel()), null, Attribute.Access.RO,
                        null, null,
                        null);
        attr.setPrimary(true);
    }

    /**
     * Collects the "parents" attribute as POIDs (instances converted, nulls skipped, other types
     * rejected). It then makes the root object and the primary parent each appear once, at the end
     * of the list.
     */
    @SuppressWarnings("unchecked")
    public List<POID> getParentPOIDs() {
        Collection parents = (Collection) getAttributeValueRaw(PARENTS);
        List<POID> parentPOIDs = new ArrayList<>();
        if (parents != null) {
            for (Object item : parents) {
                if (item instanceof ObjectInstance) {
                    parentPOIDs.add(((ObjectInstance) item).getPOID());
                } else if (item instanceof POID) {
                    parentPOIDs.add((POID) item);
                } else {
                    if (item != null) {
                        throw new IllegalStateException("found an item of type " + item.getClass().getName() + " in PARENTS attribute");
                    }
                }
            }
        }
        // ensure a single primary "in-ParentPOIDs" parent
        POID rootObjPOID_now = getRootObjPOID();
        if (rootObjPOID_now != null) {
            for (Iterator<POID> it = parentPOIDs.iterator(); it.hasNext();) {
                POID poid = it.next();
                if (poid.equals(rootObjPOID_now.maskVKey())) {
                    it.remove();
                    break;
                }
            }
            parentPOIDs.add(getRootObjPOID().maskVKey());
        }
        // The primary parent is chosen in this order: the parent wrapper's POID, then a POID in
        // #parent other than NO_PARENT, then a name in #parent resolved among the siblings.
        AbstractInformationObjectWrapper parentWrapper = getParentWrapper();
        if (parentWrapper != null) {
            for (Iterator<POID> it = parentPOIDs.iterator(); it.hasNext();) {
                POID poid = it.next();
                if (poid.equals(parentWrapper.getPOID().maskVKey())) {
                    it.remove();
                    break;
                }
            }
            parentPOIDs.add(getParentWrapper().getPOID());
        } else if (getAttributeValue("#parent") instanceof POID) {
            if (!getAttributeValue("#parent").equals(NO_PARENT)) {
                for (Iterator<POID> it = parentPOIDs.iterator(); it.hasNext();) {
                    POID poid = it.next();
                    if (poid.equals(((POID) getAttributeValue("#parent")).maskVKey())) {
                        it.remove();
                        break;
                    }
                }
                parentPOIDs.add((POID) getAttributeValue("#parent"));
            }
        } else {
            // A name string in #parent comes from the GUI choice. It is skipped when empty, equal
            // to the root's name, or equal to NO_PARENT's name; otherwise the first sibling under
            // the root with that name is used.
            String parentName = (String) getAttributeValue("#parent");
            if (StringHelper.isNotEmpty(parentName)
                && getRootObjPOID() != null
                && !parentName.equals(getRootObjPOID().getName())
                && !parentName.equals(NO_PARENT.getName())) {
                Set<POID> siblingPOIDs = findSiblingPOIDs(getRootObjPOID(), getParentTypes());
                for (POID siblingPOID : siblingPOIDs) {
                    if (parentName.equals(siblingPOID.getName())) {
                        // ensure a single primary "in-ParentPOIDs" parent
                        for (Iterator<POID> it = parentPOIDs.iterator(); it.hasNext();) {
                            POID poid = it.next();
                            if (poid.equals(siblingPOID.maskVKey())) {
                                it.remove();
                                break;
                            }
                        }
                        parentPOIDs.add(siblingPOID.maskVKey());
                        break;
                    }
                }
            }
        }
        return parentPOIDs;
    }

    /**
     * parentName and isRealParent decide the format: no parent gives the common name; no common
     * name gives parent + "-" + a timestamp version; a real parent gives POID.buildStructuredName;
     * any other parent gives parent + "." + common name.
     */
    protected final String buildPOIDName() {
        String name;
        // A root POID without a root type is inconsistent, since the root-based branch below needs
        // the type.
        if (getRootObjType() == null && getRootObjPOID() != null) {
            throw new IllegalStateException("root object set, but no rootObj type specified for this wrapper");
        }
        String parentName;
        boolean isRealParent = true;
        // Without a root type, the parent counts as real only when its type is assignable to one
        // of getParentTypes.
        if (getRootObjType() == null) {
            POID parentPOID = getParentPOID();
            parentName = (parentPOID == null ? null : parentPOID.getName());
            Class parentType = (parentPOID == null ? null : parentPOID.getType());
            isRealParent = false;
            if (parentType != null && !ArrayUtils.isEmpty(getParentTypes())) {
                for (Class parentTypeItem : getParentTypes()) {
                    if (parentTypeItem.isAssignableFrom(parentType)) {
                        isRealParent = true;
                        break;
                    }
                }
            }
            // For other parents, the longest tail of the parent name that equals the head of the
            // common name is cut off, plus one trailing em dash. Example: parent "Plant—Hall" and
            // common name "Hall1": i=5 fails, i=4 matches "Hall", leaving "Plant"; the name
            // becomes "Plant.Hall1".
            if (!isRealParent) {
                String commonName = getCommonName();
                if (commonName != null) {
                    // strip the overlap of the parent name's tail and the common name's head
                    String pName = Optional.ofNullable(parentName).orElse("");
                    for (int i = Math.min(pName.length(), commonName.length()); i > 0; i--) {
                        String tail = pName.substring(pName.length() - i);
                        String head = commonName.substring(0, i);
                        if (tail.equals(head)) {
                            pName = pName.substring(0, pName.length() - i);
                            if (pName.endsWith("\u2014")) {
                                pName = pName.substring(0, pName.length() - 1);
                            }
                            parentName = pName;
                            break;
                        }
                    }
                }
            }
        } else {
            // A root type with no root POID yet: the parent name is used. The parent is real when
            // its type is assignable to the root type or to a parent type.
            if (getRootObjPOID() == null) {
                if (getParentPOID() == null) {
                    parentName = null;
                } else {
                    if (rootIsPrimary() && !getParentPOID().isA(getRootObjType())) {
                        throw new IllegalStateException(
                                "should use root obj as primary parent, but no root object has been set and the primary parent is incompatible");
                    }
                    Class parentType = (getParentPOID() == null ? null : getParentPOID().getType());
                    isRealParent = false;
                    if (parentType != null) {
                        for (Class parentTypeItem : ListUtils
                                .union(Collections.singletonList(getRootObjType()), Arrays.asList(getParentTypes()))) {
                            if (parentTypeItem.isAssignableFrom(parentType)) {
                                isRealParent = true;
                                break;
                            }
                        }
                    }
                    parentName = getParentPOID().getName();
                }
            } else {
                // With a root set, the root's name is used when rootIsPrimary or there is no
                // parent; isRealParent stays true, so the structured form applies.
                parentName = (getParentPOID() == null || rootIsPrimary()) ? getRootObjPOID().getName() : getParentPOID().getName();
            }
        }
        if (parentName == null) {
            name = getCommonName();
        } else if (getCommonName() == null) {
            name = parentName + "-" + TimeStamp.currentTimeVersionString();
        } else if (isRealParent) {
            name = POID.buildStructuredName(parentName, getCommonName());
        } else {
            name = parentName + "." + getCommonName();
        }
        return (name);
    }

    protected boolean prepareForUpdate() {
        // Only when the parent came from #parent rather than a wrapper. The stored value is turned
        // back into a parent POID that keeps the current parent's RCID, type and version (or the
        // first parent type and empty strings) and takes the name from #parent.
        if (Optional.ofNullable(isDefined(PARENT)).orElse(false) && getParentWrapper() == null) {
            Object parentName = getAttributeValue(PARENT);
            // NO_PARENT or null clears the parent.
            if (parentName != null && !parentName.equals(NO_PARENT)) {
                String rcid = "";
                String ts = "";
                String typeName = ArrayUtils.isEmpty(getParentTypes()) ? null : getParentTypes()[0].getName();
                if (getParentPOID() != null) {
                    rcid = getParentPOID().getRCID();
                    typeName = getParentPOID().getTypeName();
                    ts = getParentPOID().getVersion();
                }
                setParent(new POID(rcid, typeName, ((POID) parentName).getName(), ts));
            } else {
                setParent(null);
            }
        }

        if (!super.prepareForUpdate()) {
            return false;
        }
        // Runs only after a successful super.prepareForUpdate, refreshing the common name's
        // attribute state.
        updateAttributeState("commonName", true);
        return true;
    }

    public void setAfterIdCreation(boolean afterCreation) {
        // The first creation phase cannot end with an empty or null common name.
        if (StringHelper.isNullOrEmpty(getCommonName())) {
            throw new IllegalStateException("cannot finish first creation phase with unset commonName");
        }
        super.setAfterIdCreation(afterCreation);
    }

    public T getObject() {
        return (T) super.getObject();
    }

    public T getNewObject() {
        return (T) super.getNewObject();
    }

    /**
     * Resolves the parent field to a POID. The top-level marker counts as no parent and also
     * clears the field as a side effect. A wrapper parent yields that wrapper's current POID, so
     * it follows later renames.
     */
    public POID getParentPOID() {
        if (parent == null) {
            return null;
        }
        if (parent instanceof POID) {
            if (parent.equals(POID.TOP_LEVEL_MARKER)) {
                parent = null;
                return null;
            }
            return (POID) parent;
        } else if (parent instanceof BoundObjectInstance) {
            POID parentPOID = ((BoundObjectInstance) parent).getPOID();
            if (parentPOID.equals(POID.TOP_LEVEL_MARKER)) {
                parent = null;
                return null;
            }
            return parentPOID;
        } else if (parent instanceof AbstractInformationObjectWrapper) {
            return ((AbstractInformationObjectWrapper) parent).getPOID();
        } else {
            throw new UnsupportedOperationException("getting a parent POID from a " + parent.getClass());
        }
    }

    /**
     * The parent wrapper known to the superclass takes precedence; otherwise the parent field is
     * returned when it holds a wrapper, and null when it holds a POID, a bound instance or
     * nothing.
     */
    public AbstractInformationObjectWrapper getParentWrapper() {
        ObjectWrapper parentWrapper = super.getParentWrapper();
        if (parentWrapper != null) {
            return (AbstractInformationObjectWrapper) parentWrapper;
        } else {
            return ((parent instanceof POID) || (parent instanceof BoundObjectInstance))
                   ? null
                   : (AbstractInformationObjectWrapper) parent;
        }
    }

    /**
     * null is accepted and clears the parent; any type other than the three listed is rejected.
     */
    protected void setParent(Object parent) {
        if (parent != null && !(
                (parent instanceof POID) || (parent instanceof ObjectInstance) || (parent instanceof AbstractInformationObjectWrapper))) {
            throw new IllegalArgumentException("parent " + parent +
                                               " is not a POID, ObjectInstance, or AbstractInformationObjectWrapper");
        }
        this.parent = parent;
    }

    @Override
    public boolean isClustered() {
        // When the superclass says no, a wrapper still being created counts as clustered if its
        // parent wrapper's API class fits one of the allowed parent types.
        boolean clustered = super.isClustered();
        if (!clustered) {
            if (isCreating() && getParentWrapper() != null) {
                return !ArrayUtils.isEmpty(getParentTypes()) && Arrays.asList(getParentTypes()).stream()
                        .anyMatch(pt -> pt.isAssignableFrom(getParentWrapper().getAPIClass()));
            }
        }
        return clustered;
    }

    public String getDescription() {
        return (String) getAttributeValue(DESCRIPTION);
    }

    public void setDescription(String description) {
        setAttributeValue(DESCRIPTION, description, true);
    }

    public POID getRootObjPOID() {
        return rootObjPOID;
    }

    public void setRootObjPOID(POID rootObjPOID) {
        this.rootObjPOID = rootObjPOID;
    }

    /**
     * null means the wrapped type has no root object; buildPOIDName, initRootObjBased and init
     * then skip all root handling.
     */
    public abstract Class getRootObjType();

    /**
     * When true, buildPOIDName prefixes names with the root's name even if another parent is set,
     * and rejects a non-root parent while the root is still unknown.
     */
    public boolean rootIsPrimary() {
        return false;
    }

    public String getRootObjTypeLabel() {
        return getRootObjType().getSimpleName();
    }

    /**
     * By default an object may only be nested under objects of its own class.
     */
    public Class[] getParentTypes() {
        return new Class[]{getObjectClass()};
    }

    public Set<EventCategory> getMonitoredEventCategories() {
        return new HashSet<>();
    }

    public EventCategory getEventCategory(String name) {
        return getObjectManager().getContext().getEventCategory(name);
    }

    /**
     * Returns the last event recorded for this object's POID (version key masked) in the named
     * category's event log, or null when the category is unknown or has no event for it.
     */
    public Event getEventInCategory(String categoryName) {
        EventCategory eventCategory = getEventCategory(categoryName);
        Event event = null;
        if (eventCategory != null) {
            EventLog eventLogForCategory = getObjectManager().getContext().getEventLog(eventCategory);
            POID targetPOID = getPOID().maskVKey();
            event = (Event) eventLogForCategory.getLastEventMap(targetPOID, new TimeStamp(100L)).get(targetPOID);
        }
        return event;
    }

    /**
     * Sets the attribute named after the category to the event state's name, or to defaultValue
     * when no event exists, without marking it changed. New objects are skipped; lookup failures
     * are rethrown as IllegalArgumentException.
     */
    protected void loadEventValue(EventCategory eventCategory, Object defaultValue) {
        if (eventCategory == null) {
            throw new ParameterNullException("eventCategory");
        }
        String name = eventCategory.getName();
        if (getObject() != null) {
            try {
                Event event = getEventInCategory(eventCategory.getName());
                setAttributeValue(name, (event == null) ? defaultValue : event.getState().getName(), false);
            } catch (Exception ex) {
                throw new IllegalArgumentException("failed to retrieve event for category " + name, ex);
            }
        }
    }

    /**
     * True only when the nested wrapper attribute is defined (a null answer counts as false) and
     * holds a value.
     */
    public boolean hasUserDefinedAttributes() {
        return Optional.ofNullable(isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)).orElse(false) && getAttributeValue(
                USER_DEFINED_ATTRIBUTES_WRAPPER) != null;
    }

    public AnalysisCaseWrapper getUserDefinedAttributesWrapper() {
        return (AnalysisCaseWrapper) getAttributeValue(USER_DEFINED_ATTRIBUTES_WRAPPER);
    }

    @Override
    protected T prepareForSave(Set<String> excludedAttributes, SaveContext saveContext) throws IOException {
        // Phase 1 saves the nested wrapper before this object, and only when it holds a real
        // value.
        if (hasUserDefinedAttributes() && saveContext.getPhase() == 1) {
            AnalysisCaseWrapper userDefinedAttributesWrapper = getUserDefinedAttributesWrapper();
            if (isValueSet(userDefinedAttributesWrapper)) {
                userDefinedAttributesWrapper.save(getObjectSet(), saveContext);
            }
        }
        T t = (T) super.prepareForSave(excludedAttributes, saveContext);
        // In later phases the saved object's POID becomes the nested wrapper's #parent, and the
        // wrapper is saved again so its parent links point at the persisted object.
        if (saveContext.getPhase() > 1 && t != null && hasUserDefinedAttributes()) {
            AnalysisCaseWrapper userDefinedAttributesWrapper = getUserDefinedAttributesWrapper();
            if (isValueSet(userDefinedAttributesWrapper)) {
                userDefinedAttributesWrapper.setAttributeValue(PARENT, t.getPOID());
                // save again so the parents of the UDA wrapper are reorganized
                userDefinedAttributesWrapper.save(getObjectSet(), saveContext);
            }
        }
        return t;
    }

    @Override
    public Boolean isDefined(String name) {
        // Falls back to the nested wrapper only when this wrapper's answer is exactly FALSE; a
        // null answer is returned as it is.
        Boolean isDefined = super.isDefined(name);
        if (Boolean.FALSE.equals(isDefined) && manageUserDefinedAttributes() && super.isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)
            && getAttributeValue(USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
            isDefined = getUserDefinedAttributesWrapper().isDefined(name);
        }
        return isDefined;
    }

    @Override
    public Object getAttributeValue(String name) {
        // Lookup order: own attribute, then the "#"-prefixed internal attribute, then the nested
        // user-defined wrapper. Example: "parent" finds "#parent" when no plain "parent" exists.
        if (super.isDefined(name)) {
            return super.getAttributeValue(name);
        } else {
            if (isDefined("#" + name)) {
                return getAttributeValue("#" + name);
            } else {
                if (manageUserDefinedAttributes() && isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER) && getAttributeValue(
                        USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
                    return getUserDefinedAttributesWrapper().getAttributeValue(name);
                }
            }
        }
        if (isDefined(name)) {
            return super.getAttributeValue(name);
        }
        throw new IllegalArgumentException("getAttributeValue: no attribute " + name + " available");
    }

    @Override
    public Class getAttributeType(String name) throws IllegalArgumentException {
        // Same lookup order as getAttributeValue, so a name resolves to the same source for its
        // type and its value.
        if (super.isDefined(name)) {
            return super.getAttributeType(name);
        } else {
            if (super.isDefined("#" + name)) {
                return super.getAttributeType("#" + name);
            } else {
                if (manageUserDefinedAttributes() && super.isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER) && getAttributeValue(
                        USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
                    return getUserDefinedAttributesWrapper().getAttributeType(name);
                }
            }
        }
        if (isDefined(name)) {
            super.getAttributeType(name);
        }
        throw new IllegalArgumentException("getAttributeType: no attribute " + name + " available");
    }

    @Override
    public boolean isChanged() {
        boolean changed = super.isChanged();
        // Edits made only inside the nested wrapper also count as changes of this wrapper.
        if (!changed) {
            if (manageUserDefinedAttributes() && super.isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER) && getAttributeValue(
                    USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
                changed = getUserDefinedAttributesWrapper().isChanged();
            }
        }
        return changed;
    }

    @Override
    public Set<String> getChangedAttributeNames() {
        Set<String> changedAttributeNames = super.getChangedAttributeNames();
        // Changes inside the nested wrapper are reported under the single name
        // #userDefinedAttributesWrapper, not under their own attribute names.
        if (manageUserDefinedAttributes() && super.isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)
            && getAttributeValue(USER_DEFINED_ATTRIBUTES_WRAPPER) != null && getUserDefinedAttributesWrapper().isChanged()) {
            changedAttributeNames.add(USER_DEFINED_ATTRIBUTES_WRAPPER);
        }
        return changedAttributeNames;
    }

    /**
     * Detects RuleSet argument values and returns the first occurrence.
     *
     * @param args array of arguments.
     * @return the first ruleSet occurrence or null if not found.
     */
    protected RuleSet getRuleSetFromArgs(Object[] args) {
        // Scans the top-level args and one level of nested arrays. Inside nested arrays, and for
        // POIDs, only template rule sets count, and POIDs are loaded through the object manager. A
        // top-level RuleSet whose API class is exactly RuleSet is returned whatever its type.
        if (null == args) {
            return null;
        }
        for (Object object : args) {
            if (object instanceof Object[]) {
                for (Object obj : (Object[]) object) {
                    if (obj instanceof InformationObject && ((InformationObject) obj).getAPIClass().equals(RuleSet.class)) {
                        if (((RuleSet) obj).getTypeX() == RuleSetType.RULE_SET_TEMPLATE) {
                            return (RuleSet) obj;
                        }
                    } else if (obj instanceof POID) {
                        POID poid = (POID) obj;
                        if (poid.isA(RuleSet.class)) {
                            RuleSet rs = (RuleSet) getObjectManager().getObjectById(poid);
                            if (rs.getTypeX() == RuleSetType.RULE_SET_TEMPLATE) {
                                return rs;
                            }
                        }
                    }
                }
            } else if (object instanceof RuleSet) {
                if (((InformationObject) object).getAPIClass().equals(RuleSet.class)) {
                    return (RuleSet) object;
                }
            } else if (object instanceof POID) {
                POID poid = (POID) object;
                if (poid.isA(RuleSet.class)) {
                    RuleSet rs = (RuleSet) getObjectManager().getObjectById(poid);
                    if (rs.getTypeX() == RuleSetType.RULE_SET_TEMPLATE) {
                        return rs;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setEditable(boolean editable) throws IllegalArgumentException {
        // The nested wrapper takes the same editability so its attributes lock and unlock with the
        // owner.
        super.setEditable(editable);
        if (manageUserDefinedAttributes() && hasUserDefinedAttributes()) {
            getUserDefinedAttributesWrapper().setEditable(editable);
        }
    }

    /**
     * Returns the args in order without template rule sets, whether given as instances, wrappers
     * (checked through "typeX") or POIDs. Nested arrays are rebuilt as new Object[]; null is
     * returned as null and an empty array as it is.
     */
    protected Object[] removeRuleSetFromArgs(Object[] args) {
        if (args == null) return null;
        if (args.length == 0) return args;
        List<Object> result = new ArrayList<>();
        for (Object object : args) {
            if (object instanceof Object[]) {
                List<Object> temp = new ArrayList<>();
                for (Object obj : (Object[]) object) {
                    if (obj instanceof InformationObject && ((InformationObject) obj).getAPIClass().equals(RuleSet.class)) {
                        if (!((RuleSet) obj).getTypeX().equals(RuleSetType.RULE_SET_TEMPLATE)) {
                            temp.add(obj);
                        }
                    } else if (obj instanceof POID) {
                        POID poid = (POID) obj;
                        if (!poid.isA(RuleSet.class)) {
                            temp.add(obj);
                        } else {
                            RuleSet rs = (RuleSet) getObjectManager().getObjectById(poid);
                            if (!rs.getTypeX().equals(RuleSetType.RULE_SET_TEMPLATE)) {
                                temp.add(obj);
                            }
                        }
                    } else {
                        temp.add(obj);
                    }
                }
                result.add(temp.toArray());
            } else {
                if (object instanceof RuleSet) {
                    if (((RuleSet) object).getTypeX() != RuleSetType.RULE_SET_TEMPLATE) {
                        result.add(object);
                    }
                } else if (object instanceof RuleSetWrapper) {
                    if (((RuleSetWrapper) object).getAttributeValue("typeX") != RuleSetType.RULE_SET_TEMPLATE) {
                        result.add(object);
                    }
                } else if (object instanceof POID) {
                    POID poid = (POID) object;
                    if (!poid.isA(RuleSet.class)) {
                        result.add(object);
                    } else {
                        // Without an object manager of its own, the wrapper takes one from the
                        // args (the last ObjectManager argument wins) to load the rule set behind
                        // the POID.
                        ObjectManager objectManager = getObjectManager();
                        if (objectManager == null) {
                            for (Object arg : args) {
                                if (arg instanceof ObjectManager) {
                                    objectManager = (ObjectManager) arg;
                                }
                            }
                        }
                        if (objectManager == null) {
                            throw new IllegalStateException("cannot determine ObjectManager to retrieve RuleSet");
                        }
                        RuleSet rs = (RuleSet) objectManager.getObjectById(poid);
                        if (rs.getTypeX() != RuleSetType.RULE_SET_TEMPLATE) {
                            result.add(object);
                        }
                    }
                } else {
                    result.add(object);
                }
            }
        }
        return result.toArray();
    }

    /**
     * Off by default; subclasses return true to have init create or load the nested user-defined
     * wrapper and to enable delegation to it.
     */
    public boolean manageUserDefinedAttributes() {
        return false;
    }

    /**
     * Whether this wrapper holds a value other than the bookkeeping attributes.
     *
     * @return true, if a non null value is found
     */
    protected boolean hasContent() {
        return isValueSet(this);
    }

    /**
     * Check wrapper for at least 1 non null value.
     *
     * @param userDefinedAttributesWrapper for verification.
     * @return true, if a non null value found.
     */
    private boolean isValueSet(AbstractInformationObjectWrapper userDefinedAttributesWrapper) {
        // Bookkeeping names such as validation reports, names, parents, template and parameter
        // lists are ignored. A non-null value counts unless it is an empty collection. Example: a
        // wrapper with only commonName set and one empty list attribute yields false.
        Set<String> listAttributeNames = userDefinedAttributesWrapper.listAttributeNames();
        for (String key : listAttributeNames) {
            switch (key) {
                case "&ValRpt":
                case "&ConsolidatedValRpt":
                case "commonName":
                case "pathName":
                case PARENT:
                case "parents":
                case "template":
                case "inputParameters":
                case "parameters":
                    break;
                default:
                    Object attributeValue = userDefinedAttributesWrapper.getAttributeValue(key);
                    if (attributeValue != null) {
                        if (!(attributeValue instanceof Collection)) {
                            return true;
                        }
                        if (CollectionsHelper.isNotEmpty((Collection<?>) attributeValue)) {
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void setObjectEventBroker(ObjectEventBroker oeb, POID targetPOID) {
        // The nested wrapper gets the same broker and target POID, so its events are reported
        // against the same object.
        super.setObjectEventBroker(oeb, targetPOID);
        if (Boolean.TRUE.equals(isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)) && getUserDefinedAttributesWrapper() != null) {
            getUserDefinedAttributesWrapper().setObjectEventBroker(oeb, targetPOID);
        }
    }

    /**
     * Like isChanged, but looks only at the nested wrapper and answers false when user-defined
     * attributes are not managed or no nested wrapper is set.
     */
    protected boolean userDefinedAttributeWrapperChanged() {
        if (manageUserDefinedAttributes() && super.isDefined(USER_DEFINED_ATTRIBUTES_WRAPPER)
                && getAttributeValue(USER_DEFINED_ATTRIBUTES_WRAPPER) != null) {
            return getUserDefinedAttributesWrapper().isChanged();
        }
        return false;
    }
}
