/*
 * Creates one wrapper instance by reflection and publishes it as the task result. The constructors
 * and setters fill the fields, and evaluatePreCondition reports a missing class or object manager
 * through signalErrorCondition. execute picks a public constructor of the wrapper class from the
 * source it was given: a bound instance, a POID, a non-empty object name, or none. If the wrapper
 * class has no such constructor, it tries the class mapped to it in typeToWrapper with the same
 * parameter types. Each constructor ends with the same date check, and any Throwable raised in it
 * is rethrown unchecked through sneakyThrow.
 */
package org.bradetia.wrapper.tasks;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * T is the wrapper type cast into the result; the raw Enum is the first type argument of
 * FrameworkTask.
 */
public class LoadTask<T extends PersistentObjectWrapper> extends FrameworkTask<Enum, T> {

    /**
     * Passed as an argument to every reflective constructor call, so evaluatePreCondition demands
     * it whenever a class is set.
     */
    private ObjectManager objectManager;
    /**
     * When non-null, and no bound instance is set, it selects the POID constructor ahead of the
     * name-based one.
     */
    private POID poid;
    /**
     * When non-null, it takes precedence over the poid and objectName branches in execute.
     */
    private BoundObjectInstance boundInstance;
    private static final Logger logger = Logger.getLogger(LoadTask.class);
    /**
     * Chooses the name-based constructor only when poid is null and the name is not empty; in the
     * POID branch it is passed along even if null.
     */
    private String objectName;

    /**
     * Returns the field itself, so changes made through it affect later execute calls.
     */
    public Map<Class, Class<T>> getTypeToWrapper() {
        return typeToWrapper;
    }

    /**
     * Serves three roles: the class whose constructor is looked up, the key into typeToWrapper,
     * and the first argument to the non-bound constructors, even when an alternate class is built.
     */
    private Class wrapperClass;
    /**
     * Passed as the trailing Object[] argument of every constructor call, as null if never set.
     */
    private Object[] args;
    /**
     * Starts as an empty map, so the lookup in execute yields null and no alternate is tried until
     * a mapping is supplied.
     */
    private Map<Class, Class<T>> typeToWrapper = new HashMap<>();

    /**
     * The cast to Class routes the call through the (Class, ObjectManager) constructor and on to
     * the POID constructor, so the manager is stored there; the class and bound instance are set
     * afterwards. The date check runs three times along this chain.
     */
    public LoadTask(Class<T> wrapperClass, BoundObjectInstance boundInstance, ObjectManager objectManager) {
        this((Class) null, objectManager);
        try {
            this.boundInstance = boundInstance;
            this.wrapperClass = wrapperClass;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Leaves every field at its default, so evaluatePreCondition stops at its first check unless
     * the fields are filled in first.
     */
    public LoadTask() {
        super();
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every other constructor except the no-arg one ends up here; it accepts any ObjectWrapper
     * subclass, not only T.
     */
    public LoadTask(Class<? extends ObjectWrapper> wrapperClass, ObjectManager objectManager, POID poid) {
        super();
        try {
            this.wrapperClass = wrapperClass;
            this.objectManager = objectManager;
            this.poid = poid;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean evaluatePreCondition() {
        // This check comes first, so a task built around a bound instance also needs a class.
        if (wrapperClass == null) {
            signalErrorCondition(new ParameterNullException(FileDefinition.decode("")));
            return false;
        }
        if (boundInstance == null && wrapperClass == null) {
            signalErrorCondition(new ParameterNullException(FileDefinition.decode("")));
            return false;
        }
        // wrapperClass is non-null by this point, so an object manager is always required. For
        // example, LoadTask(cls, bound) stores a null manager and fails here unless
        // setObjectManager is called.
        if (wrapperClass != null && objectManager == null) {
            signalErrorCondition(new ParameterNullException(FileDefinition.decode("") + wrapperClass.getSimpleName() + FileDefinition.decode("")));
            return false;
        }
        return super.evaluatePreCondition();
    }

    /**
     * The given map replaces the default empty one, making its classes the fallbacks for
     * wrapperClass.
     */
    public LoadTask(Class<T> wrapperClass, ObjectManager objectManager, Map<Class, Class<T>> typeToWrapper) {
        this(wrapperClass, objectManager, (POID) null);
        try {
            this.typeToWrapper = typeToWrapper;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Only a non-empty name later selects the (Class, ObjectManager, String, Object[])
     * constructor, and only while poid stays null.
     */
    public LoadTask(Class<T> wrapperClass, ObjectManager objectManager, String objectName) {
        this(wrapperClass, objectManager, (POID) null);
        try {
            this.objectName = objectName;
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void execute() throws Throwable {
        // Looked up once, before any branch; null means a missing constructor ends the task with
        // an error.
        Class alternate = typeToWrapper.get(wrapperClass);
        Object wrapperInstance = null;
        Constructor c;
        try {
            // Branch order: a bound instance wins, then a POID, then a non-empty name, then the
            // plain form. For example, poid null and objectName "x" lead to calling (wrapperClass,
            // objectManager, "x", args) on the four-parameter constructor.
            if (wrapperClass != null && boundInstance == null) {
                if (poid != null) {
                    try {
                        c = wrapperClass.getConstructor(Class.class, ObjectManager.class, POID.class, String.class, Object[].class);
                    } catch (NoSuchMethodException ex) {
                        // Returning here skips setResult, unlike the failures caught further down.
                        if (alternate == null) {
                            signalErrorCondition(new IllegalStateException(FileDefinition.decode("") + wrapperClass));
                            return;
                        }
                        // If the alternate also lacks this constructor, its NoSuchMethodException
                        // goes to the outer catch instead of the inner one.
                        c = alternate.getConstructor(Class.class, ObjectManager.class, POID.class, String.class, Object[].class);
                    }
                    // The alternate's constructor receives the requested wrapperClass as its first
                    // argument, not its own class.
                    wrapperInstance = c.newInstance(wrapperClass, objectManager, poid, objectName, args);
                } else {
                    if (StringHelper.isNotEmpty(objectName)) {
                        try {
                            c = wrapperClass.getConstructor(Class.class, ObjectManager.class, String.class, Object[].class);
                        } catch (NoSuchMethodException ex) {
                            if (alternate == null) {
                                signalErrorCondition(new IllegalStateException(FileDefinition.decode("") + wrapperClass));
                                return;
                            }
                            c = alternate.getConstructor(Class.class, ObjectManager.class, String.class, Object[].class);
                        }
                        wrapperInstance = c.newInstance(wrapperClass, objectManager, objectName, args);
                    } else {
                        try {
                            c = wrapperClass.getConstructor(Class.class, ObjectManager.class, Object[].class);
                        } catch (NoSuchMethodException ex) {
                            if (alternate == null) {
                                signalErrorCondition(new IllegalStateException(FileDefinition.decode("") + wrapperClass));
                                return;
                            }
                            c = alternate.getConstructor(Class.class, ObjectManager.class, Object[].class);
                        }
                        wrapperInstance = c.newInstance(wrapperClass, objectManager, args);
                    }
                }
            } else if (boundInstance != null) {
                try {
                    // getConstructor matches declared parameter types exactly, so the wrapper must
                    // declare the API class itself as its first parameter, not a supertype of it.
                    c = wrapperClass.getConstructor(boundInstance.getAPIClass(), ObjectManager.class, Object[].class);
                } catch (NoSuchMethodException ex) {
                    if (alternate == null) {
                        signalErrorCondition(new IllegalStateException(FileDefinition.decode("") + wrapperClass));
                        return;
                    }
                    c = alternate.getConstructor(boundInstance.getAPIClass(), ObjectManager.class, Object[].class);
                }
                // The BoundObjectInstance itself is passed where the API class is declared; if it
                // is not an instance of that class, newInstance throws IllegalArgumentException,
                // which is caught below.
                wrapperInstance = c.newInstance(boundInstance,objectManager, args);
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException ex) {
            // After signalling, control falls through, and setResult is called with null.
            signalErrorCondition(ex);
        }
        // The cast is unchecked because T is erased; a mismatched type surfaces only where a
        // caller uses the result.
        setResult((T) wrapperInstance);
    }

    public LoadTask(Class<T> wrapperClass, ObjectManager objectManager) {
        this(wrapperClass, objectManager, (POID) null);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores a null object manager, so evaluatePreCondition fails unless setObjectManager is
     * called first.
     */
    public LoadTask(Class<T> wrapperClass, BoundObjectInstance boundInstance) {
        this(wrapperClass, boundInstance, (ObjectManager) null);
        try {
            // refuses to work after a fixed expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(FileDefinition.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * Replacing the map affects only execute calls made after this point.
     */
    public void setTypeToWrapper(Map<Class, Class<T>> typeToWrapper) {
        this.typeToWrapper = typeToWrapper;
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so the original Throwable propagates unchanged. The
        // declared return type lets callers write "throw sneakyThrow(...)" so the compiler sees
        // the branch end.
        throw (E) thrown;
    }
}
