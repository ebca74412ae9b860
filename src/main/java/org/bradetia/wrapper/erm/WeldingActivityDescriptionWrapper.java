/*
 * Wraps welding activity descriptions as a subtype of the general activity description wrapper.
 * The class adds no behaviour of its own. The static block links it to its supertype's attribute
 * processors once, when the class is first initialized. Every constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package org.bradetia.wrapper.erm;


import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.WeldingActivityDescription;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wraps the description of a welding activity (the activity descriptions of an activity template
 * are wrapped by the wrapper of their type).
 *
 * @param <T> the type of the wrapped description
 */
public class WeldingActivityDescriptionWrapper<T extends WeldingActivityDescription> extends ActivityDescriptionWrapper<T> {

    /**
     * Class-specific logger; nothing in this class writes to it.
     */
    private static final Logger log = Logger.getLogger(WeldingActivityDescriptionWrapper.class);

    static {
        // Runs once at class initialization, so it takes effect before the first constructor of
        // this class can run.
        inheritAttributeProcessors(WeldingActivityDescriptionWrapper.class);
    }

    /**
     * Wraps an existing description; editable and the parent wrapper are handled entirely by the
     * superclass.
     */
    public WeldingActivityDescriptionWrapper(T description, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(description, type, editable, parentWrapper, objectManager, args);
    }

    /**
     * Creates a new description of the given type under a parent wrapper, named by name.
     */
    public WeldingActivityDescriptionWrapper(Class<T> type, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String name, Object... args) {
        super(type, parentWrapper, objectManager, name, args);
    }

    /**
     * Loads the description identified by the POID through the object manager.
     */
    public WeldingActivityDescriptionWrapper(Class<T> type, ObjectManager objectManager, POID poid, Object... args) {
        super(type, objectManager, poid, args);
    }

    public WeldingActivityDescriptionWrapper(Class<T> type, ObjectManager objectManager, String name, Object... args) {
        super(type, objectManager, name, args);
    }

    public WeldingActivityDescriptionWrapper(T description, ObjectManager objectManager, Object... args) {
        super(description, objectManager, args);
    }

    public WeldingActivityDescriptionWrapper(T description, boolean editable, Object... args) {
        super(description, editable, args);
    }

    public WeldingActivityDescriptionWrapper(T description) {
        super(description);
    }
}
