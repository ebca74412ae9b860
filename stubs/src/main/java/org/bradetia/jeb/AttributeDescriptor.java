package org.bradetia.jeb;

import java.lang.reflect.Method;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Describes one attribute (bean property) of a model type: name, type, read and write method.
 * Created by {@link AttributeExtractor}.
 * <p>
 * Stand-in for the object store (early-bound objects) that is not available here.
 */
public class AttributeDescriptor {

    private final String name;
    private final Class<?> propertyType;
    private final Method readMethod;
    private final Method writeMethod;

    public AttributeDescriptor(String name, Class<?> propertyType, Method readMethod, Method writeMethod) {
        this.name = name;
        this.propertyType = propertyType;
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /**
     * @return the getter, or null for a write-only attribute
     */
    public Method getReadMethod() {
        return readMethod;
    }

    /**
     * @return the setter, or null for a read-only attribute
     */
    public Method getWriteMethod() {
        return writeMethod;
    }

    public boolean isReadOnly() {
        return writeMethod == null;
    }

    /**
     * @param object the object the attribute is read from (may be null)
     * @return true if the attribute is not persisted: its getter or setter is marked
     * {@link XmlTransient} or {@link java.beans.Transient}
     */
    public boolean isTransient(Object object) {
        return isMarkedTransient(readMethod) || isMarkedTransient(writeMethod);
    }

    private static boolean isMarkedTransient(Method m) {
        if (m == null) {
            return false;
        }
        if (m.isAnnotationPresent(XmlTransient.class)) {
            return true;
        }
        java.beans.Transient t = m.getAnnotation(java.beans.Transient.class);
        return t != null && t.value();
    }

    /**
     * @param object the object the attribute is read from (may be null)
     * @return true if the attribute is not stored in the object but computed by code: its getter
     * is a default method of a model interface (for a model object: of the object's class)
     */
    public boolean isVirtual(Object object) {
        if (readMethod == null) {
            return false;
        }
        Method m = readMethod;
        if (object != null && !m.getDeclaringClass().isInstance(object)) {
            return false;
        }
        return m.isDefault();
    }

    @Override
    public String toString() {
        return name + " (" + (propertyType == null ? "?" : propertyType.getName()) + (isReadOnly() ? ", read-only" : "") + ")";
    }
}
