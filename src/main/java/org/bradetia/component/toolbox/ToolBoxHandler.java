package org.bradetia.component.toolbox;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.util.ParameterContext;

/**
 * Makes DAOs: objects that implement a DAO interface (an entity interface extended by methods
 * such as {@code getBlock()} or {@code getTopLevelAssemblyName(String)}) for one entity, the bound
 * object.
 * <ul>
 * <li>Methods of the interfaces the bound object implements are called on the bound object.</li>
 * <li>The other methods are carried out by toolbox methods of the same name that take the bound
 * object first, then the arguments of the call, and optionally a {@link ParameterContext} last
 * (which gets null). The toolboxes searched are the registered ones ({@link #setToolBoxClasses(Set)}),
 * the toolbox of the bound object's type ({@link ToolBox#getInstanceFor(Class)}) and that of the
 * DAO interface declaring the method (ShrinkageRuleSetDAO: ShrinkageRuleSetToolBox); the method
 * whose first parameter is the most specific type wins. Only if none matches, a toolbox method
 * with further object parameters after the DAO arguments is taken; they get null. A numeric
 * result or measure (in its standard unit) is converted where the DAO method returns a primitive
 * or boxed number, a collection where it returns a List.</li>
 * <li>If no toolbox has such a method, a method of the same signature on the bound object is used;
 * failing that a {@link ToolBoxNoMethodException} is thrown.</li>
 * </ul>
 * Two DAOs are equal if their bound objects are equal.
 *
 * @param <T> the type of the bound object
 */
public class ToolBoxHandler<T extends BoundObjectInstance> implements InvocationHandler {

    private static final Logger log = Logger.getLogger(ToolBoxHandler.class);

    private static volatile Set<Class<? extends ToolBox>> toolBoxClasses = Collections.emptySet();

    /** (DAO method, bound object class) to the toolbox method carrying it out */
    private static final Map<DispatchKey, Dispatch> dispatchCache = new ConcurrentHashMap<>();

    private final T boundObject;

    private ToolBoxHandler(T boundObject) {
        this.boundObject = boundObject;
    }

    /**
     * @return the toolbox classes searched for DAO methods (unmodifiable)
     */
    public static Set<Class<? extends ToolBox>> getToolBoxClasses() {
        return toolBoxClasses;
    }

    /**
     * @param classes the toolbox classes to search for DAO methods (replaces the earlier set)
     */
    public static void setToolBoxClasses(Set<Class<? extends ToolBox>> classes) {
        toolBoxClasses = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(classes, "classes")));
        dispatchCache.clear();
    }

    /**
     * @param object the entity (a DAO is replaced by its bound object)
     * @param daoClass the DAO interface
     * @return a DAO of that interface for the entity, null for a null entity
     */
    public static <D extends ToolBoxObject> D handleObject(BoundObjectInstance object, Class<D> daoClass) {
        Objects.requireNonNull(daoClass, "daoClass");
        if (object == null) {
            return null;
        }
        if (!daoClass.isInterface()) {
            throw new IllegalArgumentException(daoClass.getName() + " is not an interface");
        }
        BoundObjectInstance bound = object instanceof ToolBoxObject ? ((ToolBoxObject) object).getBoundObject() : object;
        return daoClass.cast(Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[] { daoClass },
                new ToolBoxHandler<>(bound)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final Object[] arguments = args == null ? new Object[0] : args;
        final Class<?> declaringClass = method.getDeclaringClass();

        if (declaringClass == Object.class) {
            switch (method.getName()) {
                case "equals":
                    Object other = arguments[0] instanceof ToolBoxObject ? ((ToolBoxObject) arguments[0]).getBoundObject() : arguments[0];
                    return boundObject.equals(other);
                case "hashCode":
                    return boundObject.hashCode();
                case "toString":
                    return proxy.getClass().getInterfaces()[0].getSimpleName() + "(" + boundObject + ")";
                default:
                    return invokeMethod(method, boundObject, arguments);
            }
        }
        if (declaringClass == ToolBoxObject.class) {
            return boundObject;
        }
        if (declaringClass.isInstance(boundObject)) {
            return invokeMethod(method, boundObject, arguments);
        }

        Dispatch dispatch = dispatchCache.computeIfAbsent(new DispatchKey(method, boundObject.getClass()),
                key -> findDispatch(method, boundObject.getClass()));
        if (dispatch.toolBoxMethod != null) {
            Object[] toolBoxArguments = new Object[dispatch.toolBoxMethod.getParameterCount()];
            toolBoxArguments[0] = boundObject;
            System.arraycopy(arguments, 0, toolBoxArguments, 1, arguments.length);
            Object target = Modifier.isStatic(dispatch.toolBoxMethod.getModifiers()) ? null : ToolBox.getInstance(dispatch.toolBoxClass);
            return convertResult(invokeMethod(dispatch.toolBoxMethod, target, toolBoxArguments), method);
        }
        if (dispatch.objectMethod != null) {
            return invokeMethod(dispatch.objectMethod, boundObject, arguments);
        }
        throw new ToolBoxNoMethodException("no toolbox method " + method.getName()
                + Arrays.toString(method.getParameterTypes()) + " for " + boundObject);
    }

    private static Object invokeMethod(Method method, Object target, Object[] arguments) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Finds the toolbox method for the DAO method, or else the bound object's method of the same
     * signature.
     */
    private static Dispatch findDispatch(Method daoMethod, Class<?> boundClass) {
        Set<Class<? extends ToolBox>> candidates = new LinkedHashSet<>(toolBoxClasses);
        Class<? extends ToolBox> ownToolBox = ToolBox.findToolBoxClass(boundClass);
        if (ownToolBox != null) {
            candidates.add(ownToolBox);
        }
        Class<? extends ToolBox> daoToolBox = ToolBox.findToolBoxClass(daoMethod.getDeclaringClass());
        if (daoToolBox != null) {
            candidates.add(daoToolBox);
        }
        Method best = null;
        Class<? extends ToolBox> bestClass = null;
        for (int padded = 0; padded < 2 && best == null; padded++) {
            for (Class<? extends ToolBox> toolBoxClass : candidates) {
                for (Method candidate : toolBoxClass.getMethods()) {
                    if (!candidate.getName().equals(daoMethod.getName()) || !matches(candidate, daoMethod, boundClass, padded > 0)) {
                        continue;
                    }
                    if (best == null || isBetter(candidate, toolBoxClass, best, bestClass)) {
                        best = candidate;
                        bestClass = toolBoxClass;
                    }
                }
            }
        }
        if (best != null) {
            if (log.isDebugEnabled()) {
                log.debug(daoMethod.getDeclaringClass().getSimpleName() + "." + daoMethod.getName() + " carried out by "
                        + bestClass.getSimpleName() + "." + best.getName());
            }
            return new Dispatch(best, bestClass, null);
        }
        try {
            return new Dispatch(null, null, boundClass.getMethod(daoMethod.getName(), daoMethod.getParameterTypes()));
        } catch (NoSuchMethodException e) {
            return new Dispatch(null, null, null);
        }
    }

    /**
     * @return true if the toolbox method takes (bound object, DAO arguments...[, ParameterContext]),
     *         if padded with further object parameters before the ParameterContext, and returns
     *         something the DAO method can return
     */
    private static boolean matches(Method candidate, Method daoMethod, Class<?> boundClass, boolean padded) {
        Class<?>[] params = candidate.getParameterTypes();
        Class<?>[] daoParams = daoMethod.getParameterTypes();
        int count = params.length > daoParams.length + 1 && params[params.length - 1] == ParameterContext.class
                ? params.length - 1 : params.length;
        if (padded ? count <= daoParams.length + 1 : count != daoParams.length + 1) {
            return false;
        }
        if (!params[0].isAssignableFrom(boundClass)) {
            return false;
        }
        for (int i = 0; i < daoParams.length; i++) {
            if (!ClassUtils.isAssignable(daoParams[i], params[i + 1], true)) {
                return false;
            }
        }
        for (int i = daoParams.length + 1; i < count; i++) {
            if (params[i].isPrimitive()) {
                return false;
            }
        }
        return isReturnCompatible(daoMethod.getReturnType(), candidate.getReturnType());
    }

    private static boolean isReturnCompatible(Class<?> daoReturn, Class<?> toolBoxReturn) {
        if (daoReturn == void.class || ClassUtils.isAssignable(toolBoxReturn, daoReturn, true)) {
            return true;
        }
        Class<?> primitive = ClassUtils.wrapperToPrimitive(ClassUtils.primitiveToWrapper(daoReturn));
        if (primitive != null && primitive != boolean.class && primitive != char.class) {
            Class<?> boxed = ClassUtils.primitiveToWrapper(toolBoxReturn);
            return Number.class.isAssignableFrom(boxed) || DoubleMeasure.class.isAssignableFrom(boxed);
        }
        return daoReturn == List.class && Collection.class.isAssignableFrom(toolBoxReturn);
    }

    /**
     * @return true if the candidate's first parameter is more specific than the best one's, or
     *         equally specific but found in a more specific toolbox class
     */
    private static boolean isBetter(Method candidate, Class<?> candidateClass, Method best, Class<?> bestClass) {
        Class<?> candidateFirst = candidate.getParameterTypes()[0];
        Class<?> bestFirst = best.getParameterTypes()[0];
        if (candidateFirst != bestFirst) {
            return bestFirst.isAssignableFrom(candidateFirst);
        }
        if (candidateClass != bestClass) {
            return bestClass.isAssignableFrom(candidateClass);
        }
        return false;
    }

    private static Object convertResult(Object result, Method daoMethod) {
        Class<?> declared = daoMethod.getReturnType();
        if (declared == List.class && result instanceof Collection && !(result instanceof List)) {
            return new ArrayList<>((Collection<?>) result);
        }
        Class<?> returnType = ClassUtils.wrapperToPrimitive(ClassUtils.primitiveToWrapper(declared));
        if (returnType == null || returnType == void.class || declared.isInstance(result) || result == null && !declared.isPrimitive()) {
            return result;
        }
        if (result == null) {
            throw new IllegalStateException(daoMethod.getName() + " has no value");
        }
        if (returnType == boolean.class || returnType == char.class) {
            return result;
        }
        double value;
        if (result instanceof DoubleMeasure) {
            value = ((DoubleMeasure) result).doubleValue();
        } else {
            Number number = (Number) result;
            if (returnType == long.class) {
                return number.longValue();
            }
            if (returnType == int.class) {
                return number.intValue();
            }
            value = number.doubleValue();
        }
        if (returnType == double.class) {
            return value;
        } else if (returnType == float.class) {
            return (float) value;
        } else if (returnType == long.class) {
            return (long) value;
        } else if (returnType == int.class) {
            return (int) value;
        } else if (returnType == short.class) {
            return (short) value;
        } else {
            return (byte) value;
        }
    }

    private static final class DispatchKey {
        private final Method method;
        private final Class<?> boundClass;

        private DispatchKey(Method method, Class<?> boundClass) {
            this.method = method;
            this.boundClass = boundClass;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DispatchKey)) {
                return false;
            }
            DispatchKey other = (DispatchKey) o;
            return method.equals(other.method) && boundClass == other.boundClass;
        }

        @Override
        public int hashCode() {
            return 31 * method.hashCode() + boundClass.hashCode();
        }
    }

    private static final class Dispatch {
        private final Method toolBoxMethod;
        private final Class<? extends ToolBox> toolBoxClass;
        private final Method objectMethod;

        private Dispatch(Method toolBoxMethod, Class<? extends ToolBox> toolBoxClass, Method objectMethod) {
            this.toolBoxMethod = toolBoxMethod;
            this.toolBoxClass = toolBoxClass;
            this.objectMethod = objectMethod;
        }
    }
}
