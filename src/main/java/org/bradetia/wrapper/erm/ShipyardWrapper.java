/*
 * Wraps a Shipyard for the attribute-wrapper framework, registering its one sub-wrapped attribute
 * as a LocalityWrapper and exposing the derived attribute names as constants. Picking a location
 * is delegated to a PickLocationHandler that must be set first. Every constructor calls its
 * superclass constructor and then runs the same licence check, rethrowing the failure unchecked
 * through sneakyThrow, so an expired licence stops any instance from being returned.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ShipyardWrapper<T extends Shipyard> extends AbstractInformationObjectWrapper<T> {
    // Attribute processors are registered before the attribute names below are built.
    static {
        // Copies the processors already registered for the superclass chain before this class adds
        // its own; static blocks and static fields run in text order, so this block finishes
        // before the name constants below are computed.
        inheritAttributeProcessors((Class) ShipyardWrapper.class);
        // The decoded attribute is processed as SUB_WRAP, meaning its value is wrapped in a
        // LocalityWrapper rather than exposed directly.
        setAttributeProcessor(ShipyardWrapper.class, MessageDefinition.decodeText((Object) ""), AttributeProcessingType.SUB_WRAP, LocalityWrapper.class);
    }

    /**
     * Name under which the LocalityWrapper sub-wrapper itself is reached.
     */
    public static final String LOCALITY_WRAPPER = wrappedAttrName(ShipyardWrapper.class, EntityBase.decodeString(""));
    /**
     * Each of these flattened names is built by flattenedAttrName from two parts, the first
     * identifying the sub-wrapped attribute and the second one of its properties.
     */
    public static final String LOCALITY_LOCALITYNAME = flattenedAttrName(ShipyardWrapper.class, MessageDefinition.decodeText((Object) ""), "");
    public static final String LOCALITY_STREETADDRESS = flattenedAttrName(ShipyardWrapper.class, EntityBase.decodeString(""), "");
    public static final String LOCALITY_STATEORPROVINCENAME = flattenedAttrName(ShipyardWrapper.class, MessageDefinition.decodeText((Object) ""), "");
    public static final String LOCALITY_GEOGRAPHICALPOSITION = flattenedAttrName(ShipyardWrapper.class, EntityBase.decodeString(""), MessageDefinition.decodeText((Object) ""));

    private static final Logger log = Logger.getLogger(ShipyardWrapper.class);

    /**
     * Stays null until setPickLocationHandler is called; pickLocation depends on it.
     */
    private PickLocationHandler pickLocationHandler;

    public void setPickLocationHandler(PickLocationHandler pickLocationHandler) {
        this.pickLocationHandler = pickLocationHandler;
    }

    /**
     * Throws UnsupportedOperationException while no handler is set; otherwise calls the handler
     * once and returns nothing itself.
     */
    public void pickLocation() {
        if (this.pickLocationHandler == null) {
            throw new UnsupportedOperationException(EntityBase.decodeString(""));
        }
        this.pickLocationHandler.handlePickLocation();
    }
    @Override
    public Class getRootObjType() {
        return null;
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * The superclass constructor has already run by the time the expiry check executes, so its
     * initialisation happens even when the check then throws.
     */
    public ShipyardWrapper(T object, ObjectManager objectMgr, Object... objects) {
        super(object, objectMgr);
        // Refuses to work after the licence expiry date.
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw keyword only marks the statement as ending the
            // catch block.
            throw sneakyThrow(throwable);
        }
    }

 @Override
 protected void init(Object[] attributes) {
   super.init(attributes);
 }

    @Override
    protected T prepareForSave(Set<String> fieldPropertyPath, PersistentObjectWrapper.SaveContext context) throws IOException {
        return super.prepareForSave(fieldPropertyPath, context);
    }

    /**
     * Same expiry check as the other constructors, run after the parent-aware superclass
     * constructor.
     */
    public ShipyardWrapper(T newObj, Class<T> objClass, boolean initialise, PersistentObjectWrapper wrapperParent, ObjectManager objectMgr, Object... attributes) {
        super(newObj, objClass, initialise, wrapperParent, objectMgr, attributes);
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Single-object form; applies the same post-construction expiry check.
     */
    public ShipyardWrapper(T object) {
        super(object);
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Passes the initialise flag and attributes straight to the superclass before the expiry
     * check.
     */
    public ShipyardWrapper(T object, boolean initialise, Object... attributes) {
        super(object, initialise, attributes);
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

 /**
  * Child form bound to a parent wrapper and property name; the expiry check follows as elsewhere.
  */
 public ShipyardWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String propertyName, Object... attrs) {
        super(objectClass, parent, objectManager, propertyName, attrs);
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ShipyardWrapper(Class<T> objectClass, ObjectManager objectManager, String objName, Object... attrs) {
        // Passes a null POID and puts objName in front of the attributes, so the superclass
        // receives objName as the first attribute.
        super(objectClass, objectManager, (POID) null, prependArg(objName, attrs));
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public ShipyardWrapper(Class<T> objectClass, ObjectManager objectManager, POID poid, String objName, Object... attrs) {
        // Same as the named constructor above, but with a caller-supplied POID instead of null.
        super(objectClass, objectManager, poid, prependArg(objName, attrs));
        try {
            final Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
