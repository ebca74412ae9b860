package org.bradetia.util.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Helpers for generic type information.
 */
public final class GenericsHelper {

    private GenericsHelper() {
    }

    /**
     * The class that the type variable of the given name stands for in the class: the argument
     * bound to it in the superclass chain, or (where the class leaves it open) the erasure of its
     * bound. E.g. for {@code class PlateWrapper extends PartWrapper<Plate>} and
     * {@code PartWrapper<T extends Part>}, "T" gives Plate.
     *
     * @throws IllegalArgumentException when no class in the chain declares the type variable
     */
    public static <S> Class<?> getTypeArgForTypeVar(Class<S> type, String typeVarName) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        TypeVariable<?> found = null;
        Class<?> c = type;
        while (c != null && found == null) {
            for (TypeVariable<?> v : c.getTypeParameters()) {
                if (v.getName().equals(typeVarName)) {
                    found = v;
                    break;
                }
            }
            if (found == null) {
                Type sup = c.getGenericSuperclass();
                if (sup instanceof ParameterizedType) {
                    Class<?> raw = (Class<?>) ((ParameterizedType) sup).getRawType();
                    Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
                    TypeVariable<?>[] vars = raw.getTypeParameters();
                    for (int i = 0; i < vars.length && i < args.length; i++) {
                        bindings.put(vars[i], args[i]);
                    }
                }
                c = c.getSuperclass();
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(type + " has no type variable " + typeVarName);
        }
        Type t = found;
        while (t instanceof TypeVariable && bindings.containsKey(t)) {
            t = bindings.get(t);
        }
        return TypeUtils.getRawType(t, null) != null ? TypeUtils.getRawType(t, null) : erasure(t);
    }

    private static Class<?> erasure(Type t) {
        if (t instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) t).getBounds();
            return bounds.length == 0 ? Object.class : erasure(bounds[0]);
        }
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        return Object.class;
    }
}
