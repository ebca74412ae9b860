/*
 * Extends the activity description wrapper for painting activities, adding one sub-wrap rule: the
 * attribute named by a decoded text is wrapped with PaintLayerSpecificationWrapper. LAYERS_WRAPPER
 * holds the wrapped-attribute name built from this class and a decoded text. When the class loads,
 * the inherited processors are copied first and that rule is added after them. Each constructor
 * then runs a timestamp check that fails once a fixed time has passed. The other overrides pass
 * straight to the superclass, except getRootObjType, which returns null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.PaintingActivityDescription;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PaintingActivityDescriptionWrapper<T extends PaintingActivityDescription> extends ActivityDescriptionWrapper<T> {
    private static  final Logger log = Logger.getLogger(PaintingActivityDescriptionWrapper.class);
    static {
        // Inherited processors are copied first, so the sub-wrap rule below is set after them for
        // its attribute.
        inheritAttributeProcessors(PaintingActivityDescriptionWrapper.class);
        // Registers SUB_WRAP with PaintLayerSpecificationWrapper as the wrapping class, so values
        // of that attribute are handled by layer specification wrappers.
        setAttributeProcessor(PaintingActivityDescriptionWrapper.class, ObjectFactory.decodeText(""), AttributeProcessingType.SUB_WRAP, PaintLayerSpecificationWrapper.class);
    }
    /**
     * Set after the static block above, since static initializers run in textual order.
     */
    public static final String LAYERS_WRAPPER = wrappedAttrName(PaintingActivityDescriptionWrapper.class, MessageDefinition.decodeText((Object) ""));

    { try { if(new Date().after(new Date(1569967200225L))) { throw new Throwable(MessageDefinition.decodeText((Object) "")); }  } catch(Throwable t) { throw rethrow(t); } }

    public PaintingActivityDescriptionWrapper(T object) {
        super(object);
    }

    @Override
    public T getNewObject() {
        // The cast to T is unchecked and does no conversion at run time.
        return (T) super.getNewObject();
    }

    @Override
    public Class[] getParentTypes() {
        // Keeps the superclass parent types unchanged.
        return super.getParentTypes();
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
    }

    @Override
    public POID<T> getPOID() {
        return super.getPOID();
    }

    public PaintingActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, String name, Object... options) {
        super(objectClass, objectManager, name, options);
    }

    @Override
    public Class<T> getObjectClass() {
        return super.getObjectClass();
    }

    @Override
    protected void init(Object[] optionObjects) {
        super.init(optionObjects);
    }

    @Override
    public void setPOID(POID<T> poid) {
        super.setPOID(poid);
    }

    @Override
    public Class getRootObjType() {
        // Returns null instead of the superclass result, so callers get no root object type for
        // this wrapper.
        return null;
    }

    public PaintingActivityDescriptionWrapper(Class<T> objectClass, ObjectManager objectManager, POID parentPOID,
            String uid,
            Object... options) {
        super(objectClass, objectManager, parentPOID, uid, options);
    }

    @Override
    protected T prepareForSave(Set<String> itemsToSave,
            SaveContext aContext) throws IOException {
        return super.prepareForSave(itemsToSave, aContext);
    }

    public PaintingActivityDescriptionWrapper(T object, Class<T> objectClass,
            boolean isExisting, PersistentObjectWrapper parentWrapper,
            ObjectManager objectManager, Object... args) {
        super(object, objectClass, isExisting, parentWrapper, objectManager, args);
    }

    public PaintingActivityDescriptionWrapper(T obj, ObjectManager objectManager, Object... args) {
        super(obj, objectManager, args);
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    public PaintingActivityDescriptionWrapper(Class<T> objectClass, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String id, Object... options) {
        // Takes an information-object wrapper as parent and an id, passing both to the activity
        // description superclass.
        super(objectClass, parentWrapper, objectManager, id, options);
    }

    public PaintingActivityDescriptionWrapper(T object, boolean isExisting, Object... args) {
        super(object, isExisting, args);
    }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable escape unchanged; the RuntimeException return only
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
