/*
 * Wraps a ProductComponent for the part-wrapper layer and adds little to PartWrapper: after the
 * inherited init it calls initParentAttribute with false, and in phase 2 of a save it writes the
 * parent list onto the bound object. Each of the six constructors first runs the superclass
 * constructor. It then compares the current time with a fixed expiry instant and throws a
 * Throwable carrying a decoded message once that instant has passed. sneakyThrow lets that checked
 * Throwable leave constructors that declare no exceptions. The static block registers the class's
 * attribute processors and seeds the shared Random behind the two range helpers.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ProductComponent;
import org.bradetia.binding.erm.RecordedDataItem;
import org.bradetia.binding.erm.TimeSeriesRecord;
import org.bradetia.component.core.runtime.resources.MessageDecoder;
import org.bradetia.component.core.runtime.resources.TextDecoder;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.DateHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeTypes;
import org.bradetia.wrapper.PersistentObjectWrapper;

@AttributeTypes(mode = AttributeTypes.AttributeTypesMode.SHARED)
public class ProductComponentWrapper<T extends ProductComponent> extends PartWrapper<T>
{
    public ProductComponentWrapper(T object)
    {
        super(object);
        try
        {
            // The check comes after super(...) because Java requires the superclass constructor
            // call to be the first statement. The result depends on the host clock at the moment
            // of construction, so the same call succeeds or fails depending on when it runs.
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            // Every Throwable from the try block is caught and rethrown unchanged through
            // sneakyThrow, so the caller receives the original instance and the constructor needs
            // no throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected void init(Object[] objs)
    {
        super.init(objs);
        // Placed after super.init(objs), so it works on the state that the inherited init has
        // already set up.
        initParentAttribute(false);
    }

    public ProductComponentWrapper(T object, Class<T> aClass, boolean compactLoad, PersistentObjectWrapper parentWrapper,
        ObjectManager objectManager, Object... constructLock)
    {
        // Passes the compact-load flag, parent wrapper, manager and lock arguments to PartWrapper
        // unchanged before the same expiry check runs.
        super(object, aClass, compactLoad, parentWrapper, objectManager, constructLock);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(TextDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductComponentWrapper(Class<T> partClass, AbstractInformationObjectWrapper parentWrapper,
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

    @Override
    protected void loadInternalAttributes()
    {
        // Inherited attributes are loaded first. While debug is false the method adds nothing to
        // that load.
        super.loadInternalAttributes();
        TimeSeriesRecord tmp;
        TimeSeriesRecord tmp2;
        // DEBUG BEGIN: generation of sample time series data, switched off
        boolean debug = false;
        if (debug)
        {
            Set<TimeSeriesRecord> trecords = new HashSet<TimeSeriesRecord>();
            tmp = (TimeSeriesRecord) getObjectManager().createInformationObject(TimeSeriesRecord.class,
                TextDecoder.decode(""));
            tmp.setObservedObjects(Collections.singleton(this.getPOID().maskVKey()));
            Parameter p = (Parameter) ObjectManager.createClusteredObject(Parameter.class, tmp,
                MessageDecoder.decode(""));
            p.setDefaultValue(SI.CELSIUS.toString());
            tmp.setObservedParameter(p);
            Collection<RecordedDataItem> data = new HashSet<RecordedDataItem>();
            Calendar c = DateHelper.getCalendarAt(2011, 3, 4);
            int i;
            for (i = 0; i < 1000; ++i)
            {
                RecordedDataItem item = (RecordedDataItem) ObjectManager.createClusteredObject(RecordedDataItem.class,
                    tmp, TextDecoder.decode("") + i);
                item.setRecordingTime(DateHelper.formatIsoHiResDate(c));
                c.add(Calendar.MINUTE, getRandomIntBetween(20, 600));
                double dd = getRandomDoubleBetween(67.8, 82.5);
                item.setValue(Double.toString(dd));
                data.add(item);
            }
            tmp.setData(data);
            trecords.add(tmp);
            tmp2 = (TimeSeriesRecord) getObjectManager().createInformationObject(TimeSeriesRecord.class,
                MessageDecoder.decode(""));
            tmp2.setObservedObjects(Collections.singleton(this.getPOID().maskVKey()));
            Parameter p2 = (Parameter) ObjectManager.createClusteredObject(Parameter.class, tmp2,
                TextDecoder.decode(""));
            p2.setDefaultValue(NonSI.BAR.toString());
            tmp2.setObservedParameter(p2);
            Collection<RecordedDataItem> data2 = new HashSet<RecordedDataItem>();
            Calendar c2 = DateHelper.getCalendarAt(2010, 10, 4);
            for (i = 0; i < 2000; ++i)
            {
                RecordedDataItem item = (RecordedDataItem) ObjectManager.createClusteredObject(RecordedDataItem.class,
                    tmp2, MessageDecoder.decode("") + i);
                item.setRecordingTime(DateHelper.formatIsoHiResDate(c2));
                c2.add(Calendar.SECOND, getRandomIntBetween(20, 40));
                double d = getRandomDoubleBetween(12.2, 22.8);
                item.setValue(Double.toString(d));
                data2.add(item);
            }
            tmp2.setData(data2);
            trecords.add(tmp2);
            tmp2 = (TimeSeriesRecord) getObjectManager().createInformationObject(TimeSeriesRecord.class,
                TextDecoder.decode(""));
            tmp2.setObservedObjects(Collections.singleton(this.getPOID().maskVKey()));
            Parameter p3 = (Parameter) ObjectManager.createClusteredObject(Parameter.class, tmp2,
                MessageDecoder.decode(""));
            p3.setDefaultValue(SI.HERTZ.toString());
            tmp2.setObservedParameter(p3);
            Collection<RecordedDataItem> data3 = new HashSet<RecordedDataItem>();
            Calendar c3 = DateHelper.getCalendarAt(2010, 10, 4);
            int offCycles = 0;
            double d3 = 0;
            for (i = 0; i < 500; ++i)
            {
                RecordedDataItem item = (RecordedDataItem) ObjectManager.createClusteredObject(RecordedDataItem.class,
                    tmp2, TextDecoder.decode("") + i);
                item.setRecordingTime(DateHelper.formatIsoHiResDate(c3));
                c3.add(Calendar.MINUTE, getRandomIntBetween(20, 400));
                d3 = getRandomDoubleBetween(0.0, 1.8);
                if (d3 < 0.15 || offCycles > 0)
                {
                    if (offCycles == 0)
                    {
                        offCycles = getRandomIntBetween(3, 8);
                    }
                    else
                    {
                        --offCycles;
                    }
                    d3 = 0;
                }
                item.setValue(Double.toString(d3));
                data3.add(item);
            }
            tmp2.setData(data3);
            trecords.add(tmp2);
            this.setAttributeValue("", trecords);
            this.setAttributeChanged("", false);
        }
        // DEBUG END
    }

    /**
     * nextDouble lies in [0, 1), so the result lies in [min, max). For 67.8 and 82.5 it runs from
     * 67.8 up to, but never reaching, 82.5.
     */
    static double getRandomDoubleBetween(double min, double max)
    {
        double diff = max - min;
        return min + rnd.nextDouble() * diff;
    }

    /**
     * The double in [min, max) is truncated to an int, so min can be returned and max cannot. For
     * 20 and 600 the results run from 20 to 599.
     */
    static int getRandomIntBetween(int min, int max)
    {
        return (int) (min + rnd.nextDouble() * (max - min));
    }

    @Override
    protected T prepareForSave(final Set<String> attributeSymbols, final SaveContext ctx) throws IOException
    {
        // The superclass prepares the bound object first. Only phase 2 of the save context touches
        // the parent list, and other phases return the object as super left it.
        T pcpt = super.prepareForSave(attributeSymbols, ctx);
        if (ctx.getPhase() == 2)
        {
            List<POID> parents = this.getParentPOIDs();
            // An empty list is replaced by a one-element list holding POID.TOP_LEVEL_MARKER, so
            // zero parents are saved as [TOP_LEVEL_MARKER] rather than as an empty list. A list
            // with two parents is passed through as it is.
            if (parents.isEmpty())
            {
                parents = Collections.singletonList(POID.TOP_LEVEL_MARKER);
            }
            pcpt.setParents(parents);
        }
        return pcpt;
    }

    @Override
    protected Object getAttributeValueRaw(String symbol) throws IllegalArgumentException
    {
        return super.getAttributeValueRaw(symbol);
    }

    /**
     * Shared by both range helpers and assigned once in the static block.
     */
    static final Random rnd;
    public static final String NOT_SET = "";
    public static final String RECORDED_DATA = "";
    private static final Logger log = Logger.getLogger(ProductComponentWrapper.class);
    static
    {
        // Runs once, when the class is initialised.
        inheritAttributeProcessors(ProductComponentWrapper.class);
        // Seeding from the current millisecond gives a new sequence on each class load. Two loads
        // in the same millisecond would get the same sequence.
        rnd = new Random(System.currentTimeMillis());
    }

    public ProductComponentWrapper(T qualified, boolean createNew, Object... objs)
    {
        super(qualified, createNew, objs);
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

    public ProductComponentWrapper(T qualified, ObjectManager objectManager, Object... objs)
    {
        super(qualified, objectManager, objs);
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(TextDecoder.decode(""));
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public ProductComponentWrapper(Class<T> qualifiedClass, ObjectManager objectManager, POID fromParent,
        Object... objs)
    {
        super(qualifiedClass, objectManager, fromParent, objs);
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
    public T getNewObject()
    {
        return super.getNewObject();
    }

    @Override
    public T getObject()
    {
        return super.getObject();
    }

    @Override
    public boolean setAttributeValue(String symbol, Object value, boolean setDefaultValue, ValidationType vtype)
        throws IllegalArgumentException, IllegalStateException
    {
        return super.setAttributeValue(symbol, value, setDefaultValue, vtype);
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        // The cast to E is unchecked and erased, so no cast happens at run time and the checked
        // Throwable is thrown as it is. The RuntimeException return type only lets callers write
        // throw sneakyThrow(t), because the method never returns normally.
        throw (E) thrown;
    }
}
