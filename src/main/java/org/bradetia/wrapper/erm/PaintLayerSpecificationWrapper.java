/*
 * Wraps a paint layer specification as a persistent object and copies the inherited attribute
 * processors when the class loads. Every constructor first runs an instance initializer that fails
 * once a fixed timestamp has passed; apart from that, each constructor and override hands straight
 * to PersistentObjectWrapper.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.PaintLayerSpecification;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class PaintLayerSpecificationWrapper<T extends PaintLayerSpecification> extends PersistentObjectWrapper<T> {
    private static final Logger log = Logger.getLogger(PaintLayerSpecificationWrapper.class);

    static {
        // Runs once when the class loads, before any instance exists, so the processors are in
        // place for the first wrapper.
        inheritAttributeProcessors(PaintLayerSpecificationWrapper.class);
    }

    {
        try {
            // Checked on every construction, ahead of the constructor body; after the fixed
            // timestamp each new wrapper fails with a fixed message.
            if (new Date().after(new Date(1569967200225L)))
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");

        } catch (Throwable t) {
            // Sends the checked Throwable on unchanged without a throws clause.
            throw rethrow(t);
        }
    }

    public PaintLayerSpecificationWrapper(Class<T> objectClass, ObjectManager objectManager, Object... options) {
        super(objectClass, objectManager, options);
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    @Override
    public T getNewObject() {
        return super.getNewObject();
    }

    public PaintLayerSpecificationWrapper(T object, Class<T> objectClass, boolean isExisting, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(object, objectClass, isExisting, parentWrapper, objectManager, args);
    }

    public PaintLayerSpecificationWrapper(T object, boolean isExisting, Object... args) {
        super(object, isExisting, args);
    }

    public PaintLayerSpecificationWrapper(T object) {
        super(object);
    }

    public PaintLayerSpecificationWrapper(ObjectManager objectManager, Object... args) {
        super(objectManager, args);
    }

    @Override
    protected T prepareForSave(Set<String> itemsToSave, SaveContext aContext) throws IOException {
        // Adds nothing to the superclass save preparation.
        return super.prepareForSave(itemsToSave, aContext);
    }

    public PaintLayerSpecificationWrapper(T object, ObjectManager objectManager, Object... args) {
        super(object, objectManager, args);
    }

    public PaintLayerSpecificationWrapper(Class<T> objectClass, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, String name, Object... options) {
        super(objectClass, parentWrapper, objectManager, name, options);
    }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the Throwable be thrown as is; the RuntimeException result is
        // never returned.
        throw (T) thrown;
    }
}
