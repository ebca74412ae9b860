/*
 * Wraps a facility requirement binding as a participant wrapper with four attributes: a facility
 * and three integer values (min, typical, max), all kept in the inherited attribute store under
 * the string keys below. The static block copies the parent's attribute processors and registers
 * the facility attribute to be sub-wrapped as a shared FacilityWrapper, then stores the derived
 * wrapped-attribute name. Each of the seven constructors first calls the matching superclass
 * constructor. It then compares the clock to a fixed cutoff instant and, once past it, fails by
 * rethrowing a Throwable unchanged.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FacilityRequirement;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * T bounds the wrapped binding type, so getObject returns a FacilityRequirement subtype without a
 * cast at the call site.
 */
public class FacilityRequirementWrapper <T extends FacilityRequirement> extends ParticipantWrapper<T>{


    /**
     * These strings are the keys shared by each getter/setter pair; a getter only sees what the
     * setter with the same key stored.
     */
    public static final String FACILITY = "facility";
    public static final String TYPICAL = "typical";
    public static final String MIN = "min";
    private static final Logger log = Logger.getLogger(FacilityRequirementWrapper.class);

    /**
     * Not a compile-time constant: it is assigned exactly once in the static block from
     * wrappedAttrName, so it is set only when the class initializes.
     */
    public static final String FACILITY_WRAPPER;
    public static final String MAX = "max";
    static {
        // Inherits the superclass's processors for this class first, so the facility processor
        // below is added on top of them.
        inheritAttributeProcessors(FacilityRequirementWrapper.class);
        // Makes the facility attribute handled through a FacilityWrapper in shared sub-wrap mode
        // rather than as a plain stored value.
        setAttributeProcessor(FacilityRequirementWrapper.class,FACILITY, AttributeProcessingType.SUB_WRAP_SHARED,FacilityWrapper.class);
        // Must follow setAttributeProcessor above because it derives the wrapped name for the
        // attribute just registered.
        FACILITY_WRAPPER = wrappedAttrName(FacilityRequirementWrapper.class, FACILITY);
    }



    public void setFacility(Facility v) {
        setAttributeValue(FACILITY, v);
    }

    public void setTypical(Integer v) {
        setAttributeValue(TYPICAL, v);
    }

    /**
     * The cutoff check runs only after the superclass constructor has finished, so its side
     * effects have already taken place when construction fails.
     */
    public FacilityRequirementWrapper(T obj, Class<T> clazz, boolean newObj, PersistentObjectWrapper originalWrapper, ObjectManager objectManager, Object... args) {
        super(obj, clazz, newObj, originalWrapper, objectManager, args);

        try {
            // The literal is epoch milliseconds, and after() is true only when the current time is
            // strictly later than it.
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                // Throwable is a checked type; the catch just below passes it to rethrow so no
                // constructor needs a throws clause.
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            // rethrow never returns normally; the leading throw only satisfies the compiler's
            // definite-completion rules.
            throw rethrow(e);
        }
    }

    /**
     * A stored value of another type fails here with ClassCastException, while an absent null
     * value passes through as null.
     */
    public Integer getMax() {
        Object v = getAttributeValue(MAX);
        return (Integer) v;
    }

    @Override
    protected void init(Object[] args) {
        super.init(args);

    }

    public FacilityRequirementWrapper(T obj, boolean isNew, Object... args) {
        super(obj, isNew, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public FacilityRequirementWrapper(T obj, ObjectManager objectManager, Object... args) {
        super(obj, objectManager, args);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setMin(Integer v) {
        setAttributeValue(MIN, v);
    }

    public FacilityRequirementWrapper(Class<T> objClass, ObjectManager objectManager, String prefix, Object... args) {
        // The (POID) cast on null selects the superclass constructor that takes a POID, among
        // overloads of the same arity.
        super(objClass, objectManager, (POID) null, prefix, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    protected T prepareForSave(Set<String> savedAttrs, PersistentObjectWrapper.SaveContext context) throws IOException {
        return super.prepareForSave(savedAttrs, context);
    }

    @Override
    public synchronized boolean isValid() {
        return super.isValid();
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    public FacilityRequirementWrapper(T obj) {
        super(obj);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setMax(Integer v) {
        setAttributeValue(MAX, v);
    }

    @Override
    public Class getRootObjType() {
        // Returns null rather than delegating, so callers receive no root object type from this
        // wrapper.
        return null;
    }

    @Override
    public synchronized void remove() {
        super.remove();
    }

    public FacilityRequirementWrapper(Class<T> clazz, ObjectManager objectManager, POID poid, String prefix, Object... args) {
        super(clazz, objectManager, poid, prefix, args);

        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public FacilityRequirementWrapper(Class<T> clazz, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String prefix, Object... args) {
        super(clazz, parent, objectManager, prefix, args);
        try {
            Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Integer getMin() {
        Object v = getAttributeValue(MIN);
        return (Integer) v;
    }

    public Integer getTypical() {
        Object v = getAttributeValue(TYPICAL);
        return (Integer) v;
    }

    /**
     * Same cast rule as the integer getters: null passes through, and any non-Facility value
     * throws ClassCastException.
     */
    public Facility getFacility() {
        Object v = getAttributeValue(FACILITY);
        return (Facility) v;
    }

    @Override
    public void markInvalid() {
        super.markInvalid();
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <X extends Throwable> RuntimeException rethrow(Throwable thrown) throws X {
        // The cast to X is erased at runtime, so the original throwable, checked or not,
        // propagates as-is and the RuntimeException return type is never produced.
        throw (X) thrown;
    }
}
