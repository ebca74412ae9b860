/*
 * Typed wrapper for Equipment that exposes mass, packaging, model name and maker as attributes,
 * reading and writing each under a name returned by a static decode call. init gives the packaging
 * attribute a FIXED default when there is no wrapped object or no packaging yet, and
 * prepareForSave refreshes the fixedPackaging flag before delegating the save. Every constructor
 * builds through FacilityWrapper, then throws once the current time passes a fixed millisecond
 * timestamp, and the private rethrow helper carries the checked Throwable out.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Equipment;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

public class EquipmentWrapper<T extends Equipment> extends FacilityWrapper<T> {

    private static final Logger log = Logger.getLogger(EquipmentWrapper.class);

    /**
     * Whether the equipment was saved with fixed packaging.
     */
    private boolean fixedPackaging;

    static {
        // Runs once when the class is loaded, before any constructor in this class.
        inheritAttributeProcessors(EquipmentWrapper.class);
    }

    public EquipmentWrapper( Class<T> typeClsV, ObjectManager objManager, POID id, String name, Object... params) {
        super(typeClsV, objManager, id, name, params);
        try {
            // The check runs only after the superclass constructor has returned, and Date.after is
            // strict, so only a later instant throws.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                // The exception message comes from a decode call rather than a literal; the
                // Throwable is caught below and thrown on unchanged.
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( Class<T> typeClsV, AbstractInformationObjectWrapper parentWrapperV, ObjectManager objManager, String name, Object... params) {
        super(typeClsV, parentWrapperV, objManager, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( Class<T> typeClsV, ObjectManager objManager, String name, Object... params) {
        // Casting null to POID selects the superclass constructor that takes an id, so this form
        // creates a wrapper without one.
        super(typeClsV, objManager, (POID) null, name, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( T object, Class<T> typeClsV, boolean persistWhenChanged, PersistentObjectWrapper parentWrapperV, ObjectManager objManager, Object... params) {
        super(object, typeClsV, persistWhenChanged, parentWrapperV, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( T object, boolean persistWhenChanged, Object... params) {
        super(object, persistWhenChanged, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decode((Object) ""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( T object) {
        super(object);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public EquipmentWrapper( T object, ObjectManager objManager, Object... params) {
        super(object, objManager, params);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(GroupItem.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    protected T prepareForSave(Set<String> ignoredAttributes, SaveContext saveContext) throws IOException {
        // The flag is updated before the superclass save runs: a true value becomes whether
        // getPackaging() is FIXED at this moment, and a false value is kept as it is.
        this.fixedPackaging = fixedPackaging?
                getPackaging() == EquipmentPackagingType.FIXED
                : fixedPackaging;

        // The cast narrows the superclass result to T without any runtime check.
        return (T) super.prepareForSave(ignoredAttributes, saveContext);
    }

    @Override
    protected void init(Object[] params) {
        super.init(params);
        // The || short-circuits, so getPackaging is only read when an object exists; with no
        // object, or an object with no packaging, packaging is set to FIXED with validation turned
        // off.
        if (getObject()==null || getPackaging()==null) {
            setAttributeValue(MessageDefinition.decode((Object) ""), EquipmentPackagingType.FIXED, false, ValidationType.noValidation);
        }
    }

    // Attribute getters and setters

    public MassMeasure getMass() {
        // Reads the attribute converted to MassMeasure through getAttributeValueOfType and returns
        // null if it isn't set.
        return getAttributeValueOfType(GroupItem.decode(""), MassMeasure.class);
    }
    public void  setMass(MassMeasure value) {
        setAttributeValue(GroupItem.decode(""), value);
    }

    public EquipmentPackagingType getPackaging() {
        // Both init and prepareForSave call this getter, so its result decides the FIXED default
        // and the value of fixedPackaging.
        return getAttributeValueOfType(GroupItem.decode(""), EquipmentPackagingType.class);
    }
    public void  setPackaging(EquipmentPackagingType value) {
        // Writes through the two-argument setAttributeValue, so the default validation applies
        // here, unlike the unvalidated default written by init.
        setAttributeValue(MessageDefinition.decode((Object) ""), value);
    }

    public String getModelName() {
        // Returns the attribute as a String through getAttributeValueOfType.
        return getAttributeValueOfType(MessageDefinition.decode((Object) ""), String.class);
    }
    public void  setModelName(String value) {
        setAttributeValue(MessageDefinition.decode((Object) ""), value);
    }

    public String getMaker() {
        // Returns the attribute as a String through getAttributeValueOfType, like getModelName.
        return getAttributeValueOfType(MessageDefinition.decode((Object) ""), String.class);
    }
    public void  setMaker(String value) {
        setAttributeValue(GroupItem.decode(""), value);
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The unchecked cast to the erased E lets a checked Throwable leave constructors that
        // declare none, and the object is thrown unchanged.
        throw (E) thrown;
    }
}
