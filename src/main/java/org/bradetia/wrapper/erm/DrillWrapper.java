/*
 * Typed wrapper for Drill objects that adds no state of its own: every constructor passes its
 * arguments to CuttingEquipmentWrapper and then runs the same clock check as its sibling wrappers,
 * throwing once the current time passes a fixed millisecond timestamp. getObject and
 * prepareForSave narrow the superclass results to T by casting, and init only delegates. A private
 * rethrow helper lets the checked Throwable leave the constructors without being declared.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Drill;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class DrillWrapper<T extends Drill> extends CuttingEquipmentWrapper<T> {
    private static final Logger log = Logger.getLogger(DrillWrapper.class);

    static {
        // Runs once at class load, so it has already run by the time any DrillWrapper is
        // constructed.
        inheritAttributeProcessors(DrillWrapper.class);
    }

    public DrillWrapper(Class<T> typeClass, AbstractInformationObjectWrapper parentWrapper, ObjectManager objManager, String name, Object... params) {
        super(typeClass, parentWrapper, objManager, name, params);
        // The check runs only after the superclass constructor returns, and any Throwable raised
        // is thrown on unchanged through rethrow.
        try {
            Date date = new Date(1569967200225L);
            // Date.after is strict, so only an instant later than the timestamp throws.
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(Class<T> typeClass, ObjectManager objManager, POID id, String name, Object... params) {
        super(typeClass, objManager, id, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(Class<T> typeClass, ObjectManager objManager, String name, Object... params) {
        // The (POID) null cast selects the superclass constructor that takes an id, so this form
        // builds a wrapper with no id; an uncast null next to varargs could match more than one
        // overload.
        super(typeClass, objManager, (POID) null, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(T object, ObjectManager objManager, Object... params) {
        super(object, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(T object, Class<T> typeClass, boolean persist, PersistentObjectWrapper parentWrapper, ObjectManager objManager, Object... params) {
        super(object, typeClass, persist, parentWrapper, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public DrillWrapper(T object, boolean persistWhenChanged, Object... params) {
        super(object, persistWhenChanged, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    protected void init(Object[] params) {
        super.init(params);
    }

    @Override
    public T getObject() {
        // The cast is unchecked; a wrapped object that isn't a T only fails when the caller uses
        // the result as a T.
        return (T) super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> ignoredAttributes, SaveContext saveContext) throws IOException {
        // The attributes named in ignoredAttributes and the save context are passed through as
        // they are; this class adds nothing to the save.
        return (T) super.prepareForSave(ignoredAttributes, saveContext);
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // E is erased at runtime, so the cast does nothing and the original Throwable is thrown;
        // the return type exists only so callers can write throw rethrow(...).
        throw (E) thrown;
    }
}
