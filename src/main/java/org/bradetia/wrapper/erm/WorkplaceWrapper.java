/*
 * Adapts a Workplace bound object to the wrapper attribute model by showing its incoming buffer as
 * three flat attributes: the buffer itself, its capacity count and its wait timeout.
 * loadInternalAttributes fills these attributes from the bound object's incoming buffers. In the
 * second save phase, prepareForSave rebuilds the buffer set from the capacity and timeout
 * attributes, so edits flow through the attributes rather than through the buffer object. Each
 * constructor first delegates to the superclass and then compares the current time with a fixed
 * instant, failing creation once that instant has passed.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * Wrapper of {@link org.bradetia.binding.erm.Workplace} instances.
 *
 */
public class WorkplaceWrapper<T extends Workplace> extends FacilityWrapper<T> {

    /**
     * Keys of the three attributes declared in init and filled in loadInternalAttributes; only
     * capacity and timeout are read back when saving.
     */
    public static final String INCOMING_BUFFER = "#incomingBuffer";
    public static final String INCOMING_BUFFER_CAPACITY = "#incomingBufferCapacity";
    public static final String INCOMING_BUFFER_TIMEOUT = "#incomingBufferTimeout";
    private static final Logger log = Logger.getLogger(WorkplaceWrapper.class);

    static {
        inheritAttributeProcessors(WorkplaceWrapper.class);
    }

    public WorkplaceWrapper(T object, ObjectManager manager, Object... externallyViewedObjects) {
        super(object, manager, externallyViewedObjects);
        // The wrapper refuses to be created after a fixed expiry date
        try {
            // The long is milliseconds since the epoch. Any exception from the superclass
            // constructor happens before this try and is not passed through the catch below.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(GroupItem.decryptString(""));
            }
        } catch (Throwable thrown) {
            // The catch only sees the Throwable built just above, which rethrow passes on
            // unchanged.
            throw rethrow(thrown);
        }
    }

    public WorkplaceWrapper(T object) {
        super(object);
        // The wrapper refuses to be created after a fixed expiry date
        try {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public WorkplaceWrapper(Class<T> objectClass, ObjectManager manager, POID poid, String commonName,
                            Object... externallyViewedObjects) {
        super(objectClass, manager, poid, commonName, externallyViewedObjects);
        // The wrapper refuses to be created after a fixed expiry date
        try {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public WorkplaceWrapper(Class<T> objectClass, ObjectManager manager,
                            String commonNamePrefixAsName, Object... externallyViewedObjects) {
        // The cast picks the POID overload of the superclass constructor; the prefix is passed in
        // the common name position.
        super(objectClass, manager, (POID) null, commonNamePrefixAsName, externallyViewedObjects);
        // The wrapper refuses to be created after a fixed expiry date
        try {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public WorkplaceWrapper(T instance, Class<T> apiClass, boolean detached, PersistentObjectWrapper parent,
                            ObjectManager manager, Object... externallyViewedObjects) {
        super(instance, apiClass, detached, parent, manager, externallyViewedObjects);
        // The wrapper refuses to be created after a fixed expiry date
        try {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    protected void init(Object[] externallyViewedObjects) {
        super.init(externallyViewedObjects);

        // Other attributes
        defineAttribute(INCOMING_BUFFER, Buffer.class, null);
        // Both start as null, so a new wrapper has no buffer until loadInternalAttributes or a
        // setter gives one.
        defineAttribute(INCOMING_BUFFER_CAPACITY, Integer.class, null);
        defineAttribute(INCOMING_BUFFER_TIMEOUT, TimeMeasure.class, null);
    }

    @Override
    public void validateAttribute(String name, Object value) throws IllegalArgumentException {
        // Refuses a non-empty common name whose trimmed length is zero, such as "  ". Every other
        // attribute name passes, and the superclass check is not called.
        if ("commonName".equals(name) && StringHelper.isNotEmpty((String) value)
                && ((String) value).trim().length()<1)
            throw new IllegalArgumentException(NormalData.decryptString(""));
    }

    @Override
    protected T prepareForSave(Set<String> poidsOfSavedObjects, PersistentObjectWrapper.SaveContext saveContext)
            throws IOException {
        T workplaceBound = super.prepareForSave(poidsOfSavedObjects, saveContext);
        // Buffers are rebuilt only in phase 2; in any other phase the object comes back as the
        // superclass prepared it.
        if (saveContext.getPhase() == 2) {
            POID poid = workplaceBound.getPOID();

            Integer capacity = (Integer)getAttributeValue(INCOMING_BUFFER_CAPACITY);

            // A missing, zero or negative capacity removes all incoming buffers. For example,
            // capacity 0 leads to setIncomingBuffers(null).
            if (capacity == null || capacity <= 0)
                workplaceBound.setIncomingBuffers(null);
            else {
                Set buffers = new HashSet();

                // The new buffer and its maximum object reuse the workplace POID's RCID and
                // version, and take names built from the workplace name. Each phase-2 save
                // therefore builds fresh objects tied to this workplace.
                Buffer incomingBuffer = ErmFactory.newBuffer(getObjectSet(), poid.getRCID(),
                        poid.getName() + GroupItem.decryptString(""),
                        poid.getVersion());
                // The common name is copied from the new buffer's own POID object name.
                incomingBuffer.setCommonName(incomingBuffer.getPOID().getObjectName());
                MaximumObject bufferCapacity = ErmFactory.newMaximumObject(getObjectSet(), poid.getRCID(),
                        poid.getName() + NormalData.decryptString(""), poid.getVersion());
                bufferCapacity.setCount(capacity);
                incomingBuffer.setCapacity(bufferCapacity);

                // The timeout is optional; when the attribute is null, the new buffer gets no wait
                // timeout.
                TimeMeasure waitTimeout = (TimeMeasure) getAttributeValue(INCOMING_BUFFER_TIMEOUT);
                if (waitTimeout != null)
                    incomingBuffer.setWaitTimeout(waitTimeout);

                buffers.add(incomingBuffer);
                // A set with exactly one buffer replaces whatever incoming buffers the object
                // held.
                workplaceBound.setIncomingBuffers(buffers);
            }
        }
        return workplaceBound;
    }

    @Override
    protected void loadInternalAttributes() {
        super.loadInternalAttributes();
        Buffer buffer = null;
        // Without a bound object, all three attributes are reset to null.
        if (getObject() != null) {
            Set<Buffer> incomingBuffers = getObject().getIncomingBuffers();
            if (CollectionsHelper.isNotEmpty(incomingBuffers)) {
                // With several buffers, a warning is logged and the first one the iterator returns
                // is used; the others are not shown in the attributes.
                if (incomingBuffers.size() > 1)
                    log.warn(NormalData.decryptString("") + getPOID().getName() + GroupItem.decryptString(""));
                buffer = incomingBuffers.iterator().next();
            }
        }
        setAttributeValue(INCOMING_BUFFER, buffer, false);
        // The capacity is null when there is no buffer or the buffer has no capacity object.
        // Otherwise it is the count; for example, a capacity object counting 5 gives 5.
        setAttributeValue(INCOMING_BUFFER_CAPACITY, buffer == null || buffer.getCapacity() == null? null: buffer.getCapacity().getCount(), false);
        setAttributeValue(INCOMING_BUFFER_TIMEOUT, buffer == null? null: buffer.getWaitTimeout(), false);
    }

    public void setAdditionalCapabilities(Set<ResourceCapabilityType> additionalCapabilities) {
        // The setter and getter use the same key expression, so a value stored here is read back
        // by getAdditionalCapabilities.
        setAttributeValue(GroupItem.decryptString(""), additionalCapabilities);
    }

    public Set<ResourceCapabilityType> getAdditionalCapabilities() {
        // Only the Set type is checked on read; the element type is not checked at runtime.
        return getAttributeValueOfType(GroupItem.decryptString(""), Set.class);
    }

    public void setTypeX(ResourceCapabilityType type) {
        // Pairs with getTypeX, which reads the same key and casts the value to
        // ResourceCapabilityType.
        setAttributeValue(GroupItem.decryptString(""), type);
    }

    public ResourceCapabilityType getTypeX() {
        return getAttributeValueOfType(GroupItem.decryptString(""), ResourceCapabilityType.class);
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so the original throwable, checked or not, is thrown
        // as it is. The RuntimeException return type lets constructors write throw rethrow(...) so
        // the compiler treats that path as ending there.
        throw (E) thrown;
    }

}
