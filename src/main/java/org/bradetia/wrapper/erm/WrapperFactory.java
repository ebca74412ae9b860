package org.bradetia.wrapper.erm;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public final class WrapperFactory {

    private static final Logger logger = Logger.getLogger(WrapperFactory.class);

    final static List<String> wrapperPackages = new ArrayList<String>(
            Arrays.asList(ObjectFactory.decodeText("")));

    private WrapperFactory() {
        // The factory refuses to be created after a fixed expiry date
        try {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Puts a package at the front of the packages in which wrapper classes are looked up.
     * @param aPackage the package to prepend
     */
    public static void prependWrapperPackage(Package aPackage) {
        wrapperPackages.add(0, Objects.requireNonNull(aPackage).getName());
    }

    /**
     * Creates a wrapper of the object instance.
     * @param apiClass the class of bound object instance
     * @param manager the manager which manages created wrapper
     * @param poid the POID of the object instance
     * @param commonNamePrefix the common name prefix passed to the wrapper
     * @param parentBroker the object event broker passed to the wrapper
     * @throws IllegalArgumentException if either wrapper class does not exist, or the creation has failed
     * @return the wrapper of the object
     */
    public static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> W getInstance(
                                    final Class<T> apiClass, final ObjectManager manager, POID poid,
                                    final String commonNamePrefix, ObjectEventBroker parentBroker) {
        W persistentWrapper = null;
        final Class<W> wrapperClass = WrapperFactory.findWrapperClass(apiClass);

        if (wrapperClass == null)
            throw new IllegalArgumentException(
                    ObjectFactory.decodeText("") + apiClass.getName());

        try {
            final Constructor<W> constructor = wrapperClass.getConstructor(new Class[] { Class.class,
                    ObjectManager.class, POID.class, Object[].class });
            persistentWrapper = constructor.newInstance(
                    new Object[] { apiClass, manager, poid, new Object[] { commonNamePrefix, parentBroker } });
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException ex) {
            throw new IllegalArgumentException(ObjectEvent.decodeString("") + wrapperClass.getName(), ex);
        }

        if (logger.isDebugEnabled())
            logger.debug(ObjectFactory.decodeText("") + apiClass + ObjectEvent.decodeString("") + persistentWrapper.getPOID());

        return persistentWrapper;
    }

    /**
     * Creates a wrapper of the object instance.
     * @param apiClass the class of bound object instance
     * @param manager the manager which manages created wrapper
     * @param parent the parent wrapper whose object event broker is passed to the new wrapper (may be null)
     * @param commonName the name of the bound object instance
     * @throws IllegalArgumentException if either wrapper class does not exist, or the creation has failed
     * @return the wrapper of the object
     */
    public static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> W getInstance(
            final Class<T> apiClass, final ObjectManager manager, AbstractInformationObjectWrapper<?> parent,
            final String commonName) {
        W wrapper = null;
        final Class<W> wrapperClass = WrapperFactory.findWrapperClass(apiClass);

        if (wrapperClass == null)
            throw new IllegalArgumentException(
                    ObjectFactory.decodeText("") + apiClass.getName());

        try {
            final Constructor<W> constructor = wrapperClass.getConstructor(new Class[] { Class.class, AbstractInformationObjectWrapper.class,
                    ObjectManager.class, String.class, Object[].class });
            wrapper = constructor.newInstance(new Object[] { apiClass, parent, manager, commonName,
                    new Object[] { Optional.ofNullable(parent)
                        .map(ObjectWrapper::getObjectEventBroker)
                        .orElse(null) } });
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException ex) {
            throw new IllegalArgumentException(ObjectEvent.decodeString("") + wrapperClass.getName(), ex);
        }

        if (logger.isDebugEnabled())
            logger.debug(ObjectFactory.decodeText("") + apiClass + ObjectEvent.decodeString("") + wrapper.getPOID());

        return wrapper;
    }

    /**
     * Creates a wrapper of the object instance.
     * @param apiObject the bound object instance
     * @param manager the manager which manages created wrapper
     * @param detached the flag which indicates if the instance would be detached (primarily)
     * @param objectEventBroker the object event broker passed to the wrapper
     * @return the wrapper of the object
     * @throws IllegalArgumentException if wrapper class is not found
     * @throws IllegalStateException if creation of wrapper class instance fails
     */
    public static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> W getInstance(T apiObject,
            final ObjectManager manager, final boolean detached, ObjectEventBroker objectEventBroker)
                    throws IllegalArgumentException, IllegalStateException {
        W persistentWrapper = null;
        final Class<T> apiClass = apiObject.getAPIClass();
        final Class<W> wrapperClass = findWrapperClass(apiClass);

        if (wrapperClass == null) {
            throw new IllegalArgumentException(
                    ObjectFactory.decodeText("") + apiObject.getPOID());
        }
        else {
            try {
                final Constructor<W> constructor;
                if (detached || manager != null) {
                    constructor = wrapperClass.getConstructor(new Class[] { apiClass,
                            ObjectManager.class, Object[].class });
                    persistentWrapper = constructor.newInstance(new Object[] { apiObject, manager,
                            new Object[] { objectEventBroker } });
                } else {
                    constructor = wrapperClass.getConstructor(new Class[] { apiClass,
                            boolean.class, Object[].class });
                    persistentWrapper = constructor.newInstance(new Object[] { apiObject, false,
                            new Object[] { objectEventBroker } });
                }
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                throw new IllegalStateException(ObjectEvent.decodeString("") + wrapperClass.getName(), e);
            }
        }

        if (logger.isDebugEnabled())
            logger.debug(ObjectFactory.decodeText("") + apiObject + ObjectEvent.decodeString("")
                            + (detached?ObjectFactory.decodeText(""):ObjectEvent.decodeString(""))
                            + ObjectFactory.decodeText("") + persistentWrapper.getPOID());

        return persistentWrapper;
    }

    /**
     * Creates or gets existing wrapper.
     * @param apiObject the bound object instance
     * @param detached the flag which indicates if the instance would be detached (primarily)
     * @return the wrapper of the object
     */
    public static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> W getInstance(T apiObject, boolean detached) {
        W persistentWrapper = null;
        final Class<T> apiClass = apiObject.getAPIClass();
        final Class<W> wrapperClass = findWrapperClass(apiClass);

        if (wrapperClass == null) {
            throw new IllegalArgumentException(
                    ObjectEvent.decodeString("") + apiObject.getPOID());
        }
        else {
            ObjectEventBroker objectEventBroker = (ObjectEventBroker) ApplicationContext.getInstance().getEntryOfType(ApplicationContext.Properties.OBJECT_EVENT_BROKER, ObjectEventBroker.class);

            if (objectEventBroker != null) {
                persistentWrapper = (W) objectEventBroker.getInstance(apiObject.getPOID());
                if (persistentWrapper!=null) return persistentWrapper;
            }

            ObjectManager manager = ObjectManager.lookupManagerByObject(apiObject);

            try {
                final Constructor<W> constructor;
                if (!detached && manager == null) {
                    constructor = wrapperClass.getConstructor(new Class[] { apiClass, boolean.class,
                            Object[].class });
                    persistentWrapper = constructor.newInstance(new Object[] { apiObject, false,
                            new Object[] { objectEventBroker } });
                } else {
                    constructor = wrapperClass.getConstructor(new Class[] { apiClass,
                        ObjectManager.class, Object[].class });
                    persistentWrapper = constructor.newInstance(new Object[] { apiObject, manager,
                            new Object[] { objectEventBroker } });
                }
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                throw new IllegalStateException(ObjectFactory.decodeText("") + wrapperClass.getName(), e);
            }
        }

        if (logger.isDebugEnabled())
            logger.debug(ObjectEvent.decodeString("") + apiObject + ObjectFactory.decodeText("")
                            + (detached?ObjectEvent.decodeString(""):ObjectFactory.decodeText(""))
                            + ObjectEvent.decodeString("") + persistentWrapper.getPOID());

        return persistentWrapper;
    }

    /**
     * Locates wrapper class based on the object class, searching its superclasses and interfaces.
     * @param classOfObject the class for which wrapper is to be found
     * @return wrapper class or null
     */
    private static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> Class<W> findWrapperClass(
            Class<T> classOfObject) throws IllegalArgumentException {
        Class<W> wrapperClass = null;
        Queue<Class> lookupQueue = new LinkedList<>();
        lookupQueue.add(classOfObject);

        while (wrapperClass == null && !lookupQueue.isEmpty()) {
            Class<T> lookupClass = lookupQueue.remove();
            if (BoundObjectInstance.class.isAssignableFrom(lookupClass) &&
                    (wrapperClass = lookupWrapperClass(lookupClass)) == null) {
                Class superClass = lookupClass.getSuperclass();
                if (superClass == null)
                    lookupQueue.addAll(Arrays.asList(lookupClass.getInterfaces()));
                else
                    lookupQueue.add(superClass);
            }
        }

        return wrapperClass;
    }

    private static <T extends BoundObjectInstance, W extends PersistentObjectWrapper<T>> Class<W> lookupWrapperClass(
            Class lookupClass) {
        for (String wrapperPackage: wrapperPackages) {
            try {
                return (Class<W>) Class.forName(  wrapperPackage + ObjectFactory.decodeText("") + lookupClass.getSimpleName() 
                        + ObjectEvent.decodeString(""));
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }

        return null;
    }

    public static Class getAPIClassName(Class<? extends ObjectWrapper> aWrapperClass) {
        String wrapperSimpleName = aWrapperClass.getSimpleName();

        if (!wrapperSimpleName.endsWith(ObjectEvent.decodeString(""))) {
            return null;
        } else {
            String className = ErmFactory.class.getPackage().getName() + ObjectFactory.decodeText("")
                    + wrapperSimpleName.substring(0,
                            wrapperSimpleName.length() - ObjectEvent.decodeString("").length());
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Appends a package in which wrapper classes are looked up.
     */
    public static void appendWrapperPackage(Package aPackage) {
        wrapperPackages.add(Objects.requireNonNull(aPackage).getName());
    }

    public static Set<String> getWrapperClassNames(Set<Class> classes) {
        return classes.stream().map(WrapperFactory::lookupWrapperClass)
                .filter(aWrapperClass -> aWrapperClass != null)
                .map(Class::getName).collect(Collectors.toSet());
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
