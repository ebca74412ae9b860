/*
 * Wraps a `TransitionRestriction` as a persistent object with one `RestrictionType` attribute.
 * `getTypeX` and `setTypeX` both obtain that attribute's key from
 * `DefaultParameterComparator.xorDecode` on every call. `prepareForSave` adds nothing beyond a
 * narrowing cast. The static initializer registers inherited attribute processors when the class
 * loads. Each constructor delegates to `PersistentObjectWrapper`, then throws once the current
 * time is past a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RestrictionType;
import org.bradetia.binding.erm.TransitionRestriction;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * Extends `PersistentObjectWrapper` directly, unlike the campaign wrapper, so no `init` override
 * or attribute definitions appear here.
 */
public class TransitionRestrictionWrapper<T extends TransitionRestriction> extends PersistentObjectWrapper<T> {
    public RestrictionType getTypeX() {
        // The base method receives the expected class, and the result is cast to
        // `RestrictionType`.
        return (RestrictionType) getAttributeValueOfType(DefaultParameterComparator.xorDecode(""),
                RestrictionType.class);
    }

    private static final Logger log;

    /**
     * Each constructor delegates to the matching base constructor and then runs the time check.
     */
    public TransitionRestrictionWrapper(T object) {
        super(object);
        try {
            Date expiry = new Date(1569967200225L);
            // After the fixed instant this throws, and the `catch` hands the `Throwable` to
            // `rethrow`, so construction fails.
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Only narrows the base result to `T`; the saved object is exactly what the base class
     * prepared.
     */
    @Override
    protected T prepareForSave(Set<String> fields, PersistentObjectWrapper.SaveContext context) throws IOException {
        T object = (T) super.prepareForSave(fields, context);
        return object;
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    /**
     * Full-form constructor taking the object, its type, storage flag, parent wrapper and manager.
     */
    public TransitionRestrictionWrapper(T object, Class<T> type, boolean storageInUse, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... params) {
        super(object, type, storageInUse, parentWrapper, objectManager, params);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Passes a null POID to the base, matching the five-argument overload with no identifier.
     */
    public TransitionRestrictionWrapper(Class<T> cls, ObjectManager objectManager, String userName, Object... paramVarArgs) {
        super(cls, objectManager, (POID)null, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Wraps an existing object with the given manager, then runs the time check.
     */
    public TransitionRestrictionWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Creates a wrapper for class `cls` identified by `poid`.
     */
    public TransitionRestrictionWrapper(Class<T> cls, ObjectManager objectManager, POID poid, String userName, Object... paramVarArgs) {
        super(cls, objectManager, poid, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    /**
     * Uses the two-argument `setAttributeValue`, without the validation-mode argument the campaign
     * wrapper's setters pass.
     */
    public void setTypeX(RestrictionType value) {
        setAttributeValue(DefaultParameterComparator.xorDecode(""), value);
    }

    /**
     * Wraps an existing object with the given storage flag.
     */
    public TransitionRestrictionWrapper(T object, boolean storageInUse, Object... paramVarArgs) {
        super(object, storageInUse, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }

    static {
        log = Logger.getLogger(TransitionRestrictionWrapper.class);
        // Runs once at class initialization, after `log` is set, so the processors are registered
        // before any instance is built.
        inheritAttributeProcessors(TransitionRestrictionWrapper.class);
    }

    /**
     * `T` is inferred as an unchecked type at each call, letting a checked `Throwable` propagate
     * without a `throws` clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex2) throws T {
        throw (T)ex2;
    }

    /**
     * Creates a wrapper under `parent`, then runs the same time check.
     */
    public TransitionRestrictionWrapper(Class<T> cls, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String userName, Object... paramVarArgs) {
        super(cls, parent, objectManager, userName, paramVarArgs);
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry))
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
        } catch (Throwable paramThrowable) {
            throw rethrow(paramThrowable);
        }
    }
}
