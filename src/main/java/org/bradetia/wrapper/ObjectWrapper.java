package org.bradetia.wrapper;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.toolbox.ToolBoxNoMethodException;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.util.reflect.GenericsHelper;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Group;
import org.bradetia.wrapper.guispec.ObjGUI;
import org.bradetia.wrapper.guispec.Option;

/**
 * Base class of all object wrappers. A wrapper presents the attributes of a wrapped object by name
 * (each with a type, a value and a changed flag), so that they can be edited, validated and saved
 * back, and it announces changes to its listeners (and through its {@link ObjectEventBroker} to
 * other wrappers).
 * <p>
 * Attribute names:
 * <ul>
 * <li>external names are the names of the attributes (bean properties) of the wrapped object;</li>
 * <li>internal names start with <code>"#"</code>; they are built by the
 * {@link AttributeProcessor attribute processors} of the wrapper class, e.g. a sub-wrapped attribute
 * <code>items</code> is held as wrappers in <code>#items_Wrapper</code>, a flattened attribute
 * <code>bbox</code> gives <code>#bbox.extentX</code>...;</li>
 * <li>private names start with <code>"&amp;"</code> (e.g. the validation report).</li>
 * </ul>
 * The attribute processors are configured per wrapper class in static initializers with
 * {@link #setAttributeProcessor(Class, String, AttributeProcessingType, Class...)}; a class takes over
 * the configuration of its superclass with {@link #inheritAttributeProcessors(Class)}; lookups also
 * fall back to the superclasses.
 * <p>
 * Construction: the arguments are scanned ({@link #initFromArgs(Object[])}), the attributes of the
 * wrapped object (or of its class for a new object) are loaded, the wrapper joins the event broker
 * found among the arguments, the attribute processors build the internal attributes,
 * {@link #loadInternalAttributes()} and {@link #init(Object[])} complete the wrapper. Until then the
 * wrapper is in {@link State#init}; afterwards it is {@link State#creating} (no wrapped object yet),
 * {@link State#editing} or {@link State#viewing}.
 *
 * @param <I> the type of the identifier of the wrapped object
 * @param <T> the type of the wrapped object
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class ObjectWrapper<I, T> implements AttributeAccessor {

    private static final Logger log = Logger.getLogger(ObjectWrapper.class);

    /**
     * Log of the events passing through wrappers; on debug level the wrappers remember the last
     * event they received.
     */
    public static final Logger eventLog = Logger.getLogger("org.bradetia.wrapper.events");

    /**
     * Labels of the GUI descriptions (group titles, attribute labels, type names).
     */
    protected static final ResourceBundle i18n = ResourceBundle.getBundle("org.bradetia.wrapper.WrapperResources");

    /** Private attribute holding the last validation report of the wrapper. */
    public static final String VALIDATION_REPORT = "&ValRpt";
    /** Private attribute holding the validation report of the wrapper and its sub-wrappers. */
    public static final String CONSOLIDATED_VALIDATION_REPORT = "&ConsolidatedValRpt";

    /**
     * Life cycle of a wrapper.
     */
    public enum State {
        /** the wrapper is being constructed */
        init,
        /** the wrapper has no wrapped object yet: a new object is being created */
        creating,
        /** an existing object is edited */
        editing,
        /** an existing object is shown read-only */
        viewing,
        /** the wrapper is being saved */
        saving
    }

    /**
     * The processor configuration of one attribute in one wrapper class.
     */
    private static final class ProcessorSetting {
        final AttributeProcessingType type;
        final Set<Class<? extends ObjectWrapper>> subWrapperTypes;

        ProcessorSetting(AttributeProcessingType type, Set<Class<? extends ObjectWrapper>> subWrapperTypes) {
            this.type = type;
            this.subWrapperTypes = subWrapperTypes;
        }
    }

    /**
     * The state of one attribute.
     */
    private static final class AttributeEntry {
        Class type;
        Object value;
        /** the value as loaded or last saved; revert() goes back to it */
        Object loadedValue;
        boolean changed;

        AttributeEntry(Class type, Object value) {
            this.type = type;
            this.value = value;
            this.loadedValue = value;
        }
    }

    private static final Map<Class<?>, Map<AttributeProcessingType, AttributeProcessor>> processorMaps = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, ProcessorSetting>> processorSettings = new ConcurrentHashMap<>();

    /**
     * The processors of plain wrappers; persistent wrappers register their own (see
     * PersistentObjectWrapper).
     */
    static {
        getProcessorMap(ObjectWrapper.class).put(AttributeProcessingType.FLATTEN, new FlattenAttributeProcessor());
        getProcessorMap(ObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP, new SubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP));
        getProcessorMap(ObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_INVERSE, new SubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_INVERSE));
        getProcessorMap(ObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_SHARED, new SubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_SHARED));
        getProcessorMap(ObjectWrapper.class).put(AttributeProcessingType.SUB_WRAP_INVERSE_SHARED, new SubWrapAttributeProcessor(AttributeProcessingType.SUB_WRAP_INVERSE, AttributeProcessingType.SUB_WRAP_SHARED));
    }

    private T object;
    private Class<T> objectClass;
    private boolean editable;
    private State state = State.init;
    private boolean valid = true;
    private boolean afterIdCreation;
    private final Map<String, AttributeEntry> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> readOnlyAttributes = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, AttributeDescriptor> beanAttributes = new HashMap<>();
    private ObjectWrapper parentWrapper;
    private String parentAttributeName;
    private ObjectEventBroker pendingObjectEventBroker;
    private ObjectAttributeChangedEvent lastReceivedEvent;

    /** the broker this wrapper is registered at */
    protected ObjectEventBroker objectEventBroker;
    /** the GUI description of this wrapper, built on demand */
    protected ObjGUI guiSpec;

    private final List<ObjectCreatedListener> createdListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectAttributeChangeListener> attributeChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectNameChangeListener> nameChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectDeletedListener> deletedListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectChangedListener> changedListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectPrepareForDeleteListener> prepareForDeleteListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectPrepareForAttributeChangeListener> prepareForAttributeChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectPrepareForChangeListener> prepareForChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ObjectGUIChangeListener> guiChangeListeners = new CopyOnWriteArrayList<>();

    // ------------------------------------------------------------------------------------------
    // construction

    /**
     * A wrapper without object and type (for subclasses that set both up themselves).
     */
    protected ObjectWrapper() {
    }

    /**
     * Wrapper for a new object of the given type.
     */
    protected ObjectWrapper(Class<? extends T> type, Object... args) {
        this(null, type, true, args);
    }

    protected ObjectWrapper(T object) {
        this(object, null, true, new Object[0]);
    }

    protected ObjectWrapper(T object, boolean editable, Object... args) {
        this(object, null, editable, args);
    }

    /**
     * @param object the wrapped object; <code>null</code> for a new object
     * @param type the type of the wrapped object; if <code>null</code> the class of the object (the model
     * interface of a bound object)
     * @param editable whether the wrapper may change the object
     * @param args further arguments for {@link #initFromArgs(Object[])} and {@link #init(Object[])}
     */
    protected ObjectWrapper(T object, Class<? extends T> type, boolean editable, Object... args) {
        Object[] a = (args == null) ? new Object[0] : args;
        this.object = object;
        this.objectClass = (Class<T>) ((type != null) ? type : (object != null) ? classOf(object) : null);
        this.editable = editable;
        this.afterIdCreation = (object != null);
        this.state = State.init;
        initFromArgs(a);
        loadAttributes();
        ObjectEventBroker oeb = pendingObjectEventBroker;
        pendingObjectEventBroker = null;
        if (oeb != null && getObjectEventBroker() == null) {
            setObjectEventBroker(oeb);
        }
        processAttributesAfterLoading(false);
        loadInternalAttributes();
        init(a);
        this.state = (getObject() == null) ? State.creating : (isEditable() ? State.editing : State.viewing);
        if (getObject() == null) {
            sendObjectCreatedEvent();
        }
    }

    /**
     * Picks up the arguments this class understands: an {@link ObjectEventBroker} which the wrapper
     * joins once its attributes are loaded.
     */
    protected void initFromArgs(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof ObjectEventBroker && pendingObjectEventBroker == null) {
                pendingObjectEventBroker = (ObjectEventBroker) arg;
            }
        }
    }

    /**
     * Completes the wrapper after its attributes are loaded.
     *
     * @param args the constructor arguments
     */
    protected abstract void init(Object[] args);

    /**
     * Defines the attributes of a wrapper class that do not come from the wrapped object.
     */
    protected abstract void loadInternalAttributes();

    /**
     * Loads the attributes (bean properties) of the wrapped object, or of its type for a new object.
     * Arrays and wrappers have no attributes of their own: their wrappers define them.
     */
    private void loadAttributes() {
        Class<?> type = getObjectClass();
        if (type == null || type.isArray() || ObjectWrapper.class.isAssignableFrom(type)) {
            return;
        }
        Map<String, AttributeDescriptor> descriptors;
        try {
            descriptors = AttributeExtractor.getAttributesViaBeanInfo(type);
        } catch (IntrospectionException ex) {
            throw new IllegalStateException("cannot analyze attributes of type " + type.getName(), ex);
        }
        T obj = getObject();
        for (Map.Entry<String, AttributeDescriptor> entry : descriptors.entrySet()) {
            AttributeDescriptor descriptor = entry.getValue();
            if (descriptor.isTransient(obj)) {
                continue;
            }
            String name = entry.getKey();
            Object value = null;
            if (obj != null && descriptor.getReadMethod() != null) {
                try {
                    value = descriptor.getReadMethod().invoke(obj);
                } catch (InvocationTargetException ex) {
                    // a computed attribute without a toolbox method has no value
                    if (!(ex.getCause() instanceof ToolBoxNoMethodException)) {
                        throw new IllegalStateException("cannot load attribute " + name + " of " + obj, ex.getCause());
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("no value for computed attribute " + name + " of " + type.getSimpleName());
                    }
                } catch (IllegalAccessException | IllegalArgumentException ex) {
                    throw new IllegalStateException("cannot load attribute " + name + " of " + obj, ex);
                }
            }
            beanAttributes.put(name, descriptor);
            if (descriptor.isReadOnly()) {
                readOnlyAttributes.add(name);
            }
            loadAttributeValue(name, descriptor.getPropertyType(), value, true);
        }
    }

    /**
     * Loads one attribute value: an undefined attribute is defined, a defined one gets the value as
     * its loaded (unchanged) value.
     *
     * @param name the attribute name
     * @param type the attribute type
     * @param value the value
     * @param fromObject whether the value was read from the wrapped object
     */
    protected void loadAttributeValue(String name, Class type, Object value, boolean fromObject) {
        AttributeEntry entry = attributes.get(name);
        if (entry == null) {
            defineAttribute(name, type, value);
        } else {
            entry.value = value;
            entry.loadedValue = value;
            entry.changed = false;
            if (type != null) {
                entry.type = type;
            }
        }
    }

    /**
     * Lets the attribute processors of the wrapper class build (or rebuild) the internal
     * attributes of all processed attributes.
     */
    private void processAttributesAfterLoading(boolean reverting) {
        for (Map.Entry<String, ProcessorSetting> setting : getProcessorSettings(getClass()).entrySet()) {
            String name = setting.getKey();
            if (!isDefinedInternal(name)) {
                continue;
            }
            AttributeProcessor processor = getProcessor(getClass(), setting.getValue().type);
            if (processor != null) {
                processor.afterLoading(this, name, valueTypeOf(name), reverting);
            }
        }
    }

    private Class valueTypeOf(String name) {
        Object value = getAttributeValueRaw(name);
        return (value != null && !(value instanceof Collection)) ? value.getClass() : getAttributeType(name);
    }

    // ------------------------------------------------------------------------------------------
    // attribute processors

    /**
     * The processors of a wrapper class by processing type; the map is live, so a class can put its
     * own processors in its static initializer.
     */
    public static Map<AttributeProcessingType, AttributeProcessor> getProcessorMap(Class<? extends ObjectWrapper> wrapperClass) {
        return processorMaps.computeIfAbsent(wrapperClass, c -> Collections.synchronizedMap(new EnumMap<>(AttributeProcessingType.class)));
    }

    private static Map<String, ProcessorSetting> getOwnProcessorSettings(Class<?> wrapperClass) {
        return processorSettings.computeIfAbsent(wrapperClass, c -> new ConcurrentHashMap<>());
    }

    /**
     * All processor settings that apply to a wrapper class: its own and those of its superclasses
     * (the nearest class wins).
     */
    private static Map<String, ProcessorSetting> getProcessorSettings(Class<?> wrapperClass) {
        Map<String, ProcessorSetting> result = new LinkedHashMap<>();
        for (Class<?> c = wrapperClass; c != null && ObjectWrapper.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Map<String, ProcessorSetting> own = processorSettings.get(c);
            if (own != null) {
                own.forEach(result::putIfAbsent);
            }
        }
        return result;
    }

    private static ProcessorSetting getProcessorSetting(Class<?> wrapperClass, String attrName) {
        for (Class<?> c = wrapperClass; c != null && ObjectWrapper.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Map<String, ProcessorSetting> own = processorSettings.get(c);
            if (own != null && own.containsKey(attrName)) {
                return own.get(attrName);
            }
        }
        return null;
    }

    /**
     * The processor of the type for the wrapper class, from the class or its nearest superclass.
     */
    private static AttributeProcessor getProcessor(Class<?> wrapperClass, AttributeProcessingType type) {
        for (Class<?> c = wrapperClass; c != null && ObjectWrapper.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Map<AttributeProcessingType, AttributeProcessor> map = processorMaps.get(c);
            if (map != null && map.get(type) != null) {
                return map.get(type);
            }
        }
        throw new IllegalStateException("no attribute processor for " + type + " available in " + wrapperClass.getName());
    }

    /**
     * Takes over the processors and processor settings of the superclasses that the wrapper class
     * does not define itself.
     */
    public static void inheritAttributeProcessors(Class<? extends ObjectWrapper> wrapperClass) {
        Map<AttributeProcessingType, AttributeProcessor> ownProcessors = getProcessorMap(wrapperClass);
        Map<String, ProcessorSetting> ownSettings = getOwnProcessorSettings(wrapperClass);
        for (Class<?> c = wrapperClass.getSuperclass(); c != null && ObjectWrapper.class.isAssignableFrom(c); c = c.getSuperclass()) {
            Map<AttributeProcessingType, AttributeProcessor> processors = processorMaps.get(c);
            if (processors != null) {
                processors.forEach(ownProcessors::putIfAbsent);
            }
            Map<String, ProcessorSetting> settings = processorSettings.get(c);
            if (settings != null) {
                settings.forEach(ownSettings::putIfAbsent);
            }
        }
    }

    /**
     * Configures the processing of an attribute for a wrapper class.
     *
     * @param wrapperClass the wrapper class
     * @param attrName the (external) attribute name
     * @param type how the attribute is processed
     * @param subWrapperTypes the wrapper types for the values of a sub-wrapped attribute
     */
    public static void setAttributeProcessor(Class<? extends ObjectWrapper> wrapperClass, String attrName, AttributeProcessingType type,
            Class<? extends ObjectWrapper>... subWrapperTypes) {
        Objects.requireNonNull(attrName, "attrName");
        Objects.requireNonNull(type, "type");
        Set<Class<? extends ObjectWrapper>> types = new LinkedHashSet<>();
        if (subWrapperTypes != null) {
            Collections.addAll(types, subWrapperTypes);
        }
        getOwnProcessorSettings(wrapperClass).put(attrName, new ProcessorSetting(type, Collections.unmodifiableSet(types)));
    }

    /**
     * The internal name under which the sub-wrappers of an attribute are held.
     */
    public static String wrappedAttrName(Class<? extends ObjectWrapper> wrapperClass, String attrName) {
        ProcessorSetting setting = getProcessorSetting(wrapperClass, attrName);
        AttributeProcessingType type = (setting == null || setting.type == AttributeProcessingType.FLATTEN) ? AttributeProcessingType.SUB_WRAP : setting.type;
        return getProcessor(wrapperClass, type).getInternalName(attrName);
    }

    /**
     * The internal name of an inner attribute of a flattened attribute; further names go deeper,
     * e.g. <code>("bbox", "corner1", "x")</code> gives the internal name of <code>bbox.corner1.x</code>.
     */
    public static String flattenedAttrName(Class<? extends ObjectWrapper> wrapperClass, String attrName, String... innerAttrNames) {
        AttributeProcessor processor = getProcessor(wrapperClass, AttributeProcessingType.FLATTEN);
        String name = attrName;
        for (String inner : innerAttrNames) {
            name = processor.getInternalName(name, inner);
        }
        return name;
    }

    /**
     * The external attribute an attribute name belongs to: an external name is given as it is, an
     * internal name (e.g. <code>#items_Wrapper</code> or <code>#bbox.extentX</code>) gives the name of
     * the attribute it was built from (<code>items</code>, <code>bbox</code>).
     */
    public static String externalAttrName(String attrName) {
        if (!isInternalAttrName(attrName)) {
            return attrName;
        }
        String name = attrName.substring(1);
        int dot = name.indexOf('.');
        if (dot > -1) {
            name = name.substring(0, dot);
        }
        if (name.endsWith("_Wrapper")) {
            name = name.substring(0, name.length() - "_Wrapper".length());
        }
        return name;
    }

    /**
     * Whether the name is an internal attribute name (built by an attribute processor).
     */
    public static boolean isInternalAttrName(String attrName) {
        return attrName != null && attrName.startsWith("#");
    }

    /**
     * The processor of an (external) attribute of this wrapper, or <code>null</code> if it is not
     * processed.
     */
    public AttributeProcessor getAttributeProcessor(String attrName) {
        ProcessorSetting setting = getProcessorSetting(getClass(), attrName);
        return (setting == null) ? null : getProcessor(getClass(), setting.type);
    }

    /**
     * The wrapper types configured for the values of a sub-wrapped attribute, or <code>null</code>.
     */
    public Set<Class<? extends ObjectWrapper>> getSubWrapperTypes(String attrName) {
        ProcessorSetting setting = getProcessorSetting(getClass(), attrName);
        return (setting == null) ? null : setting.subWrapperTypes;
    }

    /**
     * The external attribute and processor an internal attribute belongs to, or <code>null</code>.
     */
    private Map.Entry<String, AttributeProcessor> findOwnerOfInternalAttribute(String internalName) {
        for (Map.Entry<String, ProcessorSetting> setting : getProcessorSettings(getClass()).entrySet()) {
            AttributeProcessor processor = getProcessor(getClass(), setting.getValue().type);
            String externalName;
            try {
                externalName = processor.getExternalName(internalName);
            } catch (IllegalArgumentException ex) {
                continue;
            }
            if (setting.getKey().equals(externalName)) {
                return new java.util.AbstractMap.SimpleEntry<>(setting.getKey(), processor);
            }
        }
        return null;
    }

    /**
     * The wrapper type whose wrapped type fits the value type best (the most specific one the value
     * type is assignable to); with a single candidate or without value type the first candidate.
     */
    public static <S extends ObjectWrapper> Class<S> findBestMatchingWrapperType(Set<Class<? extends ObjectWrapper>> wrapperTypes, Class valueType) {
        if (wrapperTypes == null || wrapperTypes.isEmpty()) {
            return null;
        }
        if (valueType == null || wrapperTypes.size() == 1) {
            return (Class<S>) wrapperTypes.iterator().next();
        }
        Class<S> best = null;
        Class<?> bestWrapped = null;
        for (Class<? extends ObjectWrapper> wrapperType : wrapperTypes) {
            Class<?> wrapped = wrappedTypeOf(wrapperType);
            if (wrapped == null || !wrapped.isAssignableFrom(valueType)) {
                continue;
            }
            if (bestWrapped == null || bestWrapped.isAssignableFrom(wrapped)) {
                best = (Class<S>) wrapperType;
                bestWrapped = wrapped;
            }
        }
        return best;
    }

    /**
     * The type of the objects a wrapper class wraps (its type argument for T).
     */
    static Class<?> wrappedTypeOf(Class<? extends ObjectWrapper> wrapperType) {
        try {
            return GenericsHelper.getTypeArgForTypeVar(wrapperType, "T");
        } catch (IllegalArgumentException ex) {
            return Object.class;
        }
    }

    /**
     * The constructor for a sub-wrapper of an attribute value:
     * <code>(value, Class, boolean editable, Object... args)</code>.
     */
    <S extends ObjectWrapper> Constructor<S> getSubWrapperCtor(Set<Class<S>> subWrapperTypes, String attrName, Class valueType) {
        Class<S> subWrapperType = findBestMatchingWrapperType((Set) subWrapperTypes, valueType);
        if (subWrapperType == null) {
            throw new IllegalStateException("no sub-wrapper type for attribute " + attrName + " and value type " + valueType);
        }
        for (Constructor<?> ctor : subWrapperType.getConstructors()) {
            Class<?>[] params = ctor.getParameterTypes();
            if (params.length == 4 && (valueType == null || ClassUtils.isAssignable(valueType, params[0], true))
                    && params[1] == Class.class && params[2] == boolean.class && params[3] == Object[].class) {
                return (Constructor<S>) ctor;
            }
        }
        throw new IllegalStateException("sub-wrapper type " + subWrapperType.getName() + " for attribute " + attrName
                + " has no constructor (object, Class, boolean, Object...)");
    }

    // ------------------------------------------------------------------------------------------
    // the wrapped object

    public T getObject() {
        return object;
    }

    protected void setObject(T object) {
        this.object = object;
        if (objectClass == null && object != null) {
            objectClass = (Class<T>) classOf(object);
        }
    }

    /**
     * The class recorded for a wrapped object: the model interface of a bound object (not the
     * class that implements it in the store), else the class of the object.
     */
    private static Class<?> classOf(Object object) {
        return (object instanceof BoundObjectInstance) ? ((BoundObjectInstance) object).getAPIClass() : object.getClass();
    }

    public synchronized Class<T> getObjectClass() {
        return objectClass;
    }

    /**
     * The key of the wrapper in caches: the wrapped object, or a marker while there is none.
     */
    public Object key() {
        return (getObject() == null) ? "<init>" + hashCode() : getObject();
    }

    @Override
    public I getID() {
        return (I) key();
    }

    public String getUniqueName() {
        return String.valueOf(key());
    }

    public abstract String getDisplayName();

    /**
     * Wrappers that are saved together with another wrapper (in its object set) are clustered; a
     * plain wrapper is not.
     */
    public boolean isClustered() {
        return false;
    }

    /**
     * Orders by POID (wrappers of persistent objects), else by key.
     */
    public int compareTo(ObjectInstance other) {
        Object id = getID();
        if (id instanceof POID && other.getPOID() != null) {
            return ((POID) id).compareTo(other.getPOID());
        }
        Object otherKey = (other instanceof ObjectWrapper) ? ((ObjectWrapper) other).key() : other.getPOID();
        return String.valueOf(key()).compareTo(String.valueOf(otherKey));
    }

    // ------------------------------------------------------------------------------------------
    // state

    public State currentWrapperState() {
        return state;
    }

    protected void setWrapperState(State state) {
        this.state = Objects.requireNonNull(state);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) throws IllegalArgumentException {
        if (editable && !isValid()) {
            throw new IllegalArgumentException("an invalid wrapper cannot be made editable: " + this);
        }
        this.editable = editable;
        if (state == State.editing || state == State.viewing) {
            state = editable ? State.editing : State.viewing;
        }
    }

    /**
     * Whether the wrapper creates a new object (it has no wrapped object yet).
     */
    public boolean isCreating() {
        return state == State.creating || (state == State.init && getObject() == null);
    }

    /**
     * Whether the first creation phase (which fixes the identity of a new object) is not finished.
     */
    public boolean isBeforeIdCreation() {
        return !afterIdCreation;
    }

    public boolean isAfterIdCreation() {
        return afterIdCreation;
    }

    public void setAfterIdCreation(boolean afterIdCreation) {
        this.afterIdCreation = afterIdCreation;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The wrapper may no longer be used (its object was replaced or removed).
     */
    public void markInvalid() {
        valid = false;
    }

    /**
     * Removes this wrapper: the clustered sub-wrappers are removed, the wrapper leaves its event
     * broker and becomes invalid.
     */
    public void remove() {
        if (!valid) {
            return;
        }
        for (Map.Entry<String, ProcessorSetting> setting : getProcessorSettings(getClass()).entrySet()) {
            AttributeProcessor processor = getProcessor(getClass(), setting.getValue().type);
            if (processor instanceof FlattenAttributeProcessor || !hasSubWrapperAttribute(processor, setting.getKey())) {
                continue;
            }
            processor.remove(this, setting.getKey());
        }
        if (objectEventBroker != null) {
            leaveBroker(objectEventBroker);
            objectEventBroker = null;
        }
        markInvalid();
    }

    /**
     * Whether the internal attribute holding the sub-wrappers of the attribute is defined already.
     */
    private boolean hasSubWrapperAttribute(AttributeProcessor processor, String attrName) {
        if (!isDefinedInternal(attrName)) {
            return false;
        }
        try {
            return isDefinedInternal(processor.getInternalName(attrName));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // parent

    public ObjectWrapper getParentWrapper() {
        return parentWrapper;
    }

    /**
     * @param parentWrapper the wrapper this wrapper is a sub-wrapper of (<code>null</code> for none)
     * @param attrName the internal attribute of the parent that holds this wrapper (may be
     * <code>null</code>)
     */
    public void setParentWrapper(ObjectWrapper parentWrapper, String attrName) {
        if (parentWrapper == this) {
            throw new IllegalArgumentException("a wrapper cannot be its own parent: " + this);
        }
        this.parentWrapper = parentWrapper;
        this.parentAttributeName = attrName;
    }

    /**
     * The internal attribute of the parent wrapper that holds this wrapper, or <code>null</code>.
     */
    public String getParentAttributeName() {
        return parentAttributeName;
    }

    // ------------------------------------------------------------------------------------------
    // attributes

    private boolean isDefinedInternal(String name) {
        return attributes.containsKey(name);
    }

    private AttributeEntry entry(String name) {
        AttributeEntry entry = attributes.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("no attribute " + name + " defined in " + getClass().getSimpleName());
        }
        return entry;
    }

    public Boolean isDefined(String name) {
        return isDefinedInternal(name);
    }

    /**
     * Defines an attribute; an attribute that is defined already gets the new type and value.
     */
    protected void defineAttribute(String name, Class type, Object initialValue) {
        Objects.requireNonNull(name, "name");
        Class t = (type != null) ? type : (initialValue != null) ? initialValue.getClass() : Object.class;
        attributes.put(name, new AttributeEntry(t, initialValue));
    }

    /**
     * Defines an attribute typed by its value.
     */
    protected void defineAttribute(String name, Object initialValue) {
        defineAttribute(name, (initialValue == null) ? Object.class : initialValue.getClass(), initialValue);
    }

    public Set<String> listAttributeNames() {
        synchronized (attributes) {
            return new LinkedHashSet<>(attributes.keySet());
        }
    }

    /**
     * The attribute names without the private ones (starting with "&amp;").
     */
    public Set<String> listNonPrivateAttributeNames() {
        Set<String> names = listAttributeNames();
        names.removeIf(name -> name.startsWith("&"));
        return names;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Class getAttributeType(String name) {
        return entry(name).type;
    }

    /**
     * The descriptors of the attributes by name: the descriptors of the attributes of the wrapped
     * object, for the other attributes a descriptor of name and type (without reader and writer).
     */
    public Map<String, AttributeDescriptor> getAttributeTypes() {
        Map<String, AttributeDescriptor> types = new LinkedHashMap<>();
        for (String name : listAttributeNames()) {
            AttributeEntry entry = attributes.get(name);
            if (entry != null) {
                AttributeDescriptor descriptor = beanAttributes.get(name);
                types.put(name, (descriptor != null) ? descriptor : new AttributeDescriptor(name, entry.type, null, null));
            }
        }
        return types;
    }

    /**
     * The attributes that cannot be written to the wrapped object (no writer).
     */
    public Set<String> listReadOnlyAttributes() {
        synchronized (readOnlyAttributes) {
            return new LinkedHashSet<>(readOnlyAttributes);
        }
    }

    public boolean isReadOnlyAttribute(String name) {
        return listReadOnlyAttributes().contains(name);
    }

    /**
     * Whether the attribute is defined and can be written to the wrapped object.
     */
    public boolean isWritableAttribute(String name) {
        return Boolean.TRUE.equals(isDefined(name)) && !isReadOnlyAttribute(name);
    }

    public Boolean isWritable(String name) {
        return isWritableAttribute(name);
    }

    /**
     * The stored value of an attribute, as it is.
     *
     * @throws IllegalArgumentException if the attribute is not defined
     */
    protected Object getAttributeValueRaw(String name) {
        return entry(name).value;
    }

    @Override
    public Object getAttributeValue(String name) {
        if (!Boolean.TRUE.equals(isDefined(name))) {
            throw new IllegalArgumentException("getAttributeValue: no attribute " + name + " available");
        }
        return getAttributeValueRaw(name);
    }

    /**
     * The value of an attribute as the given type: enumerations are also given by their name,
     * numbers are converted between the number types, and any value can be had as a String.
     *
     * @throws ClassCastException if the value cannot be given as the type
     */
    public <V> V getAttributeValueOfType(String name, Class<V> targetType) {
        Object value = getAttributeValue(name);
        if (value == null) {
            return null;
        }
        Class<?> boxed = ClassUtils.primitiveToWrapper(targetType);
        if (boxed.isInstance(value)) {
            return (V) value;
        }
        if (boxed.isEnum() && value instanceof String) {
            return (V) Enum.valueOf((Class<Enum>) boxed, (String) value);
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) value;
            if (boxed == Integer.class) {
                return (V) Integer.valueOf(n.intValue());
            } else if (boxed == Long.class) {
                return (V) Long.valueOf(n.longValue());
            } else if (boxed == Double.class) {
                return (V) Double.valueOf(n.doubleValue());
            } else if (boxed == Float.class) {
                return (V) Float.valueOf(n.floatValue());
            } else if (boxed == Short.class) {
                return (V) Short.valueOf(n.shortValue());
            } else if (boxed == Byte.class) {
                return (V) Byte.valueOf(n.byteValue());
            }
        }
        if (boxed == String.class) {
            return (V) value.toString();
        }
        throw new ClassCastException("value of attribute " + name + " (" + value.getClass().getName() + ") cannot be given as " + targetType.getName());
    }

    public boolean isAttributeChanged(String name) {
        AttributeEntry entry = attributes.get(name);
        return entry != null && entry.changed;
    }

    public void setAttributeChanged(String name, boolean changed) {
        entry(name).changed = changed;
        if (changed && objectEventBroker != null) {
            objectEventBroker.wrapperChanged(this);
        }
    }

    /**
     * The names of the changed attributes (a new set).
     */
    public Set<String> getChangedAttributeNames() {
        Set<String> names = new LinkedHashSet<>();
        synchronized (attributes) {
            attributes.forEach((name, entry) -> {
                if (entry.changed) {
                    names.add(name);
                }
            });
        }
        return names;
    }

    /**
     * Whether an attribute of this wrapper (other than a private one) or one of the sub-wrappers it
     * owns is changed.
     */
    public boolean isChanged() {
        for (String name : getChangedAttributeNames()) {
            if (!name.startsWith("&")) {
                return true;
            }
        }
        for (ObjectWrapper subWrapper : getOwnedSubWrappers()) {
            if (subWrapper.isChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The wrappers held in internal attributes whose parent is this wrapper.
     */
    private Set<ObjectWrapper> getOwnedSubWrappers() {
        Set<ObjectWrapper> result = new LinkedHashSet<>();
        for (String name : listAttributeNames()) {
            if (!isInternalAttrName(name)) {
                continue;
            }
            AttributeEntry entry = attributes.get(name);
            Object value = (entry == null) ? null : entry.value;
            Collection<?> values = (value instanceof Collection) ? (Collection<?>) value : Collections.singleton(value);
            for (Object item : values) {
                if (item instanceof ObjectWrapper && item != this && ((ObjectWrapper) item).getParentWrapper() == this) {
                    result.add((ObjectWrapper) item);
                }
            }
        }
        return result;
    }

    /**
     * The current values become the unchanged (loaded) values.
     */
    public void clearModified() {
        synchronized (attributes) {
            attributes.values().forEach(entry -> {
                entry.changed = false;
                entry.loadedValue = entry.value;
            });
        }
    }

    /**
     * Undoes all changes since loading (or the last save): the changed attributes get their loaded
     * values back and the attribute processors rebuild the internal attributes.
     */
    public void revert() {
        Set<String> changed = getChangedAttributeNames();
        synchronized (attributes) {
            attributes.values().forEach(entry -> {
                entry.value = entry.loadedValue;
                entry.changed = false;
            });
        }
        processAttributesAfterLoading(true);
        for (ObjectWrapper subWrapper : getOwnedSubWrappers()) {
            if (subWrapper.isChanged()) {
                subWrapper.revert();
            }
        }
        for (String name : changed) {
            sendAttributeChangedEvent(name, null, ValidationType.noValidation);
        }
    }

    public boolean setAttributeValue(String name, Object value) {
        return setAttributeValue(name, value, true, getDefaultValidationMode());
    }

    public boolean setAttributeValue(String name, Object value, boolean markAsChanged) {
        return setAttributeValue(name, value, markAsChanged, getDefaultValidationMode());
    }

    public boolean setAttributeValue(String name, Object value, ValidationType validationType) {
        return setAttributeValue(name, value, true, validationType);
    }

    /**
     * Sets a typed attribute value.
     *
     * @throws IllegalStateException if the attribute has another type
     */
    public <V> void setAttributeValue(Class<V> type, String name, V value) throws IllegalStateException {
        Class attrType = getAttributeType(name);
        if (!ClassUtils.isAssignable(type, attrType, true)) {
            throw new IllegalStateException("attribute " + name + " has type " + attrType.getName() + ", not " + type.getName());
        }
        setAttributeValue(name, value);
    }

    /**
     * Sets an attribute value. A value that differs from the current one is stored, the attribute
     * processors update the attributes depending on it and the listeners get an attribute changed
     * event. With validation, the listeners may veto the change first and the value is validated.
     *
     * @param name the attribute name
     * @param value the new value
     * @param markAsChanged whether the attribute is marked as changed (a user change); an unmarked
     * value is a loaded value and leaves the changed flag as it is
     * @param type how the new value is validated
     * @return whether the value differs from the previous one
     * @throws IllegalArgumentException if the attribute is not defined or the value is not valid
     * @throws IllegalStateException if a user change is made to a read-only wrapper or attribute
     */
    public boolean setAttributeValue(String name, Object value, boolean markAsChanged, ValidationType type)
            throws IllegalArgumentException, IllegalStateException {
        AttributeEntry entry = entry(name);
        if (!valid) {
            throw new IllegalStateException("wrapper " + this + " is invalid");
        }
        boolean userChange = markAsChanged && state != State.init && state != State.saving;
        if (userChange && !isEditable()) {
            throw new IllegalStateException("read-only wrapper " + getDisplayName() + " cannot change attribute " + name);
        }
        if (userChange && isReadOnlyAttribute(name) && !isCreating()) {
            throw new IllegalStateException("attribute " + name + " of " + getDisplayName() + " is read-only");
        }
        Object oldValue = entry.value;
        boolean differs = !Objects.equals(oldValue, value);
        if (differs && type != null && type != ValidationType.noValidation) {
            ObjectPrepareForAttributeChangeEvent event = new ObjectPrepareForAttributeChangeEvent(this, null, name, oldValue, value);
            boolean accepted = sendPrepareForAttributeChangeEvent(event);
            try {
                validateAttribute(name, value);
            } catch (IllegalArgumentException ex) {
                if (type == ValidationType.throwException) {
                    throw ex;
                }
                log.warn("setting invalid value of attribute " + name + " of " + key() + ": " + ex.getMessage());
            }
            if (!accepted && type == ValidationType.throwException) {
                throw new VetoException(event.getStateReport());
            }
        }
        entry.value = value;
        if (markAsChanged && differs) {
            entry.changed = true;
            if (objectEventBroker != null) {
                objectEventBroker.wrapperChanged(this);
            }
        }
        if (differs) {
            if (markAsChanged && state != State.saving) {
                updateDependentAttributes(name, oldValue, value);
            }
            if (state != State.init) {
                sendAttributeChangedEvent(name, null, ValidationType.noValidation);
            }
        }
        return differs;
    }

    /**
     * After a change, the processor of the attribute brings the attributes depending on it up to
     * date: the internal attributes of a changed external attribute are rebuilt, a changed internal
     * attribute updates its sub-wrappers (or, flattened, its sibling attributes).
     */
    private void updateDependentAttributes(String name, Object oldValue, Object newValue) {
        if (isInternalAttrName(name)) {
            Map.Entry<String, AttributeProcessor> owner = findOwnerOfInternalAttribute(name);
            if (owner == null) {
                return;
            }
            if (owner.getValue() instanceof FlattenAttributeProcessor) {
                owner.getValue().refreshVirtual(this, name);
            } else {
                owner.getValue().update(this, name, oldValue, newValue);
            }
        } else {
            AttributeProcessor processor = getAttributeProcessor(name);
            if (processor != null) {
                processor.afterLoading(this, name, valueTypeOf(name), false);
            }
        }
    }

    /**
     * Checks a value for an attribute: it must fit the attribute type.
     *
     * @throws IllegalArgumentException if the value is not valid
     */
    public void validateAttribute(String name, Object value) throws IllegalArgumentException {
        Class attrType = getAttributeType(name);
        if (value != null && !ClassUtils.isAssignable(value.getClass(), attrType, true)) {
            throw new IllegalArgumentException("value " + value + " (" + value.getClass().getName() + ") does not fit attribute " + name + " of type " + attrType.getName());
        }
    }

    /**
     * Validates the whole wrapper.
     */
    public abstract ValidationReport validate() throws IllegalArgumentException;

    /**
     * Validation is done while the event broker of the wrapper has validation enabled.
     */
    public ValidationType getDefaultValidationMode() {
        return (objectEventBroker != null && objectEventBroker.isValidationEnabled()) ? ValidationType.throwException : ValidationType.noValidation;
    }

    /**
     * Validates the wrapper (once per validation round: the keys of the validated wrappers are
     * collected in the given set) and keeps the report in the private attribute
     * {@link #VALIDATION_REPORT}.
     *
     * @return the report, or <code>null</code> if the wrapper was validated in this round already
     */
    public ValidationReport validateAndSetReport(Set<String> validatedKeys) {
        if (!validatedKeys.add(String.valueOf(key()))) {
            return null;
        }
        ValidationReport report = validate();
        setPrivateAttribute(VALIDATION_REPORT, ValidationReport.class, report);
        setPrivateAttribute(CONSOLIDATED_VALIDATION_REPORT, ValidationReport.class, createConsolidatedValidationReport());
        return report;
    }

    /**
     * The report of this wrapper together with the last reports of the sub-wrappers it owns.
     */
    protected ValidationReport createConsolidatedValidationReport() {
        ValidationReport consolidated = new ValidationReport(getID());
        Object own = isDefinedInternal(VALIDATION_REPORT) ? getAttributeValueRaw(VALIDATION_REPORT) : null;
        if (own instanceof ValidationReport) {
            consolidated.addAll(((ValidationReport<?>) own).getRecords());
        }
        for (ObjectWrapper subWrapper : getOwnedSubWrappers()) {
            Object report = subWrapper.isDefinedInternal(CONSOLIDATED_VALIDATION_REPORT) ? subWrapper.getAttributeValueRaw(CONSOLIDATED_VALIDATION_REPORT) : null;
            if (report instanceof ValidationReport) {
                consolidated.addAll(((ValidationReport<?>) report).getRecords());
            }
        }
        return consolidated;
    }

    /**
     * Forgets the validation reports of this wrapper.
     */
    public void clearValidationReport() {
        if (isDefinedInternal(VALIDATION_REPORT)) {
            entry(VALIDATION_REPORT).value = null;
        }
        if (isDefinedInternal(CONSOLIDATED_VALIDATION_REPORT)) {
            entry(CONSOLIDATED_VALIDATION_REPORT).value = null;
        }
    }

    private void setPrivateAttribute(String name, Class type, Object value) {
        if (!isDefinedInternal(name)) {
            defineAttribute(name, type, value);
            sendAttributeChangedEvent(name, null, ValidationType.noValidation);
        } else {
            Object old = entry(name).value;
            entry(name).value = value;
            if (!Objects.equals(old, value)) {
                sendAttributeChangedEvent(name, null, ValidationType.noValidation);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // sub-wrappers

    /**
     * Creates a sub-wrapper for a new object and adds it to an internal attribute. The wrapper type
     * must have a public constructor taking the object type followed by the arguments.
     *
     * @param subWrapperType the type of the new wrapper
     * @param internalAttrName the internal attribute that holds the sub-wrappers
     * @param subType the type of the new object (the wrapped type of the wrapper type if
     * <code>null</code>)
     * @param args further constructor arguments (an array as last argument is spread)
     * @return the new sub-wrapper
     */
    public <W extends ObjectWrapper> W newAttributeWrapper(Class<W> subWrapperType, String internalAttrName, Class subType, Object... args) {
        Class type = (subType != null) ? subType : wrappedTypeOf(subWrapperType);
        List<Object> ctorArgs = new ArrayList<>();
        ctorArgs.add(type);
        spread(args, ctorArgs);
        W subWrapper = instantiate(subWrapperType, ctorArgs.toArray());
        if (subWrapper.getParentWrapper() == null) {
            subWrapper.setParentWrapper(this, internalAttrName);
        } else {
            ((ObjectWrapper<?, ?>) subWrapper).parentAttributeName = internalAttrName;
        }
        if (objectEventBroker != null && subWrapper.getObjectEventBroker() == null) {
            subWrapper.setObjectEventBroker(objectEventBroker);
        }
        addToAttribute(internalAttrName, subWrapperType, subWrapper);
        return subWrapper;
    }

    /**
     * Creates a sub-wrapper of the type configured for the attribute behind the internal attribute.
     */
    public <W extends ObjectWrapper> W newAttributeWrapper(String internalAttrName, Object... args) {
        return newAttributeWrapper(internalAttrName, (Class) null, args);
    }

    /**
     * Creates a sub-wrapper for a new object of the given type, of the configured wrapper type that
     * fits the object type best.
     */
    public <W extends ObjectWrapper> W newAttributeWrapper(String internalAttrName, Class subType, Object... args) {
        Map.Entry<String, AttributeProcessor> owner = findOwnerOfInternalAttribute(internalAttrName);
        Set<Class<? extends ObjectWrapper>> types = (owner == null) ? null : getSubWrapperTypes(owner.getKey());
        if (types == null || types.isEmpty()) {
            throw new IllegalArgumentException("no sub-wrapper type known for attribute " + internalAttrName + " of " + getClass().getSimpleName());
        }
        Class<W> wrapperType = findBestMatchingWrapperType(types, subType);
        if (wrapperType == null) {
            throw new IllegalArgumentException("no sub-wrapper type for " + subType + " in attribute " + internalAttrName);
        }
        return newAttributeWrapper(wrapperType, internalAttrName, subType, args);
    }

    /**
     * Adds a sub-wrapper to an internal attribute (to its collection, or as its value).
     */
    private void addToAttribute(String internalAttrName, Class<?> subWrapperType, ObjectWrapper subWrapper) {
        if (!isDefinedInternal(internalAttrName)) {
            defineAttribute(internalAttrName, List.class, new ArrayList<>());
        }
        Class attrType = getAttributeType(internalAttrName);
        Object current = getAttributeValueRaw(internalAttrName);
        if (Collection.class.isAssignableFrom(attrType) || current instanceof Collection) {
            Collection<Object> newValue = (Set.class.isAssignableFrom(attrType) || current instanceof Set) ? new LinkedHashSet<>() : new ArrayList<>();
            if (current != null) {
                newValue.addAll((Collection<?>) current);
            }
            newValue.add(subWrapper);
            setAttributeValue(internalAttrName, newValue, true, ValidationType.noValidation);
        } else {
            setAttributeValue(internalAttrName, subWrapper, true, ValidationType.noValidation);
        }
    }

    /**
     * Takes a sub-wrapper out of an internal attribute; it no longer belongs to this wrapper.
     */
    public void removeAttributeWrapper(String internalAttrName, Object subWrapper) {
        if (!isDefinedInternal(internalAttrName)) {
            return;
        }
        Object current = getAttributeValueRaw(internalAttrName);
        boolean removed = false;
        if (current instanceof Collection) {
            Collection<Object> newValue = (current instanceof Set) ? new LinkedHashSet<>((Collection<?>) current) : new ArrayList<>((Collection<?>) current);
            removed = newValue.remove(subWrapper);
            if (removed) {
                setAttributeValue(internalAttrName, newValue, state != State.init, ValidationType.noValidation);
            }
        } else if (current == subWrapper) {
            removed = true;
            setAttributeValue(internalAttrName, null, state != State.init, ValidationType.noValidation);
        }
        if (removed && subWrapper instanceof ObjectWrapper && ((ObjectWrapper) subWrapper).getParentWrapper() == this) {
            ((ObjectWrapper) subWrapper).setParentWrapper(null, null);
        }
    }

    private static void spread(Object[] args, List<Object> into) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (i == args.length - 1 && args[i] instanceof Object[]) {
                Collections.addAll(into, (Object[]) args[i]);
            } else {
                into.add(args[i]);
            }
        }
    }

    /**
     * Creates an instance with the public constructor that takes the arguments (the last
     * parameter of a varargs constructor takes the remaining arguments).
     */
    static <W> W instantiate(Class<W> type, Object[] args) {
        if (Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("cannot instantiate abstract class " + type.getName());
        }
        for (Constructor<?> ctor : type.getConstructors()) {
            Object[] callArgs = matchArguments(ctor.getParameterTypes(), ctor.isVarArgs(), args);
            if (callArgs != null) {
                try {
                    return (W) ctor.newInstance(callArgs);
                } catch (InvocationTargetException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new IllegalStateException("cannot create " + type.getName(), cause);
                } catch (InstantiationException | IllegalAccessException ex) {
                    throw new IllegalStateException("cannot create " + type.getName(), ex);
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " takes " + argTypes(args));
    }

    private static String argTypes(Object[] args) {
        List<String> names = new ArrayList<>();
        for (Object arg : args) {
            names.add(arg == null ? "null" : arg.getClass().getSimpleName());
        }
        return names.toString();
    }

    private static Object[] matchArguments(Class<?>[] params, boolean varArgs, Object[] args) {
        int fixed = varArgs ? params.length - 1 : params.length;
        if (args.length < fixed || (!varArgs && args.length != fixed)) {
            return null;
        }
        for (int i = 0; i < fixed; i++) {
            if (!fits(params[i], args[i])) {
                return null;
            }
        }
        if (!varArgs) {
            return args.clone();
        }
        Class<?> componentType = params[fixed].getComponentType();
        Object rest = java.lang.reflect.Array.newInstance(componentType, args.length - fixed);
        for (int i = fixed; i < args.length; i++) {
            if (!fits(componentType, args[i])) {
                return null;
            }
            java.lang.reflect.Array.set(rest, i - fixed, args[i]);
        }
        Object[] callArgs = new Object[params.length];
        System.arraycopy(args, 0, callArgs, 0, fixed);
        callArgs[fixed] = rest;
        return callArgs;
    }

    private static boolean fits(Class<?> param, Object arg) {
        if (arg == null) {
            return !param.isPrimitive();
        }
        return ClassUtils.isAssignable(arg.getClass(), param, true);
    }

    // ------------------------------------------------------------------------------------------
    // saving

    /**
     * Before an update is saved, the listeners may veto it; afterwards the identity of a new object
     * is fixed.
     *
     * @return <code>false</code> if the update was vetoed
     */
    protected boolean prepareForUpdate() {
        if (!prepareForChangeListeners.isEmpty()) {
            ObjectPrepareForChangeEvent event;
            try {
                event = new ObjectPrepareForChangeEvent(this, null);
            } catch (Throwable ex) {
                throw rethrow(ex);
            }
            for (ObjectPrepareForChangeListener listener : prepareForChangeListeners) {
                if (!listener.prepareForChange(event)) {
                    return false;
                }
            }
        }
        afterIdCreation = true;
        return true;
    }

    /**
     * Writes the changed attributes to the wrapped object (a new object of the object type is made
     * if there is none yet).
     */
    public void save() throws IllegalStateException, IllegalArgumentException, IOException {
        if (!isChanged()) {
            return;
        }
        if (!isEditable()) {
            throw new IllegalStateException("read-only wrapper " + getDisplayName() + " cannot be saved");
        }
        if (!prepareForUpdate()) {
            throw new VetoException(new ValidationReport(getID()));
        }
        Object oldKey = key();
        State previous = state;
        state = State.saving;
        try {
            T target = (getObject() != null) ? getObject() : newObjectInstance();
            writeAttributes(target, false);
            setObject(target);
            clearModified();
        } finally {
            state = (previous == State.creating) ? (isEditable() ? State.editing : State.viewing) : previous;
        }
        sendObjectChangedEvent(oldKey);
    }

    /**
     * A copy of the wrapped object with the current attribute values; the wrapper is not changed.
     */
    public T saveSnapshot() {
        T snapshot = newObjectInstance();
        writeAttributes(snapshot, true);
        return snapshot;
    }

    /**
     * Saves this (sub-)wrapper within the save operation of the given context.
     */
    public void saveToObject(WrapperBidiMap context) {
        try {
            save();
        } catch (IOException ex) {
            throw new IllegalStateException("cannot save " + key(), ex);
        }
    }

    private T newObjectInstance() {
        Class<T> type = getObjectClass();
        if (type == null) {
            throw new IllegalStateException("no object type known for " + this);
        }
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create a new " + type.getName(), ex);
        }
    }

    private void writeAttributes(T target, boolean all) {
        for (Map.Entry<String, AttributeDescriptor> bean : beanAttributes.entrySet()) {
            String name = bean.getKey();
            Method writer = bean.getValue().getWriteMethod();
            AttributeEntry entry = attributes.get(name);
            if (writer == null || entry == null || (!all && !entry.changed && target == getObject())) {
                continue;
            }
            try {
                writer.invoke(target, entry.value);
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new IllegalStateException("cannot write attribute " + name + " to " + target, ex);
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException("cannot write attribute " + name + " to " + target, ex.getCause());
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // event broker

    public ObjectEventBroker getObjectEventBroker() {
        return objectEventBroker;
    }

    /**
     * Joins the broker (it caches this wrapper and relays its events) and leaves the previous one;
     * <code>null</code> leaves the current broker. The owned sub-wrappers follow.
     */
    public void setObjectEventBroker(ObjectEventBroker oeb) {
        ObjectEventBroker previous = this.objectEventBroker;
        if (previous != oeb) {
            if (previous != null) {
                leaveBroker(previous);
            }
            this.objectEventBroker = oeb;
            if (oeb != null) {
                joinBroker(oeb);
            }
        }
        for (Map.Entry<String, ProcessorSetting> setting : getProcessorSettings(getClass()).entrySet()) {
            AttributeProcessor processor = getProcessor(getClass(), setting.getValue().type);
            if (processor instanceof FlattenAttributeProcessor || !hasSubWrapperAttribute(processor, setting.getKey())) {
                continue;
            }
            processor.setObjectEventBroker(this, setting.getKey(), oeb);
        }
    }

    private void joinBroker(ObjectEventBroker oeb) {
        oeb.addInstance(this);
        addCreatedListener(oeb);
        addObjectAttributeChangeListener(oeb);
        addObjectNameChangeListener(oeb);
        addDeletedListener(oeb);
        addPrepareForDeleteListener(oeb);
        addPrepareForAttributeChangeListener(oeb);
        addPrepareForChangeListener(oeb);
        addObjectNameChangeListener(oeb.getNameChangeListener());
        addChangedListener(oeb.getChangedListener());
    }

    private void leaveBroker(ObjectEventBroker oeb) {
        oeb.removeWrapper(this);
        removeObjectNameChangeListener(oeb.getNameChangeListener());
        removeChangedListener(oeb.getChangedListener());
    }

    // ------------------------------------------------------------------------------------------
    // listeners and events

    private static <L> void addTo(List<L> listeners, L listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addCreatedListener(ObjectCreatedListener listener) {
        addTo(createdListeners, listener);
    }

    public void removeCreatedListener(ObjectCreatedListener listener) {
        createdListeners.remove(listener);
    }

    public void addObjectAttributeChangeListener(ObjectAttributeChangeListener listener) {
        addTo(attributeChangeListeners, listener);
    }

    public void removeObjectAttributeChangeListener(ObjectAttributeChangeListener listener) {
        attributeChangeListeners.remove(listener);
    }

    public void addObjectNameChangeListener(ObjectNameChangeListener listener) {
        addTo(nameChangeListeners, listener);
    }

    public void removeObjectNameChangeListener(ObjectNameChangeListener listener) {
        nameChangeListeners.remove(listener);
    }

    public void addDeletedListener(ObjectDeletedListener listener) {
        addTo(deletedListeners, listener);
    }

    public void removeDeletedListener(ObjectDeletedListener listener) {
        deletedListeners.remove(listener);
    }

    public void addChangedListener(ObjectChangedListener listener) {
        addTo(changedListeners, listener);
    }

    public void removeChangedListener(ObjectChangedListener listener) {
        changedListeners.remove(listener);
    }

    public void addPrepareForDeleteListener(ObjectPrepareForDeleteListener listener) {
        addTo(prepareForDeleteListeners, listener);
    }

    public void removePrepareForDeleteListener(ObjectPrepareForDeleteListener listener) {
        prepareForDeleteListeners.remove(listener);
    }

    public void addPrepareForAttributeChangeListener(ObjectPrepareForAttributeChangeListener listener) {
        addTo(prepareForAttributeChangeListeners, listener);
    }

    public void removePrepareForAttributeChangeListener(ObjectPrepareForAttributeChangeListener listener) {
        prepareForAttributeChangeListeners.remove(listener);
    }

    public void addPrepareForChangeListener(ObjectPrepareForChangeListener listener) {
        addTo(prepareForChangeListeners, listener);
    }

    public void removePrepareForChangeListener(ObjectPrepareForChangeListener listener) {
        prepareForChangeListeners.remove(listener);
    }

    public void addGUIChangeListener(ObjectGUIChangeListener listener) {
        addTo(guiChangeListeners, listener);
    }

    public void removeGUIChangeListener(ObjectGUIChangeListener listener) {
        guiChangeListeners.remove(listener);
    }

    /**
     * Remembers the event being handled (for the event log).
     */
    public void setLastReceivedEvent(ObjectAttributeChangedEvent event) {
        this.lastReceivedEvent = event;
        if (event != null && eventLog.isDebugEnabled()) {
            eventLog.debug(key() + " received " + event);
        }
    }

    public ObjectAttributeChangedEvent getLastReceivedEvent() {
        return lastReceivedEvent;
    }

    private void sendObjectCreatedEvent() {
        if (createdListeners.isEmpty()) {
            return;
        }
        ObjectCreatedEvent event = new ObjectCreatedEvent(this, null);
        for (ObjectCreatedListener listener : createdListeners) {
            listener.objectCreated(event);
        }
    }

    /**
     * Tells the listeners that an attribute changed; with validation the wrapper is validated again.
     *
     * @param name the attribute name
     * @param triggeredBy the event that caused the change, or <code>null</code>
     * @param validationType whether the wrapper is validated afterwards
     */
    public void sendAttributeChangedEvent(String name, ObjectEvent triggeredBy, ValidationType validationType) {
        if (validationType != null && validationType != ValidationType.noValidation) {
            validateAndSetReport(new HashSet<>());
        }
        if (attributeChangeListeners.isEmpty()) {
            return;
        }
        ObjectAttributeChangedEvent event = new ObjectAttributeChangedEvent(this, triggeredBy, name);
        if (eventLog.isDebugEnabled()) {
            eventLog.debug("sending " + event);
        }
        for (ObjectAttributeChangeListener listener : attributeChangeListeners) {
            listener.valueChanged(event);
        }
    }

    /**
     * Tells the listeners that the object got a new name.
     */
    public void sendObjectNameChangeEvent(String attrName, String newName, String oldName, POID oldPOID, POID newPOID) {
        if (nameChangeListeners.isEmpty()) {
            return;
        }
        ObjectNameChangeEvent event = new ObjectNameChangeEvent(this, attrName, newName, oldName, oldPOID, newPOID);
        for (ObjectNameChangeListener listener : nameChangeListeners) {
            listener.valueChanged(event);
        }
    }

    /**
     * Tells the listeners that the object was saved (changed); the old key lets caches follow a new
     * key.
     */
    public void sendObjectChangedEvent(Object oldKey) {
        if (changedListeners.isEmpty()) {
            return;
        }
        ObjectChangedEvent event = new ObjectChangedEvent(this, null);
        event.setOldKey(oldKey);
        for (ObjectChangedListener listener : changedListeners) {
            listener.objectChanged(event);
        }
    }

    /**
     * Asks the listeners whether the change of an attribute is accepted.
     *
     * @return <code>false</code> if a listener refused the change
     */
    public boolean sendPrepareForAttributeChangeEvent(ObjectPrepareForAttributeChangeEvent event) {
        boolean accepted = true;
        for (ObjectPrepareForAttributeChangeListener listener : prepareForAttributeChangeListeners) {
            accepted &= listener.prepareForAttributeChange(event);
        }
        return accepted;
    }

    /**
     * Asks the listeners whether the object may be deleted.
     *
     * @return <code>false</code> if a listener vetoed (the reasons are in the event's report)
     */
    public boolean sendPrepareForObjectDeleteEvent(ObjectPrepareForDeleteEvent event) {
        boolean accepted = true;
        for (ObjectPrepareForDeleteListener listener : prepareForDeleteListeners) {
            accepted &= listener.prepareForDelete(event);
        }
        return accepted;
    }

    /**
     * Tells the listeners that the object was deleted.
     */
    public void sendObjectDeletedEvent(ObjectDeletedEvent event) {
        for (ObjectDeletedListener listener : deletedListeners) {
            listener.objectDeleted(event);
        }
    }

    private void sendGUIChangedEvent() {
        if (guiChangeListeners.isEmpty()) {
            return;
        }
        ObjectGUIDescriptionEvent event = new ObjectGUIDescriptionEvent(this);
        for (ObjectGUIChangeListener listener : guiChangeListeners) {
            listener.guiChanged(event);
        }
    }

    // ------------------------------------------------------------------------------------------
    // GUI description

    public ObjGUI getGUISpec() {
        if (guiSpec == null) {
            guiSpec = new ObjGUI();
        }
        return guiSpec;
    }

    /**
     * Adds an attribute of the wrapper to a group of the GUI description, typed like the attribute.
     */
    protected Attribute addAttribute(Group group, String name, String label, Attribute.Access access) {
        Class type = Boolean.TRUE.equals(isDefined(name)) ? getAttributeType(name) : null;
        return addAttribute(group, name, label, type, access, null, null, null);
    }

    protected Attribute addAttribute(Group group, String name, String label, Class type, Attribute.Access access, Attribute.GuiType guiType) {
        return addAttribute(group, name, label, type, access, guiType, null, null);
    }

    /**
     * Adds an attribute of the wrapper to a group of the GUI description.
     *
     * @param group the group
     * @param name the attribute name
     * @param label the label
     * @param type the value type (the attribute type if <code>null</code>)
     * @param access the access in the GUI
     * @param guiType the kind of GUI component (may be <code>null</code>)
     * @param format the display format (may be <code>null</code>)
     * @param converterName the name of the value converter (may be <code>null</code>)
     * @return the GUI attribute
     */
    protected Attribute addAttribute(Group group, String name, String label, Class type, Attribute.Access access,
            Attribute.GuiType guiType, String format, String converterName) {
        Class t = (type != null) ? type : (Boolean.TRUE.equals(isDefined(name)) ? getAttributeType(name) : null);
        Attribute attribute = new Attribute(name, label, t, access, format, converterName);
        if (guiType != null) {
            attribute.setGuitype(guiType);
        }
        group.addAttribute(attribute);
        return attribute;
    }

    /**
     * Adds a method of the wrapper (called through {@link #invoke(String, Class[], Object[])}) to a
     * group of the GUI description.
     *
     * @param parameterTypes the parameter types of the method (none if <code>null</code>)
     * @throws IllegalArgumentException if the wrapper has no such public method
     */
    protected org.bradetia.wrapper.guispec.Method addMethod(Group group, String name, String label, Class<?>[] parameterTypes) {
        try {
            getClass().getMethod(name, (parameterTypes == null) ? new Class<?>[0] : parameterTypes);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("wrapper " + getClass().getSimpleName() + " has no method " + name, ex);
        }
        org.bradetia.wrapper.guispec.Method method = ObjGUI.method(name, label);
        group.addMethod(method);
        return method;
    }

    /**
     * Adds a choice to an attribute of the GUI description.
     */
    protected Option addOption(Attribute attribute, String value) {
        return attribute.addOption(new Option(value));
    }

    /**
     * Brings the access of an attribute in the GUI description up to date: it is read-write while
     * the wrapper is editable and the attribute can be written.
     *
     * @param name the attribute name
     * @param onlyBeforeIdCreation whether the attribute can only be written before the identity of
     * a new object is fixed
     */
    protected void updateAttributeState(String name, boolean onlyBeforeIdCreation) {
        if (guiSpec == null) {
            return;
        }
        Attribute attribute = guiSpec.getAttribute(name);
        if (attribute == null) {
            return;
        }
        boolean writable = isEditable() && !isReadOnlyAttribute(name) && !(onlyBeforeIdCreation && isAfterIdCreation());
        Attribute.Access access = writable ? Attribute.Access.RW : Attribute.Access.RO;
        if (attribute.getAccess() != access) {
            attribute.setAccess(access);
            sendGUIChangedEvent();
        }
    }

    /**
     * Calls a method of the wrapper by name (the methods of the GUI description).
     */
    public Object invoke(String methodId, Class[] paramClasses, Object[] paramValues) throws IllegalArgumentException, IllegalStateException {
        Method method;
        try {
            method = getClass().getMethod(methodId, (paramClasses == null) ? new Class[0] : paramClasses);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("wrapper " + getClass().getSimpleName() + " has no method " + methodId, ex);
        }
        try {
            return method.invoke(this, (paramValues == null) ? new Object[0] : paramValues);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("cannot call " + methodId, ex);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException("method " + methodId + " failed", ex.getCause());
        }
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    /**
     * @return a new array with the argument in front of the arguments
     */
    public static Object[] prependArg(Object arg, Object... args) {
        Object[] rest = (args == null) ? new Object[0] : args;
        Object[] result = new Object[rest.length + 1];
        result[0] = arg;
        System.arraycopy(rest, 0, result, 1, rest.length);
        return result;
    }

    /**
     * Finds a name that is not among the given names: the wanted name itself, else the name
     * followed by the delimiter and the first free number from the offset on.
     *
     * @param prefix the wanted name
     * @param names the names in use; may be <code>null</code>
     * @param offset the first number tried
     * @param delimiter the text between the name and the number (none if <code>null</code>)
     */
    public static String findUnusedNameInNames(String prefix, Collection<String> names, int offset, String delimiter) {
        if (names == null || !names.contains(prefix)) {
            return prefix;
        }
        String d = (delimiter == null) ? "" : delimiter;
        int i = offset;
        while (names.contains(prefix + d + i)) {
            i++;
        }
        return prefix + d + i;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this))
                + ((objectClass == null) ? "" : "[" + objectClass.getSimpleName() + "]");
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
