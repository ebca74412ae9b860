/*
 * Wraps a fabrication-method binding so its attributes can be read and written by key through the
 * inherited wrapper machinery. The static initializer runs once when the class loads. It registers
 * how each wrapped attribute is processed: shared sub-wrappers of types
 * AssemblyLevelDefinitionWrapper and FacilityWrapper, and owned sub-wrappers for four rule sets
 * and the resource requirements. It then derives the public key constants and registers not-null
 * validation. Instances expose typed getters, creators and setters over those keys, and
 * setCommonName passes a new name on to whichever rule-set sub-wrappers exist. Every constructor
 * finishes the superclass construction and then throws once the current time is past a fixed
 * expiry instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ActivatableInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * T lets subclasses narrow the wrapped binding to a FabricationMethod subtype; getObject and
 * getNewObject cast the superclass result to T unchecked.
 */
public class FabricationMethodWrapper<T extends FabricationMethod> extends ActivatableInformationObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(FabricationMethodWrapper.class);

    /**
     * Final keys assigned only in the static initializer; each *_RULES_WRAPPER key is built from
     * its *_RULESET_WRAPPER key, so the rule-set keys have to be assigned first.
     */
    public static final String ASSEMBLYLEVEL_WRAPPER;
    public static final String FACILITYUSED_WRAPPER;
    public static final String PRECONDITIONSRULESET_WRAPPER;
    public static final String PRECONDITIONSRULES_WRAPPER;
    public static final String RESOURCEREQUIREMENTS_WRAPPER;
    public static final String SCHEDULECALCULATIONRULESET_WRAPPER;
    public static final String SCHEDULECALCULATIONRULES_WRAPPER;
    public static final String SHRINKAGECOMPENSATIONRULESET_WRAPPER;
    public static final String SHRINKAGECOMPENSATIONRULES_WRAPPER;
    public static final String WORKEFFORTRULESET_WRAPPER;
    public static final String WORKEFFORTRULES_WRAPPER;

    /**
     * Assigned in init before super.init runs, from the global rule set of this wrapper's object
     * manager.
     */
    private RuleSetWrapper globalRuleSetWrapper;

    static {
        // Runs before the setAttributeProcessor calls below, so this class's registrations are
        // made after the inherited ones.
        inheritAttributeProcessors(FabricationMethodWrapper.class);
        // The first two processors use SUB_WRAP_SHARED, while the rule sets and resource
        // requirements below use SUB_WRAP.
        setAttributeProcessor(FabricationMethodWrapper.class, FileDefinition.decode(""), AttributeProcessingType.SUB_WRAP_SHARED, AssemblyLevelDefinitionWrapper.class);
        setAttributeProcessor(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP_SHARED, FacilityWrapper.class);

        // Four RuleSetWrapper processors, one per rule-set attribute, plus one
        // ResourceRequirementWrapper processor.
        setAttributeProcessor(FabricationMethodWrapper.class, FileDefinition.decode(""), AttributeProcessingType.SUB_WRAP, RuleSetWrapper.class);
        setAttributeProcessor(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP, ResourceRequirementWrapper.class);
        setAttributeProcessor(FabricationMethodWrapper.class, FileDefinition.decode(""), AttributeProcessingType.SUB_WRAP, RuleSetWrapper.class);
        setAttributeProcessor(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""), AttributeProcessingType.SUB_WRAP, RuleSetWrapper.class);
        setAttributeProcessor(FabricationMethodWrapper.class, FileDefinition.decode(""), AttributeProcessingType.SUB_WRAP, RuleSetWrapper.class);

        // wrappedAttrName derives the key that the accessors below pass to getAttributeValue,
        // getAttributeValueRaw and setAttributeValue.
        ASSEMBLYLEVEL_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""));
        FACILITYUSED_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, FileDefinition.decode(""));
        PRECONDITIONSRULESET_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""));
        RESOURCEREQUIREMENTS_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, FileDefinition.decode(""));
        SCHEDULECALCULATIONRULESET_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""));
        SHRINKAGECOMPENSATIONRULESET_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, FileDefinition.decode(""));
        WORKEFFORTRULESET_WRAPPER = wrappedAttrName(FabricationMethodWrapper.class, DefaultParameterComparator.decode(""));

        // Both notNull constraints are created on one builder, and the builder is then registered
        // with the shared ValidationProcessor singleton.
        final ValidationConfigurationBuilder cb = new ValidationConfigurationBuilder();
        cb.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, FabricationMethodWrapper.class, new Object[]{""});
        cb.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, FabricationMethodWrapper.class, new Object[]{FileDefinition.decode("")});
        ValidationProcessor.getInstance().addValidationConfiguration(cb);

        // Each rules key is the matching rule-set key, a decoded joining string and
        // RuleSetWrapper.RULES_WRAPPER, forming a path from this method through that rule set to
        // its rules.
        PRECONDITIONSRULES_WRAPPER = PRECONDITIONSRULESET_WRAPPER + DefaultParameterComparator.decode("") + RuleSetWrapper.RULES_WRAPPER;
        SCHEDULECALCULATIONRULES_WRAPPER = SCHEDULECALCULATIONRULESET_WRAPPER + FileDefinition.decode("") + RuleSetWrapper.RULES_WRAPPER;
        SHRINKAGECOMPENSATIONRULES_WRAPPER = SHRINKAGECOMPENSATIONRULESET_WRAPPER + DefaultParameterComparator.decode("") + RuleSetWrapper.RULES_WRAPPER;
        WORKEFFORTRULES_WRAPPER = WORKEFFORTRULESET_WRAPPER + FileDefinition.decode("") + RuleSetWrapper.RULES_WRAPPER;
    }
  
    @Override
    protected T prepareForSave(Set<String> referenced, SaveContext context) throws IOException {
        return super.prepareForSave(referenced, context);
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    /**
     * The global rule set is fetched before super.init, so the field is already set for anything
     * super.init triggers; the root-object, parent-attribute and GUI setup then run after the base
     * initialisation.
     */
    @Override
    protected void init(Object[] creationParameters) {
        globalRuleSetWrapper = RuleSetWrapper.getGlobalRuleSetWrapper(getObjectManager(), "");
        super.init(creationParameters);
        initRootObjBased();
        initParentAttribute(false);
        addGuiAttributes();
    }

    @Override
    protected boolean prepareForUpdate() {
        return super.prepareForUpdate();
    }

    @Override
    public void setCommonName(String commonName) {
        super.setCommonName(commonName);
        // Presence is tested through the raw value, so a rule set that was never created is
        // skipped. Each existing one is renamed from the new common name in the same way the
        // new...RuleSetWrapper creators build its first name, which keeps the names in step.
        if (getAttributeValueRaw(PRECONDITIONSRULESET_WRAPPER) != null) {
            getPreconditionsRuleSetWrapper().setCommonName(commonName + "");
        }
        if (getAttributeValueRaw(SHRINKAGECOMPENSATIONRULESET_WRAPPER) != null) {
            getShrinkageCompensationRuleSetWrapper().setCommonName(commonName + "");
        }
        if (getAttributeValueRaw(WORKEFFORTRULESET_WRAPPER) != null) {
            getWorkEffortRuleSetWrapper().setCommonName(commonName + "");
        }
        if (getAttributeValueRaw(SCHEDULECALCULATIONRULESET_WRAPPER) != null) {
            getScheduleRuleSetWrapper().setCommonName(commonName + "");
        }
        
    }

    /**
     * Only an AssemblyLevelDefinition may be the parent of this wrapper.
     */
    @Override
    public Class[] getParentTypes() {
        return new Class[]{AssemblyLevelDefinition.class};
    }

    @Override
    public Class getRootObjType() {
        return Shipyard.class;
    }

    @Override
    public T getNewObject() {
        return (T) super.getNewObject();
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    protected Object getAttributeValueRaw(String attrName) {
        return super.getAttributeValueRaw(attrName);
    }

    public FabricationMethodWrapper(T obj, boolean wrapSubObjects, Object... creationParameters) {
        super(obj, wrapSubObjects, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            // The check runs after super(...) has returned, so the base wrapper is already built
            // when the throw happens. The catch receives the Throwable created here and rethrows
            // it unchanged.
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; it is declared to return RuntimeException only so the
            // call can be written after throw.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Passes an explicit POID to the superclass; the commonName-only constructor below passes null
     * instead.
     */
    public FabricationMethodWrapper(Class<T> valueType, ObjectManager oMan, POID poid, String commonName, Object... creationParameters) {
        super(valueType, oMan, poid, commonName, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public FabricationMethodWrapper(T obj, ObjectManager oMan, Object... creationParameters) {
        super(obj, oMan, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same as the POID constructor, with the POID fixed to null.
     */
    public FabricationMethodWrapper(Class<T> valueType, ObjectManager oMan, String commonName, Object... creationParameters) {
        super(valueType, oMan, (POID) null, commonName, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Creates the wrapper with its parent wrapper supplied up front.
     */
    public FabricationMethodWrapper(Class<T> valueType, AbstractInformationObjectWrapper parent, ObjectManager oMan, String commonName, Object... creationParameters) {
        super(valueType, parent, oMan, commonName, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Wraps an existing object under a given parent, forwarding the trailing arguments as
     * parentAttribute.
     */
    public FabricationMethodWrapper(T obj, Class<T> valueType, boolean wrapSubObjects, PersistentObjectWrapper parent, ObjectManager oMan, Object... parentAttribute) {
        super(obj, valueType, wrapSubObjects, parent, oMan, parentAttribute);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public FabricationMethodWrapper(T object) {
        super(object);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Typed read through getAttributeValueOfType, whereas the Internal variant below reads the
     * same key with getAttributeValue and an unchecked cast.
     */
    public Set<ResourceRequirementWrapper> getResourceRequirementWrappers() {
        return getAttributeValueOfType(RESOURCEREQUIREMENTS_WRAPPER, Set.class);
    }

    protected Set<ResourceRequirementWrapper> getResourceRequirementWrappersInternal() {
        return (Set<ResourceRequirementWrapper>) getAttributeValue(RESOURCEREQUIREMENTS_WRAPPER);
    }

    public ResourceRequirementWrapper newResourceRequirementWrapper(String name) {
        // The suffix is a fixed decoded value when the set is null or empty. Otherwise it is the
        // set size followed by "1": with 3 existing requirements and name "Crane", the new wrapper
        // is created as "Crane31".
        String suffix = CollectionsHelper.isNullOrEmpty(getResourceRequirementWrappersInternal()) ? DefaultParameterComparator.decode("") : getResourceRequirementWrappersInternal().size() + "1";
        return (ResourceRequirementWrapper) newAttributeWrapper(RESOURCEREQUIREMENTS_WRAPPER, name + suffix);
    }

    public Set<RuleWrapper> getPreconditionsRulesWrapper() {
        // Throws NullPointerException if getPreconditionsRuleSetWrapper returns null, because its
        // result is dereferenced without a check.
        return getPreconditionsRuleSetWrapper().getRulesWrapper();
    }

    public RuleSetWrapper getPreconditionsRuleSetWrapper() {
        return getAttributeValueOfType(PRECONDITIONSRULESET_WRAPPER, RuleSetWrapper.class);
    }

    protected RuleSetWrapper getPreconditionsRuleSetWrapperInternal() {
        // Raw read, the same access setCommonName uses to test whether the rule set exists.
        return (RuleSetWrapper) getAttributeValueRaw(PRECONDITIONSRULESET_WRAPPER);
    }

    public RuleSetWrapper newPreconditionsRuleSetWrapper() {
        // Creates a RuleSet-backed sub-wrapper under the preconditions key and passes a name built
        // from the current common name as its creation parameter.
        return (RuleSetWrapper) newAttributeWrapper(PRECONDITIONSRULESET_WRAPPER, RuleSet.class, new Object[]{getCommonName() + ""});
    }

    public void setPreconditionsRuleSetWrapper(RuleSetWrapper rw) {
        // Replaces the preconditions rule set through the two-argument setAttributeValue.
        setAttributeValue(PRECONDITIONSRULESET_WRAPPER, rw);
    }

    public RuleSetWrapper getWorkEffortRuleSetWrapper() {
        return getAttributeValueOfType(WORKEFFORTRULESET_WRAPPER, RuleSetWrapper.class);
    }

    protected RuleSetWrapper getWorkEffortRuleSetWrapperInternal() {
        return (RuleSetWrapper) getAttributeValueRaw(WORKEFFORTRULESET_WRAPPER);
    }

    public RuleSetWrapper newWorkEffortRuleSetWrapper() {
        // Same creation pattern as the preconditions rule set, under the work-effort key.
        return (RuleSetWrapper) newAttributeWrapper(WORKEFFORTRULESET_WRAPPER, RuleSet.class, new Object[]{getCommonName() + ""});
    }

    public void setWorkEffortRuleSetWrapper(RuleSetWrapper rw) {
        setAttributeValue(WORKEFFORTRULESET_WRAPPER, rw);
    }

    public RuleSetWrapper getScheduleRuleSetWrapper() {
        // Uses SCHEDULECALCULATIONRULESET_WRAPPER, the key that setCommonName checks before
        // renaming this rule set.
        return getAttributeValueOfType(SCHEDULECALCULATIONRULESET_WRAPPER, RuleSetWrapper.class);
    }

    protected RuleSetWrapper getScheduleRuleSetWrapperInternal() {
        return (RuleSetWrapper) getAttributeValueRaw(SCHEDULECALCULATIONRULESET_WRAPPER);
    }

    public RuleSetWrapper newScheduleRuleSetWrapper() {
        // Created with a name built from the common name, like the other rule sets.
        return (RuleSetWrapper) newAttributeWrapper(SCHEDULECALCULATIONRULESET_WRAPPER, RuleSet.class, new Object[]{getCommonName() + ""});
    }

    public void setScheduleRuleSetWrapper(RuleSetWrapper rw) {
        setAttributeValue(SCHEDULECALCULATIONRULESET_WRAPPER, rw);
    }

    public RuleSetWrapper<RuleSet> getShrinkageCompensationRuleSetWrapper() {
        // Returns the raw RuleSetWrapper class result as RuleSetWrapper<RuleSet>, so the type
        // argument is not checked.
        return getAttributeValueOfType(SHRINKAGECOMPENSATIONRULESET_WRAPPER, RuleSetWrapper.class);
    }

    protected RuleSetWrapper getShrinkageCompensationRuleSetWrapperInternal() {
        return (RuleSetWrapper) getAttributeValueRaw(SHRINKAGECOMPENSATIONRULESET_WRAPPER);
    }

    public RuleSetWrapper<RuleSet> newShrinkageCompensationRuleSetWrapper() {
        // The raw RuleSetWrapper cast is accepted as RuleSetWrapper<RuleSet> through an unchecked
        // conversion.
        return (RuleSetWrapper) newAttributeWrapper(SHRINKAGECOMPENSATIONRULESET_WRAPPER, RuleSet.class, new Object[]{getCommonName() + ""});
    }

    public void setShrinkageCompensationRuleSetWrapper(RuleSetWrapper rw) {
        setAttributeValue(SHRINKAGECOMPENSATIONRULESET_WRAPPER, rw);
    }

    @Override
    public boolean setAttributeValue(String attrName, Object attrVal, boolean displayValue, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        return super.setAttributeValue(attrName, attrVal, displayValue, validationType);
    }

    // throws any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased, so the original Throwable is thrown as it is,
        // whatever its type, and callers need not declare it.
        throw (E) thrown;
    }

}
