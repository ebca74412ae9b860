/*
 * Wraps a ResourceAvailability directly on PersistentObjectWrapper and exposes its period unit as
 * two flattened attributes, plus a resource attribute, through typed getters and setters. The
 * static initializer registers a FLATTEN processor and derives PERIODUNIT_PERIODTYPE and
 * PERIODUNIT_MULTIPLIER with flattenedAttrName. It then builds four validation constraints and
 * hands them to the shared ValidationProcessor instance, so the rules exist from class load
 * onward. The accessors read and write by attribute name, relying on those constants being
 * assigned first. Each constructor delegates to the parent and then throws once the clock passes a
 * hard-coded timestamp.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.PeriodType;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.ResourceAvailability;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * This class wraps the information object ResourceAvailability.
 */
public class ResourceAvailabilityWrapper<T extends ResourceAvailability> extends
		PersistentObjectWrapper<T>
{
    /**
     * Flattened attribute name of the period unit's period type; must not be null.
     * 
     * @see #getPeriodUnit_PeriodType()
     * @see #setPeriodUnit_PeriodType(PeriodType)
     */
    public static final String PERIODUNIT_PERIODTYPE;
    
    /**
     * Flattened attribute name of the period unit's multiplier; must be at least 1.
     * 
     * @see #getPeriodUnit_Multiplier()
     * @see #setPeriodUnit_Multiplier(Integer)
     */
    public static final String PERIODUNIT_MULTIPLIER;

    /**
     * Runs once at class load; the two name constants must be assigned before the constraints
     * below reference them.
     */
    static
    {
        setAttributeProcessor(ResourceAvailabilityWrapper.class, NormalData.decryptString(""), AttributeProcessingType.FLATTEN);
        
        PERIODUNIT_PERIODTYPE = flattenedAttrName(ResourceAvailabilityWrapper.class, GroupItem.decodeText(""), NormalData.decryptString(""));
        PERIODUNIT_MULTIPLIER = flattenedAttrName(ResourceAvailabilityWrapper.class, GroupItem.decodeText(""), NormalData.decryptString(""));
        
        // set mandatory attribute and min value constraint
        ValidationConfigurationBuilder configurationBuilder = new ValidationConfigurationBuilder();
        // A null period type violates this constraint.
        configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, 
        		ResourceAvailabilityWrapper.class, new Object[] { PERIODUNIT_PERIODTYPE });
        // Sets a minimum of 1 for the multiplier: a value of 0 fails, while 1 or 2 passes.
        configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.min, 
        		ResourceAvailabilityWrapper.class, new Object[] { PERIODUNIT_MULTIPLIER, 1 });
        // The same literal key is used by getResource and setResource, so this notNull rule covers
        // the attribute those accessors touch.
        configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, 
        		ResourceAvailabilityWrapper.class, new Object[] { "" });
        // minCount with 1 requires at least one entry under this decoded attribute name.
        configurationBuilder.createConstraint(ValidationConstraint.ValidationConstraintType.minCount, 
        		ResourceAvailabilityWrapper.class, new Object[] { GroupItem.decodeText(""), 1 });
        
        // The builder's constraints reach the process-wide ValidationProcessor instance only here,
        // after all four have been added.
        ValidationProcessor.getInstance().addValidationConfiguration(configurationBuilder);

    }
    
    private static final Logger log = Logger.getLogger(ResourceAvailabilityWrapper.class);
    
    /* *********************************** Attribute Accessors ****************************************** */
    public Integer getPeriodUnit_Multiplier() { return getAttributeValueOfType(PERIODUNIT_MULTIPLIER, Integer.class); }
    /**
     * Each getter reads through getAttributeValueOfType with its name constant and the requested
     * class.
     */
    public org.bradetia.binding.erm.PeriodType getPeriodUnit_PeriodType() { return getAttributeValueOfType(PERIODUNIT_PERIODTYPE, org.bradetia.binding.erm.PeriodType.class); }
    
    /**
     * The setters do no null or range checks of their own, so limits such as the minimum
     * multiplier come only from the constraints registered in the static block.
     */
    public void setPeriodUnit_Multiplier(Integer value) { setAttributeValue(PERIODUNIT_MULTIPLIER, value); }
    public void setPeriodUnit_PeriodType(org.bradetia.binding.erm.PeriodType value) { setAttributeValue(PERIODUNIT_PERIODTYPE, value); }
    public org.bradetia.binding.erm.Resource getResource() 
    { 
    	// A literal key is used here instead of a named constant; it must stay identical to the
    	// one in setResource and in the notNull constraint.
    	return getAttributeValueOfType("", Resource.class); 
    }
    
    public void setResource(Resource value) 
    { 
    	setAttributeValue("", value); 
    }
    
	/* ********************************* Constructors ****************************************** */
    public ResourceAvailabilityWrapper(T obj)
    {
        // The check below runs only after the parent constructor has completed.
        super(obj);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			// Strict comparison: a clock equal to the stored millisecond value passes, and only a
			// later one throws.
			if (new Date().after(date)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable t) {
			// Rethrown unchecked so that the plain Throwable, which catch (Exception) blocks miss,
			// leaves a constructor with no throws clause.
			throw sneakyThrow(t);
		}
    }

    @SuppressWarnings("unchecked")
    public ResourceAvailabilityWrapper(T obj, Class<T> objType, boolean isLocal, PersistentObjectWrapper parent, ObjectManager objectManager, Object... createInfo)
    {
        super(obj, objType, isLocal, parent, objectManager, createInfo);    
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }
    
	public ResourceAvailabilityWrapper(T obj, boolean local,Object... createInfo) {
		
		super(obj, local, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public ResourceAvailabilityWrapper(T obj, ObjectManager objectManager, Object... createInfo) {
		super(obj, objectManager, createInfo);		
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public ResourceAvailabilityWrapper(Class<T> objType, ObjectManager objectManager, Object... createInfo)
	{
		// Built from a type and a manager without an existing object, so obtaining the wrapped
		// object is left to the parent.
		super(objType, objectManager, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public ResourceAvailabilityWrapper(Class<T> objType, PersistentObjectWrapper parent,  
									  ObjectManager objectManager, String objectIDKeyPrefix,Object... createInfo)
	{
		super(objType, parent, objectManager, objectIDKeyPrefix, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(GroupItem.decodeText(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public ResourceAvailabilityWrapper(ObjectManager objectManager, Object... createInfo)
	{
		// No object or type is given here; everything beyond objectManager travels in createInfo.
		super(objectManager, createInfo);
		try {
			// stop working after the fixed expiry date
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Initialize
	 */
	@Override
	protected void init(Object[] createInfo)
	{
		// Hands createInfo on unchanged to the parent initialization.
		super.init(createInfo);
	}

	@Override
	public T getObject()
	{
		// The cast to T is unchecked and erased, so nothing is verified at runtime at this point.
		return (T) super.getObject();
	}
	
	/**
	 * Adds no processing of its own and returns the parent's prepared object as is.
	 */
	@Override
	protected T prepareForSave(Set<String> deletableChildIDs, SaveContext ctx) throws IOException
	{
		// common processing
		T toSave = super.prepareForSave(deletableChildIDs, ctx);
		
		// return the prepared object
		return toSave;
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
	{
		// Erased cast: the throwable propagates unchanged, and the method never returns normally.
		throw (E) thrown;
	}
}
