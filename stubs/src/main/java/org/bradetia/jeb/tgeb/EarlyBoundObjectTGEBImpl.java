package org.bradetia.jeb.tgeb;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectCommittedException;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/**
 * The one implementation of the model objects: it holds the POID, the ObjectSet and the
 * attributes by name. For each model interface a concrete subclass is generated at run time
 * (ByteBuddy) whose abstract accessor methods work on the attributes:
 * {@code getX()} / {@code isX()} read attribute "x", {@code setX(v)} writes it; a getter of a
 * collection type hands out the live collection stored in the attribute; a getter of a model
 * type turns a stored POID into a proxy; primitives default to 0/false. Default methods of the
 * interfaces keep their own code. An abstract base class named
 * {@code <model package>.tgeb.<Interface>TGEBImpl} is used instead of this class for the
 * interface and its subinterfaces (e.g. ActivityTGEBImpl for Activity).
 * <p>
 * A proxy stands for an object that is held elsewhere: its POID is a {@link ProxyPOID} and every
 * attribute access is passed on to the object it resolves to (from the registry, or through the
 * ObjectSet's loader).
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public abstract class EarlyBoundObjectTGEBImpl implements EarlyBoundObject, AttributeAccessor, Comparable<Object> {

    /** Name of this implementation of the object store. */
    public static final String IMPLEMENTATION_NAME = "TGEB";

    /** Attribute that holds the effectivity of an object. */
    private static final String EFFECTIVITY = "effectivity";

    /** POID of a proxy: equal to the POID of the object the proxy stands for. */
    public static class ProxyPOID<T> extends POID<T> {

        private static final long serialVersionUID = 1L;

        public ProxyPOID(POID<T> poid) {
            super(poid);
        }
    }

    private static final Map<Class<?>, Class<? extends EarlyBoundObjectTGEBImpl>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    private static final InvocationHandler ACCESSOR_HANDLER =
            (self, method, args) -> ((EarlyBoundObjectTGEBImpl) self).invokeAccessor(method, args == null ? new Object[0] : args);

    private POID poid;
    private Class<?> apiClass;
    private ObjectSet objectSet;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private boolean committed;
    private boolean removed;
    private EarlyBoundObject target;

    protected EarlyBoundObjectTGEBImpl() {
    }

    // ------------------------------------------------------------------ creation

    /**
     * Creates a new object of the model type in the ObjectSet.
     *
     * @throws IllegalStateException if the set holds an object with this POID already
     */
    public static <T> T create(Class<T> apiClass, ObjectSet os, POID poid) {
        if (os == null) {
            throw new IllegalArgumentException("no ObjectSet to create " + poid + " in");
        }
        EarlyBoundObjectTGEBImpl object = instantiate(apiClass);
        object.init(apiClass, os, new POID(poid.getRCID(), apiClass, poid.getName(), poid.getVersion()));
        os.add(object);
        return apiClass.cast(object);
    }

    /**
     * @return a proxy in the ObjectSet for the given object (the set's existing proxy for it, if any)
     */
    public static EarlyBoundObject newProxy(ObjectSet os, EarlyBoundObjectTGEBImpl ebo) {
        return newProxy(os, ebo.getPOID(), ebo.getAPIClass());
    }

    /**
     * @return a proxy in the ObjectSet for the POID (the set's existing proxy for it, if any)
     */
    public static EarlyBoundObject newProxy(ObjectSet os, POID poid) {
        return newProxy(os, poid, BoundObjectInstance.class);
    }

    /**
     * @return a proxy in the ObjectSet for the POID (the set's existing proxy for it, if any)
     * @param expectedType model type the proxy must have; used when the POID's type is unknown or
     *                     not more specific
     */
    public static EarlyBoundObject newProxy(ObjectSet os, POID poid, Class<?> expectedType) {
        POID plain = plainPOID(poid);
        EarlyBoundObject existing = os.getProxy(plain);
        if (existing != null && expectedType.isInstance(existing)) {
            return existing;
        }
        Class<?> type = plain.getType();
        if (type == null || !type.isInterface() || !expectedType.isAssignableFrom(type)) {
            type = expectedType;
        }
        EarlyBoundObjectTGEBImpl proxy = instantiate(type);
        proxy.init(type, os, new ProxyPOID<>(plain));
        if (existing == null) {
            os.add(proxy);
        }
        return proxy;
    }

    private static POID plainPOID(POID poid) {
        return (poid instanceof ProxyPOID) ? new POID(poid.getRCID(), poid.getTypeName(), poid.getName(), poid.getVersion()) : poid;
    }

    private void init(Class<?> apiClass, ObjectSet os, POID poid) {
        this.apiClass = apiClass;
        this.objectSet = os;
        this.poid = poid;
    }

    private static EarlyBoundObjectTGEBImpl instantiate(Class<?> apiClass) {
        try {
            return implementationClass(apiClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot instantiate implementation of " + apiClass.getName(), ex);
        }
    }

    /**
     * @return the generated implementation class of the model interface
     */
    private static Class<? extends EarlyBoundObjectTGEBImpl> implementationClass(Class<?> apiClass) {
        if (!apiClass.isInterface() || !BoundObjectInstance.class.isAssignableFrom(apiClass)) {
            throw new IllegalArgumentException(apiClass.getName() + " is not a model interface");
        }
        return IMPLEMENTATIONS.computeIfAbsent(apiClass, EarlyBoundObjectTGEBImpl::generate);
    }

    private static Class<? extends EarlyBoundObjectTGEBImpl> generate(Class<?> apiClass) {
        Class<? extends EarlyBoundObjectTGEBImpl> base = baseClass(apiClass);
        return new ByteBuddy()
                .subclass(base)
                .implement(apiClass)
                .name(apiClass.getName() + "$" + IMPLEMENTATION_NAME + "Impl")
                .method(ElementMatchers.isAbstract())
                .intercept(InvocationHandlerAdapter.of(ACCESSOR_HANDLER))
                .make()
                .load(apiClass.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
    }

    /**
     * @return the abstract base class {@code <package>.tgeb.<Name>TGEBImpl} of the interface or of
     * its nearest superinterface that has one, else this class
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends EarlyBoundObjectTGEBImpl> baseClass(Class<?> apiClass) {
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> seen = new HashSet<>();
        queue.add(apiClass);
        while (!queue.isEmpty()) {
            Class<?> c = queue.poll();
            if (!seen.add(c)) {
                continue;
            }
            String baseName = c.getPackage().getName() + ".tgeb." + c.getSimpleName() + IMPLEMENTATION_NAME + "Impl";
            try {
                Class<?> base = Class.forName(baseName, true, apiClass.getClassLoader());
                if (EarlyBoundObjectTGEBImpl.class.isAssignableFrom(base) && c.isAssignableFrom(base)) {
                    return (Class<? extends EarlyBoundObjectTGEBImpl>) base;
                }
            } catch (ClassNotFoundException ex) {
                // no specific base class for this interface
            }
            Collections.addAll(queue, c.getInterfaces());
        }
        return EarlyBoundObjectTGEBImpl.class;
    }

    // ------------------------------------------------------------------ identity

    @Override
    public POID getPOID() {
        return poid;
    }

    @Override
    public Object getID() {
        return poid;
    }

    @Override
    public Class getAPIClass() {
        return apiClass;
    }

    @Override
    public ObjectSet getObjectSet() {
        return objectSet;
    }

    @Override
    public boolean isProxy() {
        return poid instanceof ProxyPOID;
    }

    /**
     * A proxy reports the state of the object it stands for; a proxy that cannot be resolved
     * stands for stored, unchangeable data.
     */
    @Override
    public boolean isCommitted() {
        if (isProxy()) {
            try {
                return resolve().isCommitted();
            } catch (ObjectNotFoundException ex) {
                return true;
            }
        }
        return committed;
    }

    @Override
    public void commit() {
        if (isProxy()) {
            resolve().commit();
        } else {
            committed = true;
        }
    }

    /**
     * @return false if the object was removed or it is a proxy that cannot be resolved
     */
    @Override
    public boolean isValid() {
        if (removed || poid == null) {
            return false;
        }
        if (isProxy()) {
            try {
                resolve();
            } catch (ObjectNotFoundException ex) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Effectivity getEffectivity() {
        Object value = isProxy() ? resolveImpl().attributes.get(EFFECTIVITY) : attributes.get(EFFECTIVITY);
        return value instanceof Effectivity ? (Effectivity) value : Effectivity.GLOBAL;
    }

    @Override
    public void remove() {
        if (!removed) {
            objectSet.discard(this);
            removed = true;
        }
    }

    /**
     * @return the object this proxy stands for (this object if it is no proxy)
     * @throws ObjectNotFoundException if the object cannot be found or loaded
     */
    private EarlyBoundObject resolve() {
        if (!isProxy()) {
            return this;
        }
        EarlyBoundObject t = target;
        if (t != null && !(t instanceof EarlyBoundObjectTGEBImpl && ((EarlyBoundObjectTGEBImpl) t).removed)) {
            return t;
        }
        POID plain = plainPOID(poid);
        BoundObjectInstance loaded = objectSet.getObjectLoader().loadObject(plain, null);
        if (!(loaded instanceof EarlyBoundObject) || ((EarlyBoundObject) loaded).isProxy()) {
            throw new ObjectNotFoundException("proxy " + poid + " resolves to no object: " + loaded);
        }
        t = (EarlyBoundObject) loaded;
        if (!plain.isWildcard()) {
            target = t;
        }
        return t;
    }

    private EarlyBoundObjectTGEBImpl resolveImpl() {
        EarlyBoundObject t = resolve();
        if (!(t instanceof EarlyBoundObjectTGEBImpl)) {
            throw new IllegalStateException("proxy " + poid + " resolves to an object of another implementation: " + t);
        }
        return (EarlyBoundObjectTGEBImpl) t;
    }

    // ------------------------------------------------------------------ attributes

    /**
     * @return the names of the attributes that hold a value
     */
    public Set<String> getAttributeNames() {
        return isProxy() ? resolveImpl().getAttributeNames() : Collections.unmodifiableSet(new LinkedHashSet<>(attributes.keySet()));
    }

    /**
     * @return the stored values by attribute name, as they are (POIDs are not turned into
     * proxies); for the object store
     */
    public Map<String, Object> getRawAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Stores a value as it is; for the object store (e.g. when loading).
     *
     * @throws ObjectCommittedException if this object is committed
     */
    public void setGenericAttribute(String name, Object value) {
        checkChangeable(name);
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * @return the value of the attribute: through the getter of the model interface if there is
     * one (so computed attributes work too), else the stored value
     * @throws IllegalArgumentException if there is neither a getter nor a stored value
     */
    @Override
    public Object getAttributeValue(String name) {
        Method getter = findGetter(apiClass, name);
        if (getter != null) {
            try {
                return getter.invoke(this);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                throw sneakyThrow(ex.getCause());
            }
        }
        EarlyBoundObjectTGEBImpl impl = isProxy() ? resolveImpl() : this;
        if (impl.attributes.containsKey(name)) {
            return impl.attributes.get(name);
        }
        throw new IllegalArgumentException(apiClass.getSimpleName() + " has no attribute " + name);
    }

    /**
     * @return the value of the attribute converted to the given type (a stored POID becomes a
     * proxy when a model type is asked for), or null
     */
    public <V> V getGenericAttribute(Class<V> type, String name) {
        if (isProxy()) {
            return resolveImpl().getGenericAttribute(type, name);
        }
        return type.cast(readAttribute(name, type, type));
    }

    private static Method findGetter(Class<?> type, String attribute) {
        String cap = attribute.isEmpty() ? attribute : Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method m = type.getMethod(prefix + cap);
                if (m.getReturnType() != void.class && (prefix.equals("get") || m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    return m;
                }
            } catch (NoSuchMethodException ex) {
                // try the next prefix
            }
        }
        return null;
    }

    /**
     * Runs an abstract accessor method of the model interface.
     */
    private Object invokeAccessor(Method method, Object[] args) throws Throwable {
        if (isProxy()) {
            EarlyBoundObject t = resolve();
            if (method.getDeclaringClass().isInstance(t)) {
                try {
                    return method.invoke(t, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
            if (t instanceof EarlyBoundObjectTGEBImpl) {
                return ((EarlyBoundObjectTGEBImpl) t).access(method, args);
            }
            throw new IllegalStateException("proxy " + poid + " resolves to " + t + ", which has no " + method);
        }
        return access(method, args);
    }

    private Object access(Method method, Object[] args) {
        String name = method.getName();
        int count = method.getParameterCount();
        Class<?> returnType = method.getReturnType();
        if (count == 0 && returnType != void.class) {
            if (name.startsWith("get") && name.length() > 3) {
                return readAttribute(Introspector.decapitalize(name.substring(3)), returnType, method.getGenericReturnType());
            }
            if (name.startsWith("is") && name.length() > 2 && (returnType == boolean.class || returnType == Boolean.class)) {
                return readAttribute(Introspector.decapitalize(name.substring(2)), returnType, returnType);
            }
        }
        if (count == 1 && name.startsWith("set") && name.length() > 3) {
            writeAttribute(Introspector.decapitalize(name.substring(3)), args[0], method.getParameterTypes()[0]);
            return returnType == void.class ? null : (returnType.isInstance(this) ? this : null);
        }
        throw new UnsupportedOperationException(method + " is no attribute accessor and has no implementation (" + poid + ")");
    }

    private void checkChangeable(String attribute) {
        if (committed) {
            throw new ObjectCommittedException("cannot set " + attribute + " of committed object " + poid);
        }
        if (removed) {
            throw new IllegalStateException("cannot set " + attribute + " of removed object " + poid);
        }
    }

    private void writeAttribute(String name, Object value, Class<?> parameterType) {
        checkChangeable(name);
        Object stored = value;
        Object current = attributes.get(name);
        if (value instanceof Collection && value != current) {
            Method getter = findGetter(apiClass, name);
            Class<?> kind = (getter != null && Collection.class.isAssignableFrom(getter.getReturnType()))
                    ? getter.getReturnType()
                    : (Collection.class.isAssignableFrom(parameterType) && parameterType != Collection.class ? parameterType : value.getClass());
            Collection<Object> copy = newCollection(kind, value);
            copy.addAll((Collection<?>) value);
            stored = copy;
        } else if (value instanceof Map && value != current) {
            Map<Object, Object> copy = (value instanceof java.util.SortedMap) ? new TreeMap<>() : new LinkedHashMap<>();
            copy.putAll((Map<?, ?>) value);
            stored = copy;
        }
        if (stored == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, stored);
        }
    }

    @SuppressWarnings("unchecked")
    private Object readAttribute(String name, Class<?> type, Type genericType) {
        Object value = attributes.get(name);
        if (value == null) {
            if (type.isPrimitive()) {
                return primitiveDefault(type);
            }
            if (Collection.class.isAssignableFrom(type)) {
                Collection<Object> c = newCollection(type, null);
                attributes.put(name, c);
                return c;
            }
            if (Map.class.isAssignableFrom(type)) {
                Map<Object, Object> m = java.util.SortedMap.class.isAssignableFrom(type) ? new TreeMap<>() : new LinkedHashMap<>();
                attributes.put(name, m);
                return m;
            }
            return null;
        }
        if (Collection.class.isAssignableFrom(type)) {
            Collection<Object> c;
            if (value instanceof Collection && type.isInstance(value)) {
                c = (Collection<Object>) value;
            } else {
                c = newCollection(type, null);
                if (value instanceof Collection) {
                    c.addAll((Collection<Object>) value);
                } else {
                    c.add(value);
                }
                attributes.put(name, c);
            }
            Class<?> elementType = typeArgument(genericType);
            if (isModelType(elementType)) {
                resolvePOIDsIn(c, elementType);
            }
            return c;
        }
        Object converted = convert(value, type);
        if (converted != value && (converted instanceof EarlyBoundObject)) {
            // keep the reference as an object from now on
            attributes.put(name, converted);
        }
        return converted;
    }

    /**
     * Replaces POIDs in a stored collection by proxies, in place.
     */
    private void resolvePOIDsIn(Collection<Object> c, Class<?> elementType) {
        boolean hasPOID = false;
        for (Object o : c) {
            if (o instanceof POID || o instanceof EarlyBoundObjectTGEBImpl && !elementType.isInstance(o)) {
                hasPOID = true;
                break;
            }
        }
        if (!hasPOID) {
            return;
        }
        if (c instanceof List) {
            ListIterator<Object> it = ((List<Object>) c).listIterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof POID) {
                    it.set(newProxy(objectSet, (POID) o, elementType));
                } else if (o instanceof EarlyBoundObjectTGEBImpl && !elementType.isInstance(o)) {
                    it.set(newProxy(objectSet, ((EarlyBoundObjectTGEBImpl) o).poid, elementType));
                }
            }
        } else {
            List<Object> items = new ArrayList<>(c);
            c.clear();
            for (Object o : items) {
                if (o instanceof POID) {
                    c.add(newProxy(objectSet, (POID) o, elementType));
                } else if (o instanceof EarlyBoundObjectTGEBImpl && !elementType.isInstance(o)) {
                    c.add(newProxy(objectSet, ((EarlyBoundObjectTGEBImpl) o).poid, elementType));
                } else {
                    c.add(o);
                }
            }
        }
    }

    private Object convert(Object value, Class<?> type) {
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof POID && isModelType(type)) {
            return newProxy(objectSet, (POID) value, type);
        }
        if (value instanceof EarlyBoundObjectTGEBImpl && isModelType(type)) {
            return newProxy(objectSet, ((EarlyBoundObjectTGEBImpl) value).poid, type);
        }
        if (value instanceof ObjectInstance && type.isAssignableFrom(POID.class)) {
            return ((ObjectInstance<?>) value).getPOID();
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            Number n = (Number) value;
            if (boxed == Double.class) return n.doubleValue();
            if (boxed == Float.class) return n.floatValue();
            if (boxed == Long.class) return n.longValue();
            if (boxed == Integer.class) return n.intValue();
            if (boxed == Short.class) return n.shortValue();
            if (boxed == Byte.class) return n.byteValue();
        }
        if (value instanceof String && type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
        }
        if (type == String.class && (value instanceof Enum || value instanceof Number || value instanceof Boolean || value instanceof Character)) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        throw new ClassCastException("attribute value " + value + " (" + value.getClass().getName() + ") of "
                + poid + " is not a " + type.getName());
    }

    private static boolean isModelType(Class<?> type) {
        return type != null && type.isInterface() && BoundObjectInstance.class.isAssignableFrom(type);
    }

    private static Class<?> typeArgument(Type genericType) {
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            if (args.length == 1) {
                return rawType(args[0]);
            }
        }
        return Object.class;
    }

    private static Class<?> rawType(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return rawType(((ParameterizedType) t).getRawType());
        }
        if (t instanceof WildcardType) {
            return rawType(((WildcardType) t).getUpperBounds()[0]);
        }
        if (t instanceof TypeVariable) {
            return rawType(((TypeVariable<?>) t).getBounds()[0]);
        }
        return Object.class;
    }

    /**
     * @return a new mutable collection that is an instance of {@code kind}
     */
    @SuppressWarnings("unchecked")
    static Collection<Object> newCollection(Class<?> kind, Object like) {
        if (kind.isAssignableFrom(ArrayList.class) && !(like instanceof Set)) {
            return new ArrayList<>();
        }
        if (kind.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<>();
        }
        if (kind.isAssignableFrom(TreeSet.class)) {
            return new TreeSet<>();
        }
        if (kind.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>();
        }
        if (!kind.isInterface() && !Modifier.isAbstract(kind.getModifiers())) {
            try {
                return (Collection<Object>) kind.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                // fall through
            }
        }
        throw new IllegalArgumentException("cannot store a collection of type " + kind.getName());
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return (char) 0;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return 0d;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        return Double.class;
    }

    // ------------------------------------------------------------------ copy

    @Override
    public EarlyBoundObject copyByValue(ObjectSet dst, String rcid, String oldPrefix, String newPrefix, TimeStamp vts) {
        return copyByValue(dst, rcid, oldPrefix, newPrefix, vts, new IdentityHashMap<>());
    }

    private EarlyBoundObject copyByValue(ObjectSet dst, String rcid, String oldPrefix, String newPrefix, TimeStamp vts,
                                         Map<EarlyBoundObjectTGEBImpl, EarlyBoundObject> copies) {
        EarlyBoundObjectTGEBImpl source = isProxy() ? resolveImpl() : this;
        EarlyBoundObject done = copies.get(source);
        if (done != null) {
            return done;
        }
        POID p = source.poid;
        String name = p.getName();
        if (oldPrefix != null && newPrefix != null && name.startsWith(oldPrefix)) {
            name = newPrefix + name.substring(oldPrefix.length());
        }
        POID newPOID = new POID(rcid == null ? p.getRCID() : rcid, p.getTypeName(), name,
                vts == null ? p.getVersion() : vts.getVersionString());
        EarlyBoundObject existing = dst.getObject(newPOID);
        if (existing != null) {
            copies.put(source, existing);
            return existing;
        }
        EarlyBoundObjectTGEBImpl copy = (EarlyBoundObjectTGEBImpl) create(source.apiClass, dst, newPOID);
        copies.put(source, copy);
        for (Map.Entry<String, Object> e : source.attributes.entrySet()) {
            copy.attributes.put(e.getKey(), source.copyValue(e.getValue(), dst, rcid, oldPrefix, newPrefix, vts, copies));
        }
        return copy;
    }

    /**
     * Clustered 2nd-class objects of this object's set are copied by value; references to other
     * objects become proxies in the destination set.
     */
    private Object copyValue(Object value, ObjectSet dst, String rcid, String oldPrefix, String newPrefix, TimeStamp vts,
                             Map<EarlyBoundObjectTGEBImpl, EarlyBoundObject> copies) {
        if (value instanceof Collection) {
            Collection<Object> c = newCollection(value.getClass(), value);
            for (Object item : (Collection<?>) value) {
                c.add(copyValue(item, dst, rcid, oldPrefix, newPrefix, vts, copies));
            }
            return c;
        }
        if (value instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                m.put(e.getKey(), copyValue(e.getValue(), dst, rcid, oldPrefix, newPrefix, vts, copies));
            }
            return m;
        }
        if (value instanceof EarlyBoundObjectTGEBImpl) {
            EarlyBoundObjectTGEBImpl ebo = (EarlyBoundObjectTGEBImpl) value;
            if (ebo.objectSet == dst && !ebo.removed) {
                return ebo;
            }
            if (!ebo.isProxy() && ebo.objectSet == objectSet && !(ebo instanceof Instance)) {
                return ebo.copyByValue(dst, rcid, oldPrefix, newPrefix, vts, copies);
            }
            return newProxy(dst, ebo.poid, ebo.apiClass);
        }
        return value;
    }

    // ------------------------------------------------------------------ Object

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof EarlyBoundObjectTGEBImpl && poid.equals(((EarlyBoundObjectTGEBImpl) obj).poid));
    }

    @Override
    public int hashCode() {
        return poid.hashCode();
    }

    @Override
    public int compareTo(Object o) {
        return poid.compareTo(((ObjectInstance<?>) o).getPOID());
    }

    @Override
    public String toString() {
        return apiClass.getSimpleName() + (isProxy() ? " proxy " : " ") + poid;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
