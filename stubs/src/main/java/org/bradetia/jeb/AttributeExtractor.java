package org.bradetia.jeb;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.jeb.tgeb.EarlyBoundObjectTGEBImpl;

/**
 * Finds the attributes (bean properties) of model types and reads their values reflectively.
 * For a generated implementation class of a model interface the attributes of its model
 * interfaces are given. The members of the object store itself (POID, ObjectSet, API class,
 * state...) are no attributes.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public final class AttributeExtractor {

    private static final Set<Class<?>> INFRASTRUCTURE = Set.of(Object.class, ObjectInstance.class,
            BoundObjectInstance.class, EarlyBoundObject.class, AttributeAccessor.class, Comparable.class,
            EarlyBoundObjectTGEBImpl.class);

    private static final Map<Class<?>, Map<String, AttributeDescriptor>> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    private AttributeExtractor() {
    }

    /**
     * @return the attributes of the type by name (sorted)
     */
    public static Map<String, AttributeDescriptor> getAttributesViaBeanInfo(Class<?> type) throws IntrospectionException {
        return getAttributesViaBeanInfo(type, null);
    }

    /**
     * @param stopClass the attributes of this type and its supertypes are left out (may be null)
     * @return the attributes of the type by name (sorted)
     */
    public static Map<String, AttributeDescriptor> getAttributesViaBeanInfo(Class<?> type, Class<?> stopClass) throws IntrospectionException {
        if (type == null) {
            throw new IntrospectionException("no type given");
        }
        Map<String, AttributeDescriptor> all = CACHE.computeIfAbsent(type, AttributeExtractor::introspect);
        if (stopClass == null) {
            return all;
        }
        Map<String, AttributeDescriptor> result = new TreeMap<>();
        for (Map.Entry<String, AttributeDescriptor> e : all.entrySet()) {
            AttributeDescriptor d = e.getValue();
            if (!declaredBy(d.getReadMethod(), stopClass) && !declaredBy(d.getWriteMethod(), stopClass)) {
                result.put(e.getKey(), d);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static boolean declaredBy(Method m, Class<?> stopClass) {
        return m != null && m.getDeclaringClass().isAssignableFrom(stopClass);
    }

    private static Map<String, AttributeDescriptor> introspect(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        if (EarlyBoundObjectTGEBImpl.class.isAssignableFrom(type)) {
            // a generated implementation: the attributes are those of its model interfaces
            Set<Class<?>> interfaces = new LinkedHashSet<>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                Collections.addAll(interfaces, c.getInterfaces());
            }
            for (Class<?> i : interfaces) {
                Collections.addAll(methods, i.getMethods());
            }
        } else {
            Collections.addAll(methods, type.getMethods());
        }
        Map<String, List<Method>> getters = new LinkedHashMap<>();
        Map<String, List<Method>> setters = new LinkedHashMap<>();
        for (Method m : methods) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || INFRASTRUCTURE.contains(m.getDeclaringClass())) {
                continue;
            }
            String n = m.getName();
            int count = m.getParameterCount();
            Class<?> r = m.getReturnType();
            if (count == 0 && r != void.class && n.startsWith("get") && n.length() > 3) {
                getters.computeIfAbsent(Introspector.decapitalize(n.substring(3)), k -> new ArrayList<>()).add(m);
            } else if (count == 0 && (r == boolean.class || r == Boolean.class) && n.startsWith("is") && n.length() > 2) {
                getters.computeIfAbsent(Introspector.decapitalize(n.substring(2)), k -> new ArrayList<>()).add(m);
            } else if (count == 1 && n.startsWith("set") && n.length() > 3) {
                setters.computeIfAbsent(Introspector.decapitalize(n.substring(3)), k -> new ArrayList<>()).add(m);
            }
        }
        Map<String, AttributeDescriptor> result = new TreeMap<>();
        Set<String> names = new LinkedHashSet<>(getters.keySet());
        names.addAll(setters.keySet());
        for (String name : names) {
            Method getter = mostSpecificGetter(getters.get(name));
            Method setter = matchingSetter(setters.get(name), getter == null ? null : getter.getReturnType());
            Class<?> propertyType = getter != null ? getter.getReturnType() : setter.getParameterTypes()[0];
            result.put(name, new AttributeDescriptor(name, propertyType, getter, setter));
        }
        return Collections.unmodifiableMap(result);
    }

    private static Method mostSpecificGetter(List<Method> candidates) {
        if (candidates == null) {
            return null;
        }
        Method best = null;
        for (Method m : candidates) {
            if (best == null || best.getReturnType().isAssignableFrom(m.getReturnType()) && best.getReturnType() != m.getReturnType()) {
                best = m;
            }
        }
        return best;
    }

    private static Method matchingSetter(List<Method> candidates, Class<?> type) {
        if (candidates == null) {
            return null;
        }
        if (type != null) {
            for (Method m : candidates) {
                if (m.getParameterTypes()[0] == type) {
                    return m;
                }
            }
            for (Method m : candidates) {
                if (m.getParameterTypes()[0].isAssignableFrom(type)) {
                    return m;
                }
            }
        }
        return candidates.get(0);
    }

    /**
     * Reads an attribute value; a dotted name is a path of attributes.
     *
     * @param attributeName name (or dotted path) of the attribute
     * @param lookupClass   type whose getter is used for the first attribute of the path (if it has none: objectClass)
     * @param object        the object to read from
     * @param objectClass   the class of the object
     * @return the value, or null if the path runs into a null value
     * @throws NoSuchMethodException if there is no getter for the attribute
     */
    public static Object extractValue(String attributeName, Class<?> lookupClass, Object object, Class<?> objectClass)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        Object current = object;
        Class<?> currentClass = lookupClass;
        for (String part : attributeName.split("\\.")) {
            if (current == null) {
                return null;
            }
            Method getter = findGetter(currentClass, part);
            if (getter == null && currentClass != objectClass && current == object) {
                getter = findGetter(objectClass, part);
            }
            if (getter == null && currentClass != current.getClass()) {
                getter = findGetter(current.getClass(), part);
            }
            if (getter == null) {
                throw new NoSuchMethodException("no getter for attribute " + part + " of " + current.getClass().getName());
            }
            current = getter.invoke(current);
            currentClass = current == null ? null : current.getClass();
        }
        return current;
    }

    private static Method findGetter(Class<?> type, String attribute) {
        if (type == null || attribute.isEmpty()) {
            return null;
        }
        String cap = Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        try {
            return type.getMethod("get" + cap);
        } catch (NoSuchMethodException ex) {
            try {
                Method m = type.getMethod("is" + cap);
                return (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) ? m : null;
            } catch (NoSuchMethodException ex2) {
                return null;
            }
        }
    }
}
