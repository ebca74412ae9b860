/*
 * Adds an incoming-buffer view to production equipment wrappers through three derived attributes:
 * the single incoming buffer, its capacity count and its wait timeout. init declares them and
 * loadInternalAttributes fills them from the bound object's incoming buffers. In phase 2,
 * prepareForSave turns the capacity and timeout back into a freshly built Buffer, or clears the
 * buffers when no positive capacity is set. Loading also defaults an unset packaging to FIXED.
 * Each of the seven constructors checks a fixed expiry instant after the superclass constructor
 * and rethrows through sneakyThrow.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.MaximumObject;
import org.bradetia.binding.erm.ProductionEquipment;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.core.runtime.resources.MessageDecoder;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public abstract class ProductionEquipmentWrapper<T extends ProductionEquipment> extends EquipmentWrapper<T>
{
    public ProductionEquipmentWrapper(Class<T> partClass, AbstractInformationObjectWrapper parentWrapper,
        ObjectManager objectManager, String partName, Object... constructLock)
    {
        super(partClass, parentWrapper, objectManager, partName, constructLock);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionEquipmentWrapper(T object)
    {
        super(object);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(NormalData.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionEquipmentWrapper(T object, Class<T> aClass, boolean compactLoad,
        PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... constructLock)
    {
        super(object, aClass, compactLoad, parentWrapper, objectManager, constructLock);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void loadInternalAttributes()
    {
        // the default packaging is set before the inherited attributes are loaded
        if (this.getPackaging() == null)
        {
            // The FIXED default is written with ValidationType.noValidation, so it bypasses
            // attribute validation.
            this.setAttributeValue(MessageDecoder.decode(""), EquipmentPackagingType.FIXED, false,
                ValidationType.noValidation);
        }
        super.loadInternalAttributes();
        // Stays null when there is no bound object or it has no incoming buffers. All three
        // attributes below are then set to null.
        Buffer incomingBuffer = null;
        T tmp = getObject();
        if (tmp != null)
        {
            Set<Buffer> incomingBuffers = tmp.getIncomingBuffers();
            if (CollectionsHelper.isNotEmpty(incomingBuffers))
            {
                // Only one buffer is represented. With several, a warning naming the equipment is
                // logged and the first element returned by the set's iterator is used, so the
                // chosen buffer follows that set's iteration order.
                if (incomingBuffers.size() > 1)
                {
                    log.warn(NormalData.decode("") + this.getPOID().getName()
                        + MessageDecoder.decode(""));
                }
                incomingBuffer = incomingBuffers.iterator().next();
            }
        }
        this.setAttributeValue(INCOMING_BUFFER, incomingBuffer, false);
        // The capacity is null when there is no buffer or the buffer has no capacity object, and
        // otherwise it is the capacity's count. For example, a capacity count of 5 gives 5.
        this.setAttributeValue(INCOMING_BUFFER_CAPACITY,
            incomingBuffer == null || incomingBuffer.getCapacity() == null ? null
                : incomingBuffer.getCapacity().getCount(), false);
        this.setAttributeValue(INCOMING_BUFFER_TIMEOUT,
            incomingBuffer == null ? null : incomingBuffer.getWaitTimeout(), false);
    }

    @Override
    protected void init(final Object[] objs)
    {
        super.init(objs);
        // These symbols are set in loadInternalAttributes and read in prepareForSave, and here
        // they are declared with their value types and null defaults. The Integer and TimeMeasure
        // casts in prepareForSave match these declared types.
        defineAttribute(INCOMING_BUFFER, Buffer.class, null);
        defineAttribute(INCOMING_BUFFER_CAPACITY, Integer.class, null);
        defineAttribute(INCOMING_BUFFER_TIMEOUT, TimeMeasure.class, null);
    }

    /**
     * Used for the warning when an equipment has more than one incoming buffer.
     */
    private static final Logger log = Logger.getLogger(ProductionEquipmentWrapper.class);
    public static final String INCOMING_BUFFER = "#incomingBuffer";
    public static final String INCOMING_BUFFER_CAPACITY = "#incomingBufferCapacity";
    public static final String INCOMING_BUFFER_TIMEOUT = "#incomingBufferTimeout";
    static
    {
        inheritAttributeProcessors(ProductionEquipmentWrapper.class);
    }

    public ProductionEquipmentWrapper(T qualified, boolean createNew, Object... objs)
    {
        super(qualified, createNew, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(NormalData.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionEquipmentWrapper(T qualified, ObjectManager objectManager, Object... objs)
    {
        super(qualified, objectManager, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionEquipmentWrapper(Class<T> qualifiedClass, ObjectManager objectManager, POID fromParent,
        String name, Object... objs)
    {
        super(qualifiedClass, objectManager, fromParent, name, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(NormalData.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductionEquipmentWrapper(Class<T> qualifiedClass, ObjectManager objectManager, String name,
        Object... objs)
    {
        // The explicit (POID) cast on null selects the superclass constructor that takes a POID
        // parent.
        super(qualifiedClass, objectManager, (POID) null, name, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(NormalData.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void validateAttribute(String symbol, Object value)
        throws IllegalArgumentException
    {
        super.validateAttribute(symbol, value);
    }

    @Override
    protected T prepareForSave(Set<String> names, SaveContext ctx)
        throws IOException
    {
        T per = super.prepareForSave(names, ctx);
        // Buffers are rebuilt only in phase 2. Other phases leave the incoming buffers as super
        // prepared them.
        if (ctx.getPhase() == 2)
        {
            POID pOid = per.getPOID();
            Integer capacity = (Integer) getAttributeValue(INCOMING_BUFFER_CAPACITY);
            // A null, zero or negative capacity clears the incoming buffers instead. For example,
            // capacity 3 yields one new buffer with count 3, while capacity 0 sets the buffers to
            // null.
            if (capacity != null && capacity > 0)
            {
                Set<Buffer> incomingBuffers = new HashSet<Buffer>();
                // A new buffer and capacity object are created on every save, in the same object
                // set and with the equipment's RCID and version. Each is named with the
                // equipment's name plus a decoded suffix, and the buffer loaded earlier is not
                // reused.
                final Buffer buffer = ErmFactory.newBuffer(getObjectSet(), pOid.getRCID(),
                    pOid.getName() + MessageDecoder.decode(""), pOid.getVersion());
                buffer.setCommonName(buffer.getPOID().getObjectName());
                MaximumObject capacityObj = ErmFactory.newMaximumObject(getObjectSet(), pOid.getRCID(),
                    pOid.getName() + NormalData.decode(""), pOid.getVersion());
                capacityObj.setCount(capacity);
                buffer.setCapacity(capacityObj);
                // The timeout is optional, and when the attribute is null the new buffer's wait
                // timeout is left unset.
                TimeMeasure timeout = (TimeMeasure) getAttributeValue(INCOMING_BUFFER_TIMEOUT);
                if (timeout != null)
                {
                    buffer.setWaitTimeout(timeout);
                }
                incomingBuffers.add(buffer);
                // Replaces the whole incoming-buffer set with the single new buffer.
                per.setIncomingBuffers(incomingBuffers);
            }
            else
            {
                per.setIncomingBuffers(null);
            }
        }
        return per;
    }

    @Override
    public T getObject()
    {
        return super.getObject();
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        // The unchecked cast is erased, so the original Throwable propagates unchanged. The method
        // never returns normally.
        throw (E) thrown;
    }
}
