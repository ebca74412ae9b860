/*
 * Extends the resource requirement wrapper so that the resource attribute is held as a
 * ResourceTemplateWrapper sub-wrap. The template's capability list is exposed as if it were a
 * single capability of the requirement. The static block applies the parent class's processors,
 * then registers the resource sub-wrap and a not-null rule on the capability. getCapability reads
 * the first entry of the template's list. setCapability creates a template with an unused
 * generated name when none exists, then stores a one-element list. Constructors declare Throwable
 * and throw it directly once the current time passes a fixed timestamp.
 */
package org.bradetia.wrapper.erm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.ResourceRequirement;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfiguration;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ResourceRequirementSpecificationWrapper<T extends ResourceRequirement> extends ResourceRequirementWrapper<T> {

	private static final Logger log = Logger.getLogger(ResourceRequirementSpecificationWrapper.class);
	public static final String CAPABILITY = "capability";
	/**
	 * Wrapped-attribute key for RESOURCE, derived after RESOURCE is registered as a sub-wrap; the
	 * template getter and factory read it.
	 */
	public static final String RESOURCETEMPLATE_WRAPPER;

	static {

		// Runs before the RESOURCE registration below, so that registration comes after whatever
		// this call applies.
		inheritAttributeProcessors(ResourceRequirementSpecificationWrapper.class);
		WrapperFactory.appendWrapperPackage(ResourceRequirementSpecificationWrapper.class.getPackage());

		setAttributeProcessor(ResourceRequirementSpecificationWrapper.class, RESOURCE, AttributeProcessingType.SUB_WRAP, ResourceTemplateWrapper.class);

		RESOURCETEMPLATE_WRAPPER = AbstractInformationObjectWrapper.wrappedAttrName(ResourceRequirementSpecificationWrapper.class, RESOURCE);

    ValidationConfiguration.appendClassSearchPathItem(ResourceRequirementSpecificationWrapper.class.getPackage().getName());


		ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
		// A requirement whose capability is null fails this not-null rule.
		builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, ResourceRequirementSpecificationWrapper.class, CAPABILITY);
		ValidationProcessor.getInstance().addValidationConfiguration(builder);


	}

	public ResourceCapabilityType getCapability(){
    ResourceTemplateWrapper wr;
    List capabilities;
		// Returns null when there is no template, when its capability list is null, or when the
		// list is empty. Otherwise it returns the first entry, so a list [A, B] yields A and B is
		// not seen.
		if((wr=getResourceTemplateWrapper())!=null
				&& (capabilities=(List)wr.getAttributeValueOfType(CAPABILITY, List.class))!=null
				&& capabilities.iterator().hasNext())
			return (ResourceCapabilityType)capabilities.iterator().next();
		return null;
	}

	public void setCapability(ResourceCapabilityType capability){
    ResourceTemplateWrapper wr;
		// With no template yet, one is created under a generated name, so a later getCapability
		// finds it.
		if((wr=getResourceTemplateWrapper())==null)
			wr = newResourceTemplateWrapper(null);
		// Replaces the whole list, so setting x after [A, B] leaves [x]. A null capability is
		// stored as [null], and getCapability then returns null.
		wr.setAttributeValue(CAPABILITY, Arrays.asList(capability));
	}

	public ResourceTemplateWrapper getResourceTemplateWrapper(){
		// Null when no template has been created yet; getCapability and setCapability both test
		// for that.
		return (ResourceTemplateWrapper)getAttributeValue(RESOURCETEMPLATE_WRAPPER);
	}

  private ResourceTemplateWrapper newResourceTemplateWrapper(String name){
		if(name==null)
			name = findUnusedName(ConfigItem.decodeString(""), (Collection)getAttributeValue(RESOURCETEMPLATE_WRAPPER), 0, EntityBase.decodeString(""));
    // The new template is created under the wrapped resource attribute, with this requirement as
    // its parent.
    return (ResourceTemplateWrapper)newAttributeWrapper(RESOURCETEMPLATE_WRAPPER,name, this);

  }


/**
 * Unlike the parent class, these constructors have no try/catch and declare throws Throwable, so
 * every caller must handle Throwable.
 */
public ResourceRequirementSpecificationWrapper(T sourceObj) throws Throwable {
        super(sourceObj);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
}

    public ResourceRequirementSpecificationWrapper(Class<T> clsGen, ObjectManager om, POID poid, String objName, Object... theAttrValues) throws Throwable {
        super(clsGen, om, poid, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(EntityBase.decodeString(""));
        }
    }

    public ResourceRequirementSpecificationWrapper(Class<T> clsGen, AbstractInformationObjectWrapper theParent, ObjectManager om, String objName, Object... theAttrValues) throws Throwable {
        super(clsGen, theParent, om, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    public ResourceRequirementSpecificationWrapper(Class<T> clsGen, ObjectManager om, String objName, Object... theAttrValues) throws Throwable {
        // The cast makes a null POID pick the constructor that takes a POID, so the object is
        // created without an id.
        super(clsGen, om, (POID) null, objName, theAttrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    public ResourceRequirementSpecificationWrapper(T sourceObj, Class<T> clsGen, boolean reference, PersistentObjectWrapper parent, ObjectManager om, Object... attrValues) throws Throwable {
        super(sourceObj, clsGen, reference, parent, om, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(ConfigItem.decodeString(""));
        }
    }

    public ResourceRequirementSpecificationWrapper(T sourceObj, ObjectManager om, Object... attrValues) throws Throwable {
        super(sourceObj, om, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(EntityBase.decodeString(""));
        }
    }

    public ResourceRequirementSpecificationWrapper(T sourceObj, boolean reference, Object... attrValues) throws Throwable {
        super(sourceObj, reference, attrValues);
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(EntityBase.decodeString(""));
        }
    }

    @Override
    protected void init(Object[] attributeValues) {
        // Unlike the pool wrapper, init sets up the parent attribute without any root-object
        // setup.
        super.init(attributeValues);
        initParentAttribute(false);
    }
}
