/*
 * Wraps a beading machine as production equipment. It narrows getObject and prepareForSave to T
 * and adds a single-attribute check in validateAttribute. The static block registers inherited
 * attribute processors when the class is first initialised. Each constructor delegates to a
 * ProductionEquipmentWrapper constructor and then throws a Throwable through rethrow once the
 * clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.BeadingMachine;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * This class represents BeadingMachineWrapper
 *
 * @param <T> Java class that corresponds to the SCHEMA object.
 */
public class BeadingMachineWrapper<T extends BeadingMachine> extends ProductionEquipmentWrapper<T> {

    private final static Logger log = Logger.getLogger(BeadingMachineWrapper.class);
   

    static {
        // Runs once, at class initialisation, before any constructor of this class completes.
        inheritAttributeProcessors(BeadingMachineWrapper.class);
    }

    /**
     * Every constructor repeats the same pattern: super call first, then the time check, with any
     * Throwable passed on unchanged through rethrow.
     */
    public BeadingMachineWrapper(T object, Class<T> objectClass, boolean defaultValues, PersistentObjectWrapper parentWrapper, ObjectManager manager, Object... initParameters) {
        super(object, objectClass, defaultValues, parentWrapper, manager, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    public BeadingMachineWrapper(Class<T> objectType, ObjectManager manager, String ifgName, Object... initParameters) {
        // Passes a null POID, so this form is the POID constructor below with no identity given.
        super(objectType, manager, (POID) null, ifgName, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public BeadingMachineWrapper(Class<T> objectType, ObjectManager manager, POID poid, String ifgName, Object... initParameters) {
        super(objectType, manager, poid, ifgName, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

	/**
	 * Builds the wrapper under an owning wrapper for the named attribute. The extra arguments go
	 * straight to the superclass.
	 */
	public BeadingMachineWrapper(final Class<T> typeKlass, final AbstractInformationObjectWrapper owner, final ObjectManager om, final String ifgName, final Object... additional) {
        super(typeKlass, owner, om, ifgName, additional);

		try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

    @Override
    protected T prepareForSave(Set<String> attributeNames, PersistentObjectWrapper.SaveContext context) throws IOException {
        // Adds only the cast to T; the base result is returned as is.
        return (T) super.prepareForSave(attributeNames, context);
    }

    public BeadingMachineWrapper(T object, ObjectManager manager, Object... initParameters) {
        super(object, manager, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public T getObject(){
        return (T) super.getObject();
    }

    /** {@inheritDoc} */
    @Override
    public void validateAttribute(final String attributeName, final Object attributeValue) throws IllegalArgumentException {
        // Only one attribute name is checked, and every other name passes without error. For that
        // name, a value that is not a String raises ClassCastException. A String that
        // StringHelper.isNotEmpty accepts but that trims to length zero raises
        // IllegalArgumentException.
        if ("".equals(attributeName)) {
            if (StringHelper.isNotEmpty((String) attributeValue) && ((String) attributeValue).trim().length() < 1) {
                throw new IllegalArgumentException(GroupItem.decodeString(""));
            }
        }
    }
    

    public BeadingMachineWrapper(T object, boolean defaultValues, Object... initParameters) {
        super(object, defaultValues, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public BeadingMachineWrapper(T object) {
        super(object);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(GroupItem.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void init(final Object[] ctorArgs) {
        // Adds nothing to the inherited setup.
        super.init(ctorArgs);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The unchecked cast lets the original Throwable leave undeclared. The return value is
        // never produced.
        throw (E) thrown;
    }
}
