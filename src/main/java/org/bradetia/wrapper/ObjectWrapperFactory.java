package org.bradetia.wrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Main factory for obtaining wrapper objects.
 *
 * Implementors need only ensure that the jar which provides the
 * wrapper classes conforms to the following conventions:
 *
 * 1. wrapper classes live in one of the packages listed in wrapperClassPackages.
 * 2. wrapper classes have the same name than their bound class with an addititional suffix of "Wrapper":
 *    for a bound class "Customer", the matching wrapper class is "CustomerWrapper".
 */

public class ObjectWrapperFactory {

    private static final Logger log=Logger.getLogger(ObjectWrapperFactory.class);

    private ObjectWrapperFactory() {
    }

    /**
     * Obtains a wrapper which provides access/manipulation of the attributes of the given bound object.
     * Helper class name is derived automatically from the object.
     *
     * @param <T>   bound type determined from given object
     * @param <W>   Specialized subclass of Wrapper<T>
     * @param obj   Object for which an editable is needed.
     * @param edit true if wrapper should be editable, false if readOnly
     * @return
     */

    static <T, W extends ObjectWrapper<?,T>> W getInstance(T obj, boolean edit, Object... args) {

        W wrapper=null;

        // determine exact class of object
        Class<T> objectClass=(Class<T>)obj.getClass();

        // such that we can find a matching wrapper class
        Class<W> wrapperClass=lookupWrapperType(objectClass);
        if (wrapperClass == null) {
            throw new IllegalArgumentException("no wrapper class found for object " + obj);
        }

        try {
            if (edit) {
                // getConstructor matches parameter types exactly, so the wrapper needs a public
                // constructor taking the object's runtime class, boolean and Object[]; the
                // branches differ only in the editable flag.
                Constructor<W> constr=wrapperClass.getConstructor(objectClass, boolean.class, Object[].class);
                wrapper=constr.newInstance(obj, true, args);

            } else {
                Constructor<W> constr=wrapperClass.getConstructor(objectClass, boolean.class, Object[].class);
                wrapper=constr.newInstance(obj, false, args);
            }
        } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exp) {
            // Reflection failures, including exceptions thrown inside the wrapper constructor,
            // surface as IllegalStateException.
            throw new IllegalStateException("could not instantiate " + wrapperClass.getName(), exp);
        }
        if (log.isDebugEnabled()) {
            log.debug("getInstance(): " + obj + ", " + (edit ? "editable" : "read-only") + " = " + wrapper.key());
        }

        return wrapper;
    }
    
    /**
     * Obtains a wrapper which provides access/manipulation of the attributes of the object of the type being
     * sub-wrapped by the given object. Ownership is established internally in the wrapper instance
     * (keeping tracking of its owner and the attribute it replaces).
     *
     * @param <T>   bound type determined from given object
     * @param targetClass
     * @param parentWrapper
     * @param name  attribute managed by this wrapper
     * @return
     */
    public static <T,W extends ObjectWrapper<?, T>> W getInstance(Class<T> targetClass, ObjectWrapper parentWrapper, String name) {

        W wrapper=null;

        // find a matching wrapper class for the object's class
        Class<W> wrapperClass=lookupWrapperType(targetClass);
        if (wrapperClass == null) {
            throw new IllegalArgumentException("no wrapper class found for class " + targetClass.getName());
        }

        try {
            // Sub-wrappers need a public (Class, ObjectWrapper, String, Object[]) constructor; the
            // array passes the parent's event broker, or null when there is no parent.
            Constructor<W> constr=wrapperClass.getConstructor(Class.class, ObjectWrapper.class, String.class, Object[].class);
            wrapper=constr.newInstance(targetClass, parentWrapper, name, 
                    new Object[] { Optional.ofNullable(parentWrapper).map(x -> x.getObjectEventBroker()).orElse(null) });

        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException exp) {
            // Any failure, runtime exceptions included, becomes IllegalArgumentException here,
            // unlike the IllegalStateException of the other getInstance.
            throw new IllegalArgumentException("could not instantiate " + wrapperClass.getName(), exp);
        } 

        if (log.isDebugEnabled()) {
            log.debug("getInstance(): " + targetClass + ", created = " + wrapper.key());
        }

        return wrapper;

    }

    /**
     * Breadth-first search upward from the given class: the nearest type with a wrapper wins, and
     * null means none was found.
     */
    private static <T, W extends ObjectWrapper<?,T>> Class<W> lookupWrapperType(Class<T> clazz) throws IllegalArgumentException {

        Class<W> wrapperClass=null;
        
        // see if there is a matching super-class/interface that is extended by the object 
        Queue<Class> superTypeQueue = new LinkedList();
        superTypeQueue.add(clazz);

        while (wrapperClass == null && !superTypeQueue.isEmpty()) {
            Class baseClass = superTypeQueue.remove();
            if (Object.class.isAssignableFrom(baseClass)) {
                // Reaching Object looks up "<package>.ObjectWrapper" in each package.
                wrapperClass = searchPackagePath(baseClass);
                if (wrapperClass == null) {
                    Class superClass = baseClass.getSuperclass();
                    // A class's own interfaces are never queued; interfaces are searched only when
                    // the walk starts at an interface.
                    if (superClass == null) {
                        // interfaces (and Object) have no superclass: continue with their super-interfaces
                        superTypeQueue.addAll(Arrays.asList(baseClass.getInterfaces()));
                    } else {
                        superTypeQueue.add(superClass);
                    }
                }
            }
        }
        return  wrapperClass;
    }

    /**
     * Search order matters: the first package holding a matching class wins, and with an empty
     * list no wrapper is ever found.
     */
    final static List<String> wrapperClassPackages = new ArrayList<>();


    private static <T, W extends ObjectWrapper<?,T>> Class<W> searchPackagePath(Class clazz) {
        for (String wrapperClassPackage : wrapperClassPackages) {
            try {
                // Only the simple name is used, so bound classes with the same simple name in
                // different packages share one wrapper; Customer gives
                // "<package>.CustomerWrapper".
                return (Class<W>) Class.forName(wrapperClassPackage + "." + clazz.getSimpleName() + "Wrapper");
            } catch (ClassNotFoundException ex) {
                // not in this package, try the next one
            }
        }
        return null;
    }

    public static Set<String> getWrapperClassNames(Set<Class> apiClasses) {
        // Only the exact classes are looked up, without the superclass walk of lookupWrapperType,
        // so each class needs its own wrapper.
        return apiClasses.stream().map(ObjectWrapperFactory::searchPackagePath).map(Class::getName).collect(Collectors.toSet());
    }
}
