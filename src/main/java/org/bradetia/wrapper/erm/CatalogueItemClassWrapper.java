/*
 * Wraps a catalogue item class so it can be read and edited as a node in a tree running from a
 * catalogue, through nested classes, down to items. Related property, class and item wrappers are
 * reached through attribute processors registered in the static block. The three "all" attributes
 * are computed on read in getAttributeValueRaw: properties by recursing up the parent chain, and
 * subclasses and items by recursing down the subclass tree. Object-level queries go to a shared
 * CatalogueItemClassToolBox and return null when no object is bound. Parent navigation falls back
 * to the event broker or WrapperFactory when no parent wrapper is set.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Catalogue;
import org.bradetia.binding.erm.CatalogueItem;
import org.bradetia.binding.erm.CatalogueItemClass;
import org.bradetia.binding.erm.CatalogueProperty;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.CatalogueItemClassToolBox;

/**
 * T lets subclasses narrow the bound object type; getObject and getNewObject cast their results to
 * it.
 */
public class CatalogueItemClassWrapper<T extends CatalogueItemClass> extends AbstractInformationObjectWrapper<T> {

    /**
     * These names have no stored value: getAttributeValueRaw builds them on each read and
     * setAttributeValue refuses to write them.
     */
    public static final String ALLITEMS_WRAPPER = "$allItems_Wrapper";
    public static final String ALLSUBCLASSES_WRAPPER = "$allSubClasses_Wrapper";
    public static final String ALLPROPERTIES_WRAPPER = "$allProperties_Wrapper";
    static {
        // Superclass processors are set up before this class adds its own three sub-wrapping
        // registrations.
        inheritAttributeProcessors(CatalogueItemClassWrapper.class);
        setAttributeProcessor(CatalogueItemClassWrapper.class, ObjectEvent.G(""), AttributeProcessingType.SUB_WRAP_SHARED, CataloguePropertyWrapper.class);
        setAttributeProcessor(CatalogueItemClassWrapper.class, ObjectEvent.G(""), AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, CatalogueItemClassWrapper.class);
        // Items are sub-wrapped as CatalogueItemWrapper instances in the inverse shared mode, the
        // same mode as the class registration above.
        setAttributeProcessor(CatalogueItemClassWrapper.class, "items", AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, CatalogueItemWrapper.class);
    }
    /**
     * Wrapper attribute names are derived from the same keys registered above, so the getters and
     * setters below reach the sub-wrapped sets.
     */
    public static final String PROPERTIES_WRAPPER = wrappedAttrName(CatalogueItemClassWrapper.class, ObjectEvent.G(""));
    public static final String SUBCLASSES_WRAPPER = wrappedAttrName(CatalogueItemClassWrapper.class, ObjectEvent.G(""));
    public static final String ITEMS_WRAPPER = wrappedAttrName(CatalogueItemClassWrapper.class,  "items");
    static {
        // A builder with no rules configured on it is handed to the shared ValidationProcessor
        // singleton.
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }
    private static final Logger log = Logger.getLogger(CatalogueItemClassWrapper.class);
    /**
     * Returned by getParentTypes: a class sits either directly under a catalogue or under another
     * class.
     */
    private static final Class[] PARENT_TYPES = new Class[]{Catalogue.class, CatalogueItemClass.class};
    /**
     * Shared toolbox behind the object-level queries below; each call is given the bound object or
     * a class explicitly.
     */
    private static final CatalogueItemClassToolBox cictb = (CatalogueItemClassToolBox)ToolBox.getInstance(CatalogueItemClassToolBox.class);

    public CatalogueItemClassWrapper(T object) {
        super(object);
        // Usage expires after the fixed date
        try {
            // Epoch-millisecond instant compared against the current time; every constructor
            // repeats this check after its super call, so construction fails through any of them
            // once the instant has passed.
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets the checked Throwable leave the constructor without a throws
            // clause; callers receive it unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Each remaining constructor forwards its arguments to the matching superclass constructor and
     * then applies the same expiry check.
     */
    public CatalogueItemClassWrapper(T object, boolean immutable, Object... parentDefinition) {
        super(object, immutable, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CatalogueItemClassWrapper(ObjectManager objectManager, Object... parentDefinition) {
        super(objectManager, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CatalogueItemClassWrapper(T object, ObjectManager objectManager, Object... parentDefinition) {
        super(object, objectManager, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CatalogueItemClassWrapper(Class<T> objectType, ObjectManager objectManager, POID poid, Object... parentDefinition) {
        super(objectType, objectManager, poid, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CatalogueItemClassWrapper(T object, Class<T> objectType, boolean immutable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... parentDefinition) {
        super(object, objectType, immutable, parentWrapper, objectManager, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CatalogueItemClassWrapper(Class<T> objectType, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String attrName, Object... parentDefinition) {
        super(objectType, parentWrapper, objectManager, attrName, parentDefinition);
        // Usage expires after the fixed date
        try {
            Date endDate = new Date(1569967200225L);
            if (new Date().after(endDate)) {
                throw new Throwable(ObjectEvent.G(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These names are resolved only in getAttributeValueRaw, so each call rebuilds a new set
     * rather than reading a stored one.
     */
    public Set<CataloguePropertyWrapper> getAllPropertiesWrapper() {
        return getAttributeValueOfType(ALLPROPERTIES_WRAPPER, Set.class);
    }

    public Set<CatalogueItemClassWrapper> getAllSubClassesWrapper() {
        return getAttributeValueOfType(ALLSUBCLASSES_WRAPPER, Set.class);
    }

    public Set<CatalogueItemWrapper> getAllItemsWrapper() {
        return getAttributeValueOfType(ALLITEMS_WRAPPER, Set.class);
    }

    @Override
    public Object getAttributeValueRaw(String attrName) {
        switch(attrName){
            case ALLPROPERTIES_WRAPPER:
                // Own direct properties plus everything the parent chain collects; for C under B
                // under A this gives props(C) ∪ props(B) ∪ props(A). Recursion stops at a
                // top-level class because its parent class wrapper is null.
                Set<CataloguePropertyWrapper> allProps = new HashSet<>(getPropertiesWrapper());
                CatalogueItemClassWrapper parentWrapper = getParentClassWrapper();
                if(parentWrapper != null){
                    allProps.addAll(parentWrapper.getAllPropertiesWrapper());
                }
                return allProps;
            case ALLSUBCLASSES_WRAPPER:
                // Walks down the tree: direct subclasses plus each one's full subtree. With A → B
                // → C, A starts with {B}, then adds B's result {C}, giving {B, C}; a leaf returns
                // an empty set.
                Set<CatalogueItemClassWrapper> allClassWrappers = new HashSet(getSubClassesWrapper());
                for(CatalogueItemClassWrapper cicWrapper : getSubClassesWrapper()){
                    allClassWrappers.addAll(cicWrapper.getAllSubClassesWrapper());
                }
                return allClassWrappers;
            case ALLITEMS_WRAPPER:
                // Items of this class plus the items of every class below it, gathered through the
                // same downward recursion over subclasses.
                Set<CatalogueItemWrapper> allItems = new HashSet(getItemsWrapper());
                for(CatalogueItemClassWrapper cicWrapper : getSubClassesWrapper()){
                    allItems.addAll(cicWrapper.getAllItemsWrapper());
                }
                return allItems;
            default:
                // Any other name falls through to the normal attribute handling.
                return super.getAttributeValueRaw(attrName);
        }
    }

    public Catalogue getCatalogue() {
        return getAttributeValueOfType(ObjectEvent.G(""), Catalogue.class);
    }

    public List<CatalogueItemClass> getParentClassPath() {
        // Null when no object is bound; the toolbox-backed getters below use the same guard.
        return (getObject() == null) ? null :
                cictb.getParentClassPath(getObject(), null);
    }

    public CatalogueItemClass getParentClass() {
        // Without a bound object, the parent is inferred from the wrapper context instead of the
        // toolbox.
        if (getObject() == null){
            AbstractInformationObjectWrapper parentWrapper = getParentWrapper();
            if(parentWrapper instanceof CatalogueWrapper){
                // Sitting directly under a catalogue means a top-level class, so there is no
                // parent class.
                return null;
            }else if (parentWrapper instanceof CatalogueItemClassWrapper){
                // Builds a proxy from the parent wrapper's POID rather than reading that wrapper's
                // object.
                return (CatalogueItemClass) getObjectManager().createProxy(((CatalogueItemClassWrapper)parentWrapper).getPOID());
            }else{
                POID parentPOID = getParentPOID();
                // Falls back to the recorded parent POID, accepted only when it denotes a
                // CatalogueItemClass.
                if(parentPOID != null && parentPOID.isA(CatalogueItemClass.class)){
                    return (CatalogueItemClass) getObjectManager().createProxy(parentPOID);
                }
                return null;
            }
        }



        return cictb.getParentClass(getObject(), null);
    }

    public Set<CatalogueItemClass> getSubClasses() {
        return (getObject() == null) ? null :
                cictb.getSubClasses(getObject(), null);
    }

    public Set<CatalogueItemClass> getAllSubClasses() {
        return (getObject() == null) ? null :
                cictb.getAllSubClasses(getObject(), null);
    }

    /**
     * Works on the given class, not the bound one, so it needs no bound object.
     */
    public Set<CatalogueProperty> getRequiredProperties(CatalogueItemClass cic) {
        return cictb.getRequiredProperties(cic);
    }

    public Set<CatalogueItem> getItems() {
        return (getObject() == null) ? null :
                cictb.getItems(getObject(), null);
    }

    public Set<CatalogueItem> getAllItems() {
        return (getObject() == null) ? null :
                cictb.getAllItems(getObject(), null);
    }

    public CatalogueProperty getPropertyByName(String name) {
        return (getObject() == null) ? null :
                cictb.getPropertyByName(getObject(), name, false);
    }

    public void addProperty(CataloguePropertyWrapper propertyWrapper) {
        // Copies first: getPropertiesWrapper may hand back a fresh empty set the wrapper does not
        // hold, so writing the whole set back through setAttributeValue is what records the
        // change. A null wrapper fails with NullPointerException before anything is written.
        Set<CataloguePropertyWrapper> currentProperties = new HashSet<>(this.getPropertiesWrapper());
        currentProperties.add(java.util.Objects.requireNonNull(propertyWrapper));
        setAttributeValue(PROPERTIES_WRAPPER, currentProperties);
    }

    @Override
    public void setPOID(POID<T> oid) {
        super.setPOID(oid);
    }

    @Override
    protected void setParent(Object oerTypeString) {
        super.setParent(oerTypeString);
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
    protected void init(Object[] argArray) {
        // Superclass setup and the root and parent attribute initialisation run first, because
        // getParentClass reads the parent wrapper and parent POID when no object is bound.
        super.init(argArray);
        initRootObjBased();
        initParentAttribute(false);
        if (getObject() == null) {
            // For an unbound wrapper, seeds two attributes from getParentClass and
            // getParentClassPath, passing false as the flag.
            setAttributeValue(ObjectEvent.G(""), getParentClass(), false);
            setAttributeValue(ObjectEvent.G(""), getParentClassPath(), false);
        }
    }

    @Override
    protected void initFromArgs(Object[] argArray) {
        super.initFromArgs(argArray);
    }
    /**
     * Direct child classes
     */
    public Set<CatalogueItemClassWrapper> getSubClassesWrapper() {
        // A missing attribute yields a new empty set that is not stored, so callers never get
        // null, but changes made to that set are not kept.
        return Optional.ofNullable(getAttributeValueOfType(SUBCLASSES_WRAPPER,   Set.class))
                .orElse(new HashSet<>());
    }

    /**
     * direct parent class
     */
    public CatalogueItemClassWrapper getParentClassWrapper() {
        AbstractInformationObjectWrapper parentWrapper = getParentWrapper();
        // With no parent wrapper, or only the catalogue, the class wrapper must be resolved from
        // the parent class itself.
        if(parentWrapper == null || parentWrapper instanceof CatalogueWrapper){
            CatalogueItemClass parent = getParentClass();
            if(parent != null && getObjectEventBroker() != null){
                // Reuses the wrapper registered with the event broker under the parent's masked
                // POID; one is created through WrapperFactory from the loaded object only when
                // none is found.
                parentWrapper = (CatalogueItemClassWrapper)getObjectEventBroker()
                        .getInstance(parent.getPOID().maskVKey());
                if(parentWrapper== null){
                    ObjectManager om = getObjectManager();
                    parentWrapper = (CatalogueItemClassWrapper)WrapperFactory.getInstance(
                            (CatalogueItemClass)getObjectManager().getObjectById(parent.getPOID().maskVKey()),
                            om, false, getObjectEventBroker());
                }
                // Records the resolved wrapper as this wrapper's parent wrapper.
                setParentWrapper(parentWrapper, null);
            }else{
                // No parent class, or no event broker, means there is no parent class wrapper to
                // return.
                parentWrapper = null;
            }

        }
        // A parent wrapper of any other type also yields null.
        return (parentWrapper instanceof CatalogueItemClassWrapper ?
                (CatalogueItemClassWrapper)parentWrapper : null);
    }


    public CatalogueWrapper getCatalogueWrapper() {
        // Walk up to the topmost class, whose parent is the catalogue
        CatalogueItemClassWrapper topClassWrapper = this;
        // The loop ends at the first class whose parent class wrapper is null, which is the
        // top-level class.
        while(topClassWrapper.getParentClassWrapper() != null){
            topClassWrapper = topClassWrapper.getParentClassWrapper();
        }
        CatalogueWrapper catalogueWrapper = (CatalogueWrapper)topClassWrapper.getParentWrapper();
        // If the top-level class has no parent wrapper set, the catalogue wrapper is looked up, or
        // created, from the root object POID.
        if(catalogueWrapper == null && getObjectEventBroker() != null){
            catalogueWrapper = (CatalogueWrapper)getObjectEventBroker().getInstance(this.getRootObjPOID());
            if(catalogueWrapper== null){
                ObjectManager om = getObjectManager();
                catalogueWrapper = (CatalogueWrapper)WrapperFactory.getInstance((Catalogue)getObjectManager().getObjectById(getRootObjPOID()),
                        om, false, getObjectEventBroker());
            }
        }
        return catalogueWrapper;
    }

    /**
     * Direct properties
     */
    public Set<CataloguePropertyWrapper> getPropertiesWrapper() {
        // Same empty-set fallback as getSubClassesWrapper; addProperty depends on copying this
        // result before changing it.
        return Optional.ofNullable(getAttributeValueOfType(PROPERTIES_WRAPPER,   Set.class))
                .orElse(new HashSet<>());
    }

    /**
     * Direct item list
     */
    public Set<CatalogueItemWrapper> getItemsWrapper() {
        return Optional.ofNullable(getAttributeValueOfType(ITEMS_WRAPPER,  Set.class))
                .orElse(new HashSet<>());
    }

    @Override
    protected T prepareForSave(Set<String> attributesOfInterest, PersistentObjectWrapper.SaveContext context) throws IOException {
        T savedObj = super.prepareForSave(attributesOfInterest, context);
        // Parent links are written only in save phase 2; a class with no parent POIDs cannot be
        // saved and raises IllegalStateException carrying the object.
        if(context.getPhase() == 2){
            List<POID> parents = getParentPOIDs();
            if(parents.isEmpty()){
                throw new IllegalStateException(ObjectEvent.G("") + savedObj);
            }
            savedObj.setParents(parents);
        }

        return savedObj;
    }

    @Override
    public boolean setAttributeValue(String attrName, Object value, boolean as_proxy, ValidationType validationType) throws IllegalArgumentException, IllegalStateException {
        // Computed attributes are read-only, so any attempt to write one throws.
        if(ALLPROPERTIES_WRAPPER.equals(attrName) || ALLSUBCLASSES_WRAPPER.equals(attrName) || ALLITEMS_WRAPPER.equals(attrName)){
            throw new IllegalArgumentException(ObjectEvent.G("") + attrName);
        }
        // For this attribute, a collection of bound objects is reduced to a list of their masked
        // POIDs; a value that is not a collection passes through unchanged.
        if(ObjectEvent.G("").equals(attrName) && value instanceof Collection){
            value = ((Collection)value).stream()
                    .map(or -> ((BoundObjectInstance)or).getPOID().maskVKey())
                    .collect(Collectors.toList());
        }
        return super.setAttributeValue(attrName, value, as_proxy, validationType);
    }

    @Override
    public Class getRootObjType() {
        // The root of every class tree is a Catalogue; getCatalogueWrapper uses the root object
        // POID to find it.
        return Catalogue.class;
    }

    @Override
    public Class[] getParentTypes() {
        return PARENT_TYPES;
    }

    /**
     * The generic cast is erased, so any Throwable is rethrown unchecked; the RuntimeException
     * return type only lets callers put throw in front of the call.
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
