/*
 * Wraps a work center with two sub-wrapped attributes, one held as BufferWrapper instances and one
 * as a ProcessDescriptionWrapper, plus a virtual step-list attribute that is backed by the process
 * description. The static block registers both SUB_WRAP processors and then derives the wrapped
 * attribute names that the buffer and description accessors read. Getting, setting, typing and
 * defining the step-list name are all forwarded to the process description wrapper, which is
 * created on demand only when this wrapper is editable. validateAttribute writes related values
 * when a LINE type or a MOVING mode is validated. Each constructor runs its superclass constructor
 * and then fails once the clock is past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Buffer;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.WorkCenter;
import org.bradetia.binding.erm.WorkCenterOperationMode;
import org.bradetia.binding.erm.WorkCenterType;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class WorkCenterWrapper<T extends WorkCenter> extends FacilityGroupWrapper<T>
{
    /**
     * Assigned exactly once in the static block from wrappedAttrName, which is why the field has
     * no initializer.
     */
    public static final String PROCESSDESCRIPTION_WRAPPER ;
    public static final String INTERNALBUFFERS_WRAPPER;

    static
    {
        // Inherited processors are copied first, and the two SUB_WRAP registrations then add to
        // them for this class only.
        inheritAttributeProcessors(WorkCenterWrapper.class);
        // Registers the buffer attribute for sub-wrapping in BufferWrapper, which
        // getInternalBufferWrappers and newInternalBufferWrapper rely on when they use the wrapped
        // name.
        setAttributeProcessor(WorkCenterWrapper.class, MessageDefinition.decodeText((Object) ""),
                AttributeProcessingType.SUB_WRAP, BufferWrapper.class);
        setAttributeProcessor(WorkCenterWrapper.class, EntityBase.decodeString(""),
                AttributeProcessingType.SUB_WRAP, ProcessDescriptionWrapper.class);
        // The wrapped names are derived from the same attribute names just registered, so the
        // constants point at the sub-wrapped forms.
        INTERNALBUFFERS_WRAPPER = wrappedAttrName(WorkCenterWrapper.class,MessageDefinition.decodeText((Object) ""));

        PROCESSDESCRIPTION_WRAPPER = wrappedAttrName(WorkCenterWrapper.class,
                EntityBase.decodeString(""));
    }

    public WorkCenterWrapper(T obj, ObjectManager objectManager, Object... initArgs)
    {
        super(obj, objectManager, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable thrown)
        {
            // Same undeclared rethrow as in every constructor here, so the Throwable reaches the
            // caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public WorkCenterWrapper(T obj, boolean editable, Object... initArgs)
    {
        super(obj, editable, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The wrapper needs an existing process description or must be editable, because
     * getProcessDescriptionWrapper returns null otherwise and this call dereferences it directly.
     */
    public ProcessStepWrapper newProcessStepWrapper(String stepName)
    {
        return this.getProcessDescriptionWrapper().newProcessStepWrapper(stepName);
    }

    public ProcessDescriptionWrapper getProcessDescriptionWrapper()
    {
        // Returns the sub-wrapped description if one is already present; otherwise the result is
        // null unless the branch below creates one.
        ProcessDescriptionWrapper ret =  getAttributeValueOfType(PROCESSDESCRIPTION_WRAPPER, ProcessDescriptionWrapper.class);

        if (ret == null && isEditable())
        {
            // The description is created lazily and only for editable wrappers, so a read-only
            // wrapper never gains a new attribute through this getter.
            ret = (ProcessDescriptionWrapper) newAttributeWrapper(PROCESSDESCRIPTION_WRAPPER, MessageDefinition.decodeText((Object) ""));
        }

        return ret;
    }

    @Override
    protected void setAttributesValues(T objToUpdate, Set<String> attributesToupdate, final SaveContext saveContext)
    {
        super.setAttributesValues(objToUpdate, attributesToupdate, saveContext);
    }

    @Override
    protected void init(Object[] initArgs)
    {
        super.init(initArgs);
    }


    @Override
    public void validateAttribute(String attributeName, Object inputValue) throws IllegalArgumentException
    {
        // The branch below applies only to a non-null input; a null input passes with no related
        // value written.
        if (attributeName.equals(EntityBase.decodeString("")) && inputValue != null)
        {
            // Validating WorkCenterType.LINE writes WorkCenterOperationMode.MOVING and returns, so
            // a line always ends up paired with the moving mode.
            if (inputValue == WorkCenterType.LINE)
            {
                setAttributeValue(MessageDefinition.decodeText((Object) ""), WorkCenterOperationMode.MOVING);
                return;
            }
            // For a non-LINE input, nothing is written when the attribute read here already holds
            // MOVING.
            if ((getAttributeValue(EntityBase.decodeString("")) != null
                    && getAttributeValue(MessageDefinition.decodeText((Object) "")).equals(WorkCenterOperationMode.MOVING)))
            {
                return;
            }
            // If the attribute read here is MOVING, it is replaced with UNLIMITED.
            if (getAttributeValue(EntityBase.decodeString("")) == WorkCenterOperationMode.MOVING)
            {
                setAttributeValue(MessageDefinition.decodeText((Object) ""), WorkCenterOperationMode.UNLIMITED);
                return;
            }
        } else if (attributeName.equals(EntityBase.decodeString("")) && inputValue != null)
        {
            if (inputValue == WorkCenterOperationMode.MOVING)
            {
                setAttributeValue(MessageDefinition.decodeText((Object) ""), WorkCenterType.LINE);
                return;
            }
            setAttributeValue(EntityBase.decodeString(""), WorkCenterType.STATION);
        }
    }

    public WorkCenterWrapper(T obj)
    {
        super(obj);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public List<ProcessStepWrapper> getProcessStepWrappers()
    {
        // Same precondition as newProcessStepWrapper: the description must exist or the wrapper
        // must be editable.
        return getProcessDescriptionWrapper().getProcessStepWrappers();
    }

    @Override
    protected T prepareForSave(Set<String> attributesToUpdate, final SaveContext saveContext) throws IOException
    {
        return super.prepareForSave(attributesToUpdate, saveContext);
    }

    private static final Logger log = Logger.getLogger(WorkCenterWrapper.class);

    @Override
    public T getObject()
    {
        return (T) super.getObject();
    }

    public TimeMeasure getCycleTime()
    {
        // Cycle time is read typed as TimeMeasure by the attribute name passed here.
        return this.getAttributeValueOfType(EntityBase.decodeString(""), TimeMeasure.class);
    }

    public WorkCenterWrapper(Class<T> managedClass, ObjectManager objectManager, String uniqueName, Object... initArgs)
    {
        super(managedClass, objectManager, (POID) null, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void setAttributesValuesPreAndPostprocess(Set<String> propertesToUpdate, final SaveContext saveContext)
    {
        super.setAttributesValuesPreAndPostprocess(propertesToUpdate, saveContext);
    }

    public BufferWrapper newInternalBufferWrapper(String bufferName)
    {
        // Only a null or empty name is replaced: findUnusedName gets the existing buffer wrappers
        // and a starting index of 1 and builds a name from them.
        bufferName = StringHelper.isNotEmpty(bufferName) ? bufferName : findUnusedName(bufferName, (Collection) getInternalBufferWrappers(), 1, EntityBase.decodeString(""));
        // The new buffer is created under the wrapped buffer name, so it is held by the same
        // sub-wrapped attribute that getInternalBufferWrappers reads.
        return (BufferWrapper) newAttributeWrapper(BufferWrapper.class, INTERNALBUFFERS_WRAPPER, null, bufferName);
    }

    public WorkCenterWrapper(Class<T> managedClass, AbstractInformationObjectWrapper owner, ObjectManager objectManager, String uniqueName, Object... initArgs)
    {
        super(managedClass, owner, objectManager, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object getAttributeValue(String name) throws IllegalArgumentException
    {
        // The step-list name is virtual: the value comes from the process description's step
        // wrappers, not from an attribute stored on this wrapper.
        if (name.equals(""))
        {
            ProcessDescriptionWrapper desc = this.getProcessDescriptionWrapper();
            return desc.getProcessStepWrappers();
        } else
        {
            return super.getAttributeValue(name);
        }
    }

    public void setCycleTime(org.bradetia.binding.erm.TimeMeasure cycleTime)
    {
        this.setAttributeValue(EntityBase.decodeString(""), cycleTime);
    }

    @Override
    public Class[] getParentTypes()
    {
        // Limits valid parents to the types listed in LOCATION_TYPES.
        return LOCATION_TYPES;
    }

    public Set<Buffer> getInternalBuffers()
    {
        // Reads the plain attribute name and returns the raw Set of Buffer, while
        // getInternalBufferWrappers reads the wrapped name and returns the wrappers.
        return getAttributeValueOfType(MessageDefinition.decodeText((Object) ""), Set.class);
    }

    public void setWorkCenterType(org.bradetia.binding.erm.WorkCenterType workCenterType)
    {
        this.setAttributeValue(EntityBase.decodeString(""), workCenterType);
    }

    @Override
    protected boolean prepareForUpdate()
    {
        return super.prepareForUpdate();
    }

    @Override
    public ValidationReport validate() throws IllegalArgumentException
    {
        return super.validate();
    }

    @Override
    public boolean setAttributeValue(String name, Object inputValue, boolean notify, ValidationType validationType) throws IllegalArgumentException, IllegalStateException
    {
        if (name.equals(""))
        {
            ProcessDescriptionWrapper desc = this.getProcessDescriptionWrapper();
            // A write to the step-list name is stored in the description's ACTIVITIES_WRAPPER
            // attribute with notify and validation passed through, so the steps live in the
            // description and not here.
            return desc.setAttributeValue(ProcessDescriptionWrapper.ACTIVITIES_WRAPPER, inputValue, notify, validationType);
        } else
        {
            return super.setAttributeValue(name, inputValue, notify, validationType);
        }
    }

    public org.bradetia.binding.erm.WorkCenterType getWorkCenterType()
    {
        return this.getAttributeValueOfType(MessageDefinition.decodeText((Object) ""), WorkCenterType.class);
    }

    public void setOperationMode(org.bradetia.binding.erm.WorkCenterOperationMode operationMode)
    {
        this.setAttributeValue(EntityBase.decodeString(""), operationMode);
    }

    @Override
    protected ValidationReport createConsolidatedValidationReport()
    {
        return super.createConsolidatedValidationReport();
    }

    @Override
    public Boolean isDefined(String name)
    {
        // Reports the virtual step-list name as defined, keeping it consistent with the get, set
        // and type overrides that handle the same name.
        if ("".equals(name))
        {
            return true;
        } else
        {
            return super.isDefined(name);
        }
    }

    @Override
    public void setObjectEventBroker(ObjectEventBroker objectEventBroker)
    {
        super.setObjectEventBroker(objectEventBroker);
    }

    @Override
    protected void loadInternalAttributes()
    {
        super.loadInternalAttributes();
    }

    @Override
    protected void initFromArgs(Object[] initArgs)
    {
        // Two more attributes are defined after the superclass has handled the init arguments, one
        // typed Integer and one typed TimeMeasure.
        super.initFromArgs(initArgs);
        defineAttribute("", Integer.class, null);
        defineAttribute("", org.bradetia.binding.erm.TimeMeasure.class, null);
    }

    public void setInternalBuffers(Set<Buffer> value)
    {
        // Writes the plain buffer attribute; the wrapped view read by getInternalBufferWrappers
        // comes from the same attribute through its SUB_WRAP processor.
        this.setAttributeValue(MessageDefinition.decodeText((Object) ""), value);
    }

    @Override
    public Class getAttributeType(String name) throws IllegalArgumentException
    {
        if (name.equals(""))
        {
            ProcessDescriptionWrapper desc = this.getProcessDescriptionWrapper();
            // Reports the type of the description's activities attribute, so type, get and set for
            // the step-list name all refer to the same storage.
            return desc.getAttributeType(ProcessDescriptionWrapper.ACTIVITIES_WRAPPER);
        } else
        {
            return super.getAttributeType(name);
        }
    }

    public WorkCenterOperationMode getOperationMode()
    {
        return this.getAttributeValueOfType(EntityBase.decodeString(""), WorkCenterOperationMode.class);
    }

    public Set<BufferWrapper> getInternalBufferWrappers()
    {
        // The cast depends on the SUB_WRAP registration for BufferWrapper, which makes the wrapped
        // buffer attribute a set of BufferWrapper.
        return (Set<BufferWrapper>) this.getAttributeValue(INTERNALBUFFERS_WRAPPER);
    }

    public WorkCenterWrapper(T ret, Class<T> managedClass, boolean isEditable, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initArgs)
    {
        super(ret, managedClass, isEditable, parent, objectManager, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(MessageDefinition.decodeText((Object) ""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public WorkCenterWrapper(Class<T> managedClass, ObjectManager objectManager, POID objectId, String uniqueName, Object... initArgs)
    {
        super(managedClass, objectManager, objectId, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                // Same expiry rule as the other constructors; only the source of the message text
                // differs.
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public static final String PROCESS_STEPS = "";
    public static final String INCOMING_BUFFER_CAPACITY="";
    public static final String INCOMING_BUFFER_TIMEOUT="";

    @Override
    public void remove()
    {
        super.remove();
    }

    @Override
    public boolean isChanged()
    {
        // The result is exactly the superclass change state; this class adds no change tracking of
        // its own.
        if (super.isChanged())
        {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }

}
