package org.bradetia.wrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;

public class WrapperFactory2 {

    private final static Logger logger = Logger.getLogger(WrapperFactory2.class);

    static final List<String> packagePrefixes = new ArrayList();

    /**
     * Creates a wrapper for a given object of class T. The creator will first
     * look for a matching wrapper class, using the object's class name and
     * search in each declared package prefix to build the full wrapper
     * class name. If no wrapper class could be found, the super class chain will
     * be traversed until a matching wrapper is found or no more super classes
     * exist. If no wrapper can be found an exception will be thrown.
     * 
     * @param <T> the type of object to wrap
     * @param <W> the type of wrapper
     * @param target the object to wrap
     * @param snapshot if true, the wrapper is flagged as a snapshot
     * @param args further useful info that will be passed to the wrapper
     * @return a wrapper for the given target
     * @throws a IllegalArgumentException if no matching wrapper could be found. 
     */
    static <T, W extends ObjectWrapper<?, T>> W createWrapper(T target, 
            boolean snapshot, Object... args) {

        W wrapper = null;
        Class<T> clazz = (Class<T>) target.getClass();
        Class<W> wrapperClass = findWrapperClass(clazz);
        if (wrapperClass == null) {
            throw new IllegalArgumentException(ConfigItem.decodeString("")+target);
        }

        try {
            if (snapshot) {
                wrapper = (W) ConstructorUtils.invokeConstructor(wrapperClass, new Object[] {target, true, args}, new Class[] {clazz, boolean.class, Object[].class});
            } else {
                wrapper = (W) ConstructorUtils.invokeConstructor(wrapperClass, new Object[] {target, false, args}, new Class[] {clazz, boolean.class, Object[].class});
            }
        } catch (NoSuchMethodException | SecurityException | InstantiationException |
                IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new IllegalStateException(ConfigItem.decodeString("")+wrapperClass.getName(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(ConfigItem.decodeString("")+target
                    +ConfigItem.decodeString("")
                    +(snapshot?ConfigItem.decodeString(""):ConfigItem.decodeString(""))
                    +ConfigItem.decodeString("")+wrapper.key());
        }

        return wrapper;
    }

    /**
     * This looks for a wrapper class for a given class by looking at
     * the class hierarchy.  That is, it first tries to find a matching wrapper
     * for the first class provided; if that fails it goes through all super classes
     * (and then interfaces) looking for a match.
     * @param <T> The class type for which we want to find a wrapper
     * @param <W> The type of wrapper
     * @param target The class of the type for which to find a wrapper
     * @return The wrapper class
     */
    private static <T, W extends ObjectWrapper<?, T>> Class<W> findWrapperClass(Class<T> target) throws IllegalArgumentException {

        Class<W> wrapperClass = null;

        Queue<Class<?>> queue = new LinkedList();
        queue.add(target);

        //Break as soon as we find a match
        while ((wrapperClass == null) && !queue.isEmpty()) {
            Class<?> clazz = queue.remove();
            //Skip primitive types, otherwise look for a matching wrapper.
            if (Object.class.isAssignableFrom(clazz) && ((wrapperClass 
                    = findInPrefixes(clazz)) == null)) {
                Class superClass = clazz.getSuperclass();
                if (superClass == null) {
                    //If there's no super class then get a list of interfaces
                    queue.addAll(Arrays.asList(clazz.getInterfaces()));
                } else {
                    queue.add(superClass);
                }
            }
        }
        return wrapperClass;

    }

    public static <T, W extends ObjectWrapper<?, T>> W createWrapperFor(Class<T> type,
            ObjectWrapper parent, String name) {

        W wrapper = null;
        Class<W> clazz = findWrapperClass(type);
        Constructor constructor = null;
        if (clazz == null) {
            throw new IllegalArgumentException(ConfigItem.decodeString("")+type.getName());
        }
        try {
            constructor = clazz.getConstructor(new Class[]{Class.class, ObjectWrapper.class, String.class, Object[].class});
            wrapper = (W) constructor.newInstance(type, parent, name,
                    new Object[]{Optional.ofNullable(parent).map(ObjectWrapper::getObjectEventBroker).orElse(null)});
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                InvocationTargetException | RuntimeException e) {
            throw new IllegalArgumentException(ConfigItem.decodeString("")+clazz.getName(), e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(ConfigItem.decodeString("")+type
                    +ConfigItem.decodeString("")+wrapper.key());
        }

        return wrapper;

    }

    /**
     * Searches each declared package prefix for a wrapper class that matches
     * the given object type. This is based on the object's class name.
     * @param <T> The class type for which we want to find a wrapper
     * @param <W> The type of wrapper
     * @param clazz The class of the type for which to find a wrapper
     * @return A matching ObjectWrapper or null if none was found.
     */
    private static <T, W extends ObjectWrapper<?, T>> Class<W> findInPrefixes(Class clazz) {

        for (String prefix : packagePrefixes) {
            try {
                String name = prefix+ConfigItem.decodeString("")+clazz.getSimpleName()
                        +ConfigItem.decodeString("");
                Class<W> wrapperClass = (Class<W>) Class.forName(name);
                return wrapperClass;
            } catch (ClassNotFoundException e) {
                //Do nothing, we can ignore this exception
            }
        }
        return null;

    }
    
    private WrapperFactory2(){
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw sneakyThrow(new Throwable(ConfigItem.decodeString("")));
        }
    }

    public static Set<String> getClassNames(Set<Class> classes) {
        return classes.stream()
                .map(clazz -> {
                    for (String prefix : packagePrefixes) {
                        try {
                            String name = prefix+ConfigItem.decodeString("")+clazz.getSimpleName()
                                    +ConfigItem.decodeString("");
                            Class wrapperClass = Class.forName(name);
                            return wrapperClass;
                        } catch (ClassNotFoundException e) {
                            //Do nothing, we can ignore this exception
                        }
                    }
                    return null;
                }).map(Class::getName)
                .collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
