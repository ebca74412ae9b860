package org.bradetia.component.toolbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.validation.ValidationReport;

/**
 * Base class of all toolboxes. A toolbox bundles the operations on one entity type; its methods
 * take the entity as first and a {@link ParameterContext} as last argument.
 * <p>
 * There is one instance per toolbox class ({@link #getInstance(Class)}). The class also keeps the
 * state the toolboxes share:
 * <ul>
 * <li>the thread-local environment map, which holds the {@link ValueCalculationMode} of the
 * current thread (child threads start with a copy of their parent's map);</li>
 * <li>a result cache keyed by object POID and a key string ({@link #getResult(Object, String)},
 * {@link #rememberResult(Object, String, Object)}, {@link #removeObjReferencesFromCache(POID)});</li>
 * <li>a scratch pad object set for temporary objects ({@link #getScratchPad()});</li>
 * <li>per toolbox a bulletin collecting the validation records of its calculations.</li>
 * </ul>
 * Calculated properties are run through {@link CalcTx} transactions, configured per entity type by
 * a {@link CalculationMethodsConfig}.
 */
public class ToolBox {

    private static final Logger log = Logger.getLogger(ToolBox.class);

    /** packages of the toolboxes of the entity types, searched in turn, see {@link #getInstanceFor(Class)} */
    private static final String[] ENTITY_TOOLBOX_PACKAGES = { "org.bradetia.wrapper.erm.toolbox", "org.bradetia.wrapper.erm" };

    /** suffix of the toolbox class names: the toolbox of entity type X is XToolBox */
    private static final String TOOLBOX_SUFFIX = "ToolBox";

    /** key of the calculation mode in the local environment map */
    private static final String CALCULATION_MODE_KEY = "calculationMode";

    /** name of the object set registry that holds the scratch pad */
    private static final String SCRATCH_PAD_NAME = "ToolBox scratch pad";

    /** key prefix of the results of calculation transactions in the result cache */
    private static final String CALC_TX_KEY_PREFIX = "$calcTx:";

    private static final Map<Class<? extends ToolBox>, ToolBox> instances = new ConcurrentHashMap<>();

    /** entity class (runtime class or API interface) to its toolbox class; null value = none found */
    private static final Map<Class<?>, Class<? extends ToolBox>> toolBoxClassByEntityClass = new ConcurrentHashMap<>();

    private static final InheritableThreadLocal<Map<String, Object>> localEnvironment = new InheritableThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            Map<String, Object> environment = new HashMap<>();
            environment.put(CALCULATION_MODE_KEY, ValueCalculationMode.useCalcValue);
            return environment;
        }

        @Override
        protected Map<String, Object> childValue(Map<String, Object> parentValue) {
            return new HashMap<>(parentValue);
        }
    };

    /** version-independent object key (POID.maskVKey()) to the objects' cached results */
    private static final Map<POID, Map<String, CachedResult>> resultCache = new ConcurrentHashMap<>();

    private static volatile ObjectSet scratchPad;

    private final ValidationReport bulletin = new ValidationReport();

    /**
     * Returns the one instance of the given toolbox class, creating it on first use.
     * <p>
     * Toolboxes refer to each other in static fields, so creating one toolbox may create others
     * (and even, through their static fields, ask for the one under construction); the instance
     * registered first wins. Whatever the constructor throws is passed on unchanged.
     *
     * @param toolBoxClass a ToolBox class with a no-argument constructor
     * @return the instance of that class
     */
    @SuppressWarnings("unchecked")
    public static <T extends ToolBox> T getInstance(Class<T> toolBoxClass) {
        Objects.requireNonNull(toolBoxClass, "toolBoxClass");
        ToolBox instance = instances.get(toolBoxClass);
        if (instance == null) {
            if (!ToolBox.class.isAssignableFrom(toolBoxClass)) {
                throw new IllegalArgumentException(toolBoxClass.getName() + " is not a ToolBox");
            }
            if (Modifier.isAbstract(toolBoxClass.getModifiers())) {
                throw new IllegalArgumentException("cannot instantiate abstract toolbox " + toolBoxClass.getName());
            }
            final ToolBox created = newInstance(toolBoxClass);
            instance = instances.putIfAbsent(toolBoxClass, created);
            if (instance == null) {
                instance = created;
                if (log.isDebugEnabled()) {
                    log.debug("created toolbox " + toolBoxClass.getName());
                }
            }
        }
        return (T) instance;
    }

    private static ToolBox newInstance(Class<? extends ToolBox> toolBoxClass) {
        final Constructor<? extends ToolBox> constructor;
        try {
            constructor = toolBoxClass.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("toolbox " + toolBoxClass.getName() + " has no no-argument constructor", e);
        }
        try {
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // what the constructor threw, unchanged
            throw ToolBox.<RuntimeException>rethrow(e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create toolbox " + toolBoxClass.getName(), e);
        }
    }

    /**
     * Returns the toolbox for objects of the given class: the toolbox named after the entity type
     * (entity type X has toolbox XToolBox in package org.bradetia.wrapper.erm.toolbox, else in
     * org.bradetia.wrapper.erm, as ExpressionToolBox; a DAO interface XDAO has that of X). For an
     * implementation class the toolbox of the most specific entity interface it implements is
     * taken, searching its interfaces breadth first, then those of its superclasses.
     *
     * @param objectClass an entity interface or the runtime class of an entity
     * @return the toolbox instance
     * @throws IllegalArgumentException if there is no toolbox for the class or any of its supertypes
     */
    public static ToolBox getInstanceFor(Class<?> objectClass) {
        Objects.requireNonNull(objectClass, "objectClass");
        Class<? extends ToolBox> toolBoxClass = toolBoxClassByEntityClass.get(objectClass);
        if (toolBoxClass == null) {
            toolBoxClass = findToolBoxClass(objectClass);
            if (toolBoxClass == null) {
                throw new IllegalArgumentException("no toolbox for " + objectClass.getName());
            }
            toolBoxClassByEntityClass.put(objectClass, toolBoxClass);
        }
        return getInstance(toolBoxClass);
    }

    /**
     * @return the toolbox class for the entity class or its nearest supertype, null if there is none
     */
    static Class<? extends ToolBox> findToolBoxClass(Class<?> objectClass) {
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        for (Class<?> c = objectClass; c != null && c != Object.class; c = c.getSuperclass()) {
            queue.add(c);
        }
        while (!queue.isEmpty()) {
            Class<?> type = queue.poll();
            if (!seen.add(type)) {
                continue;
            }
            Class<? extends ToolBox> found = loadToolBoxClass(type);
            if (found != null) {
                return found;
            }
            Collections.addAll(queue, type.getInterfaces());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends ToolBox> loadToolBoxClass(Class<?> type) {
        for (String toolBoxPackage : ENTITY_TOOLBOX_PACKAGES) {
            String name = toolBoxPackage + "." + type.getSimpleName().replaceFirst("DAO$", "") + TOOLBOX_SUFFIX;
            try {
                Class<?> candidate = Class.forName(name, false, ToolBox.class.getClassLoader());
                if (ToolBox.class.isAssignableFrom(candidate) && !Modifier.isAbstract(candidate.getModifiers())) {
                    return (Class<? extends ToolBox>) candidate;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // no toolbox of that name
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // local environment and calculation mode
    // ---------------------------------------------------------------------------------------

    /**
     * @param key the name of an environment value
     * @return the value of the current thread's environment under the key, null if there is none
     */
    public static Object getValueFromLocalEnvironmentMap(String key) {
        return localEnvironment.get().get(key);
    }

    /**
     * @return the calculation mode of the current thread ({@link ValueCalculationMode#useCalcValue}
     * unless set otherwise); null after {@code setCalculationMode(null)}
     */
    public static ValueCalculationMode getCalculationMode() {
        return (ValueCalculationMode) getValueFromLocalEnvironmentMap(CALCULATION_MODE_KEY);
    }

    /**
     * Sets the calculation mode of the current thread (and of the threads it starts afterwards).
     *
     * @param calculationMode the mode; null disables calculation like doNotCalculate
     */
    public static void setCalculationMode(ValueCalculationMode calculationMode) {
        localEnvironment.get().put(CALCULATION_MODE_KEY, calculationMode);
    }

    /**
     * @return true if the current calculation mode allows values to be calculated, i.e. it is
     * neither null, nor doNotCalculate, nor useStoredEstimatedValue
     */
    public static boolean isCalculationEnabled() {
        ValueCalculationMode mode = getCalculationMode();
        return mode != null && mode != ValueCalculationMode.doNotCalculate
                && mode != ValueCalculationMode.useStoredEstimatedValue;
    }

    // ---------------------------------------------------------------------------------------
    // result cache
    // ---------------------------------------------------------------------------------------

    /**
     * @param objectOrPOID an ObjectInstance or a POID
     * @param key the name of the result
     * @return the result remembered for the object under the key, or null; a result remembered
     *         before the version of the given object (or POID) was made does not count
     */
    protected static Object getResult(Object objectOrPOID, String key) {
        CachedResult cached = getCachedResult(cacheKey(objectOrPOID), key);
        if (cached == null) {
            return null;
        }
        POID poid = objectOrPOID instanceof POID ? (POID) objectOrPOID : ((ObjectInstance) objectOrPOID).getPOID();
        TimeStamp versionTime = poid.getVTS();
        return versionTime != null && versionTime.after(cached.timeStamp) ? null : cached.value;
    }

    /**
     * Remembers a result for the object under the key, replacing an earlier one. A null result
     * forgets the key.
     *
     * @param objectOrPOID an ObjectInstance or a POID
     * @param key the name of the result
     * @param result the result
     */
    protected static void rememberResult(Object objectOrPOID, String key, Object result) {
        putCachedResult(cacheKey(objectOrPOID), key, result == null ? null : new CachedResult(result, new TimeStamp()));
    }

    private static void putCachedResult(POID objectKey, String key, CachedResult cached) {
        if (cached == null) {
            Map<String, CachedResult> results = resultCache.get(objectKey);
            if (results != null) {
                results.remove(key);
            }
        } else {
            resultCache.computeIfAbsent(objectKey, k -> new ConcurrentHashMap<>()).put(key, cached);
        }
    }

    private static CachedResult getCachedResult(POID objectKey, String key) {
        Map<String, CachedResult> results = resultCache.get(objectKey);
        return results == null ? null : results.get(key);
    }

    /**
     * Forgets every cached result of the object with the given POID (any version), and every
     * cached result that is, or contains, that object or its POID.
     *
     * @param poid the POID of the object
     */
    public static void removeObjReferencesFromCache(POID poid) {
        if (poid == null) {
            return;
        }
        final POID objectKey = poid.maskVKey();
        resultCache.remove(objectKey);
        for (Map<String, CachedResult> results : resultCache.values()) {
            results.values().removeIf(cached -> refersTo(cached.value, objectKey));
        }
    }

    private static boolean refersTo(Object value, POID objectKey) {
        if (value instanceof POID) {
            return objectKey.equals(((POID) value).maskVKey());
        }
        if (value instanceof ObjectInstance) {
            POID valuePOID = ((ObjectInstance) value).getPOID();
            return valuePOID != null && objectKey.equals(valuePOID.maskVKey());
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (refersTo(element, objectKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static POID cacheKey(Object objectOrPOID) {
        final POID poid;
        if (objectOrPOID instanceof POID) {
            poid = (POID) objectOrPOID;
        } else if (objectOrPOID instanceof ObjectInstance) {
            poid = ((ObjectInstance) objectOrPOID).getPOID();
        } else {
            throw new IllegalArgumentException("neither an object nor a POID: " + objectOrPOID);
        }
        return Objects.requireNonNull(poid, "POID").maskVKey();
    }

    /** a cached value with the time it was obtained */
    private static final class CachedResult {
        private final Object value;
        private final TimeStamp timeStamp;

        private CachedResult(Object value, TimeStamp timeStamp) {
            this.value = value;
            this.timeStamp = timeStamp;
        }
    }

    // ---------------------------------------------------------------------------------------
    // scratch pad, bulletin, formatting
    // ---------------------------------------------------------------------------------------

    /**
     * @return the object set that holds temporary objects made by the toolboxes (points, vectors
     * derived from stored values...); shared by all toolboxes
     */
    protected static ObjectSet getScratchPad() {
        ObjectSet pad = scratchPad;
        if (pad == null) {
            synchronized (ToolBox.class) {
                pad = scratchPad;
                if (pad == null) {
                    ObjectSetRegistry current = ObjectSetRegistry.getCurrentRegistry();
                    pad = ObjectSetRegistry.getInstance(SCRATCH_PAD_NAME).getDefaultObjectSet();
                    // fetching a registry makes it the current one: the scratch pad's must not stay it
                    ObjectSetRegistry.getInstance(current.getName());
                    scratchPad = pad;
                }
            }
        }
        return pad;
    }

    /**
     * @return the report collecting the validation records of this toolbox's calculations
     */
    public ValidationReport getBulletin() {
        return bulletin;
    }

    /**
     * @param context the parameter context of the calculation (not needed to find the bulletin)
     * @return the report collecting the validation records of this toolbox's calculations
     */
    public ValidationReport getBulletin(ParameterContext context) {
        return getBulletin();
    }

    /**
     * @param object the object to describe
     * @return a one-line description of the object: for an entity its type and POID name
     */
    public String format(Object object) {
        if (object instanceof ObjectInstance) {
            ObjectInstance instance = (ObjectInstance) object;
            Class<?> apiClass = instance.getAPIClass();
            POID poid = instance.getPOID();
            return (apiClass == null ? object.getClass().getSimpleName() : apiClass.getSimpleName())
                    + " " + (poid == null ? "" : poid.getName());
        }
        return String.valueOf(object);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    // ---------------------------------------------------------------------------------------
    // nested types
    // ---------------------------------------------------------------------------------------

    /**
     * How getters of calculable values obtain them.
     */
    public enum ValueCalculationMode {
        /** always calculate the value */
        useCalcValue,
        /** use the stored (estimated) value, never calculate */
        useStoredEstimatedValue,
        /** use the stored (estimated) value where there is one, else calculate */
        estOverrideCalc,
        /** neither calculate nor use stored values */
        doNotCalculate
    }

    /**
     * Describes where a calculated value is stored: in a container object C (e.g. a
     * CalculatedProperties object) that belongs to an object of type T, under the key K.
     *
     * @param <C> the container type
     * @param <T> the type of the objects whose values are stored
     * @param <K> the key enumeration
     * @param <V> the value type
     */
    @SuppressWarnings("rawtypes")
    public static class ContainerAccessor<C, T, K extends Enum, V> {
        private final Class<C> containerClass;
        private final BiFunction<C, ? super T, C> containerFactory;
        private final Function<? super T, C> containerFinder;
        private final Class<T> forClass;
        private final K key;
        private final Function<C, V> getter;
        private final BiConsumer<C, V> setter;

        /**
         * @param containerClass the container type
         * @param containerFactory given the current container (null if there is none) and the object,
         *        returns a new container (version) to store a new value in
         * @param containerFinder finds the current container of an object, null if there is none
         * @param forClass the type of the objects
         * @param key the key of the value
         * @param getter reads the value from a container
         * @param setter writes the value into a container
         */
        public ContainerAccessor(Class<C> containerClass, BiFunction<C, ? super T, C> containerFactory,
                Function<? super T, C> containerFinder, Class<T> forClass, K key,
                Function<C, V> getter, BiConsumer<C, V> setter) {
            this.containerClass = Objects.requireNonNull(containerClass, "containerClass");
            this.containerFactory = Objects.requireNonNull(containerFactory, "containerFactory");
            this.containerFinder = Objects.requireNonNull(containerFinder, "containerFinder");
            this.forClass = Objects.requireNonNull(forClass, "forClass");
            this.key = Objects.requireNonNull(key, "key");
            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
        }

        @SuppressWarnings("unchecked")
        C findContainer(Object object) {
            return containerClass.cast(((Function<Object, C>) containerFinder).apply(object));
        }

        @SuppressWarnings("unchecked")
        C newContainer(C current, Object object) {
            return containerClass.cast(((BiFunction<C, Object, C>) containerFactory).apply(current, object));
        }

        V getValue(C container) {
            return getter.apply(container);
        }

        void setValue(C container, V value) {
            setter.accept(container, value);
        }

        Class<T> getForClass() {
            return forClass;
        }

        K getKey() {
            return key;
        }
    }

    /**
     * Registers, per key of an enumeration K, how a calculated property is kept: for which type
     * of objects it is defined, whether it is stored in a container ({@link ContainerAccessor})
     * and how to find out whether a kept value is out of date (the update scanner: given the
     * object and the time the value was obtained, it returns the objects modified since; a
     * non-empty set makes the value stale).
     *
     * @param <K> the key enumeration
     */
    public static class CalculationMethodsConfig<K extends Enum<K>> {

        private final Map<K, Registration> registrations;

        /**
         * @param keyType the key enumeration
         */
        public CalculationMethodsConfig(Class<K> keyType) {
            this.registrations = new EnumMap<>(Objects.requireNonNull(keyType, "keyType"));
        }

        /**
         * Registers a property whose values are kept in memory only.
         *
         * @param key the key
         * @param forClass the type of the objects the property is defined for
         * @param updateScanner the update scanner, null if only changes of the object itself count
         */
        public void add(K key, Class<?> forClass,
                BiFunction<? extends ObjectInstance, TimeStamp, ? extends Set<? extends InformationObject>> updateScanner) {
            Objects.requireNonNull(key, "key");
            registrations.put(key, new Registration(Objects.requireNonNull(forClass, "forClass"), null, false, updateScanner));
        }

        /**
         * Registers a property whose values are kept in a container.
         *
         * @param accessor the container accessor (carries key and object type)
         * @param storeResult true if newly calculated values are stored in a new container version
         *        and made persistent; false if the container is only read
         * @param updateScanner the update scanner, null if only changes of the object itself count
         */
        public void add(ContainerAccessor<?, ?, K, ?> accessor, boolean storeResult,
                BiFunction<? extends ObjectInstance, TimeStamp, ? extends Set<? extends InformationObject>> updateScanner) {
            Objects.requireNonNull(accessor, "accessor");
            registrations.put(accessor.getKey(), new Registration(accessor.getForClass(), accessor, storeResult, updateScanner));
        }

        Registration getRegistration(K key) {
            return registrations.get(key);
        }

        /** the registration of one key */
        static final class Registration {
            private final Class<?> forClass;
            @SuppressWarnings("rawtypes")
            private final ContainerAccessor accessor;
            private final boolean storeResult;
            private final BiFunction<? extends ObjectInstance, TimeStamp, ? extends Set<? extends InformationObject>> updateScanner;

            @SuppressWarnings("rawtypes")
            private Registration(Class<?> forClass, ContainerAccessor accessor, boolean storeResult,
                    BiFunction<? extends ObjectInstance, TimeStamp, ? extends Set<? extends InformationObject>> updateScanner) {
                this.forClass = forClass;
                this.accessor = accessor;
                this.storeResult = storeResult;
                this.updateScanner = updateScanner;
            }

            /**
             * @return true if the value obtained at resultTime is out of date: the object has a newer
             * version, or the update scanner reports modified objects
             */
            @SuppressWarnings("unchecked")
            boolean isStale(ObjectInstance object, TimeStamp resultTime) {
                if (resultTime == null) {
                    return true;
                }
                POID poid = object.getPOID();
                TimeStamp objectTime = poid == null ? null : poid.getVTS();
                if (objectTime == null || objectTime.after(resultTime)) {
                    return true;
                }
                if (updateScanner != null) {
                    Set<? extends InformationObject> modified
                            = ((BiFunction<ObjectInstance, TimeStamp, Set<? extends InformationObject>>) updateScanner)
                            .apply(object, resultTime);
                    return modified != null && !modified.isEmpty();
                }
                return false;
            }
        }
    }

    /**
     * One calculation of a calculated property of an object, as registered in a
     * {@link CalculationMethodsConfig}:
     * <ol>
     * <li>a value remembered earlier in this process is used if it is not stale;</li>
     * <li>else, for a property kept in a container, the container's value is used if it is set and
     * not stale (its time is the version time of the container);</li>
     * <li>else the value is calculated; the calculation gets the container to put its objects in:
     * for a property stored in containers a new container (version), which receives the value and
     * is made persistent, else the current container if there is one, else null.</li>
     * </ol>
     * A runtime exception is kept as the error ({@link #hasFailed()}, {@link #getError()}), anything
     * else thrown is passed on; a new container of a failed calculation, or of one without result,
     * is evicted again.
     *
     * @param <R> the result type
     * @param <C> the container type passed to the calculation
     */
    public static class CalcTx<R, C> {
        private final CalculationMethodsConfig<?> config;
        private final Enum<?> key;
        private final ObjectInstance object;
        private final Function<C, R> calculation;
        private boolean executed;
        private R result;
        private Throwable error;

        private CalcTx(CalculationMethodsConfig<?> config, ObjectInstance object, Enum<?> key, Function<C, R> calculation) {
            this.config = config;
            this.object = object;
            this.key = key;
            this.calculation = calculation;
        }

        /**
         * @param config the configuration that registers the key
         * @param object the object whose property is calculated
         * @param key the key of the property
         * @param calculation calculates the value, given the container (possibly null)
         * @return the transaction, to be executed
         */
        public static <R, C, K extends Enum<K>> CalcTx<R, C> newCalcTx(CalculationMethodsConfig<K> config,
                ObjectInstance object, K key, Function<C, R> calculation) {
            return new CalcTx<>(Objects.requireNonNull(config, "config"), object,
                    Objects.requireNonNull(key, "key"), Objects.requireNonNull(calculation, "calculation"));
        }

        /**
         * Runs the transaction (once; later calls do nothing).
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void execute() {
            if (executed) {
                return;
            }
            executed = true;
            C newContainer = null;
            try {
                Objects.requireNonNull(object, "object");
                CalculationMethodsConfig.Registration method = ((CalculationMethodsConfig) config).getRegistration(key);
                if (method == null) {
                    throw new IllegalArgumentException("calculated property " + key + " is not registered");
                }
                if (!method.forClass.isInstance(object)) {
                    throw new IllegalArgumentException("calculated property " + key + " is defined for "
                            + method.forClass.getSimpleName() + ", not for " + object.getPOID());
                }
                final POID objectKey = cacheKey(object);
                final String cacheKey = CALC_TX_KEY_PREFIX + key.getDeclaringClass().getName() + "." + key.name();

                CachedResult cached = getCachedResult(objectKey, cacheKey);
                if (cached != null && !method.isStale(object, cached.timeStamp)) {
                    result = (R) cached.value;
                    return;
                }

                ContainerAccessor accessor = method.accessor;
                C container = null;
                if (accessor != null) {
                    container = (C) accessor.findContainer(object);
                    if (container != null) {
                        Object stored = accessor.getValue(container);
                        TimeStamp storedTime = container instanceof ObjectInstance && ((ObjectInstance) container).getPOID() != null
                                ? ((ObjectInstance) container).getPOID().getVTS() : null;
                        if (stored != null && !method.isStale(object, storedTime)) {
                            result = (R) stored;
                            putCachedResult(objectKey, cacheKey, new CachedResult(stored, storedTime));
                            return;
                        }
                    }
                    if (method.storeResult) {
                        newContainer = (C) accessor.newContainer(container, object);
                        container = newContainer;
                    }
                }

                final TimeStamp calculationTime = new TimeStamp();
                result = calculation.apply(container);

                if (newContainer != null) {
                    if (result == null) {
                        // nothing to store: the new container version is dropped again
                        evict(newContainer);
                    } else {
                        accessor.setValue(newContainer, result);
                        ObjectManager.lookupManagerByObject(object).makePersistent((BoundObjectInstance) newContainer);
                    }
                    newContainer = null;
                }
                putCachedResult(objectKey, cacheKey, result == null ? null : new CachedResult(result, calculationTime));
            } catch (Throwable e) {
                result = null;
                if (newContainer != null) {
                    evict(newContainer);
                }
                if (!(e instanceof RuntimeException)) {
                    throw ToolBox.<RuntimeException>rethrow(e);
                }
                error = e;
                log.debug("calculation of " + key + " failed", e);
            }
        }

        private void evict(C container) {
            try {
                ObjectManager.lookupManagerByObject(object).evict((BoundObjectInstance) container);
            } catch (RuntimeException evictionError) {
                log.warn("could not evict the new container of the calculation of " + key, evictionError);
            }
        }

        /**
         * @return true if the transaction was executed and failed
         */
        public boolean hasFailed() {
            return error != null;
        }

        /**
         * @return what made the transaction fail, null if it did not fail
         */
        public Throwable getError() {
            return error;
        }

        /**
         * @return the value (null if the transaction failed or was not executed)
         */
        public R getResult() {
            return result;
        }
    }
}
