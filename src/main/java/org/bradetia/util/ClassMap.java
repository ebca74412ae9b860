package org.bradetia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map keyed by class whose look-up also finds the entry of a superclass or interface: for a
 * class without an own entry, {@link #get(Object)} gives the entry of its nearest supertype.
 *
 * @param <T> the value type
 */
public class ClassMap<T> extends HashMap<Class<?>, T> {

    private static final long serialVersionUID = 1L;

    public ClassMap() {
        super();
    }

    @Override
    public T get(Object key) {
        if (!(key instanceof Class)) {
            return super.get(key);
        }
        Class<?> c = (Class<?>) key;
        if (super.containsKey(c)) {
            return super.get(c);
        }
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) {
            if (super.containsKey(s)) {
                return super.get(s);
            }
        }
        T found = null;
        Class<?> foundKey = null;
        for (Map.Entry<Class<?>, T> e : entrySet()) {
            if (e.getKey().isInterface() && e.getKey().isAssignableFrom(c)
                    && (foundKey == null || foundKey.isAssignableFrom(e.getKey()))) {
                found = e.getValue();
                foundKey = e.getKey();
            }
        }
        return found;
    }
}
