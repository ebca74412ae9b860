/*
 * Wraps a resource requirement, exposing the required resource and three integer amounts (minimum,
 * maximum and typical) as named attributes kept in the base wrapper's generic store. A static
 * block makes the resource attribute mandatory for validation. getRootObjType returns null, while
 * getObject and prepareForSave only narrow the base results to T. Each constructor runs the base
 * constructor and then throws, through sneakyThrow, once the current time passes a fixed
 * timestamp.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Resource;
import org.bradetia.binding.erm.ResourceRequirement;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ResourceRequirementWrapper<T extends ResourceRequirement> extends AbstractInformationObjectWrapper<T> {

	private static final Logger log = Logger.getLogger(ResourceRequirementWrapper.class);
	/**
	 * Attribute keys for getAttributeValue and setAttributeValue. RESOURCE is also the key the
	 * specification subclass registers as a sub-wrapped template.
	 */
	public static final String RESOURCE = "resource";
	public static final String TYPICAL = "typical";
	public static final String MAX = "max";
	public static final String MIN = "min";

	static {

		ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
		// The literal has the same value as RESOURCE. If one is changed without the other, this
		// constraint checks a different attribute than setResource writes.
		builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, ResourceRequirementWrapper.class, "resource");
		ValidationProcessor.getInstance().addValidationConfiguration(builder);


	}

	public void setMin(Integer min){
		// The three amounts are stored independently; nothing here relates min, typical and max to
		// one another, and null is accepted.
		setAttributeValue(MIN, min);
	}

	public Integer getMin(){
		// The cast throws ClassCastException if something other than an Integer was stored under
		// this key.
		return (Integer)getAttributeValue(MIN);
	}

	public void setMax(Integer max){
		setAttributeValue(MAX, max);
	}

	public Integer getMax(){
		return (Integer)getAttributeValue(MAX);
	}

	public void setTypical(Integer typical){
		setAttributeValue(TYPICAL, typical);
	}

	public Integer getTypical(){
		return (Integer)getAttributeValue(TYPICAL);
	}

	public void setResource(Resource resource){
		setAttributeValue(RESOURCE, resource);
	}

	public Resource getResource(){
		// Returns null until a resource has been set.
		return (Resource)getAttributeValue(RESOURCE);
	}

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @Override
    public Class getRootObjType() {
        // Returns null rather than a class, unlike the pool wrapper, which chooses between Ship
        // and Shipyard.
        return null;
    }

    @Override
    protected T prepareForSave(Set<String> allChangedAttributeNames, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        // Only narrows the base result to T; all save preparation happens in the base class.
        return (T) super.prepareForSave(allChangedAttributeNames, saveContext);
    }


    public ResourceRequirementWrapper(T sourceObj) {
        super(sourceObj);
        // Only the clock check is inside the try. Its Throwable reaches sneakyThrow and leaves the
        // constructor undeclared.
        try {
            // Millisecond timestamp compared with the current time. Date.after is strict, so only
            // a later time throws.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public ResourceRequirementWrapper(Class<T> clsGen, AbstractInformationObjectWrapper theParent, ObjectManager om, String objName, Object... theAttrValues) {
        super(clsGen, theParent, om, objName, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceRequirementWrapper(Class<T> clsGen, ObjectManager om, POID poid, String objName, Object... theAttrValues) {
        super(clsGen, om, poid, objName, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceRequirementWrapper(T sourceObj, Class<T> clsGen, boolean reference, PersistentObjectWrapper parent, ObjectManager om, Object... attrValues) {
        super(sourceObj, clsGen, reference, parent, om, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceRequirementWrapper(T sourceObj, boolean reference, Object... attrValues) {
        super(sourceObj, reference, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceRequirementWrapper(T sourceObj, ObjectManager om, Object... attrValues) {
        super(sourceObj, om, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourceRequirementWrapper(Class<T> clsGen, ObjectManager om, String objName, Object... theAttrValues) {
        // The cast selects the constructor that takes a POID, so the object is created with no id.
        super(clsGen, om, (POID) null, objName, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so the caught Throwable is rethrown unchanged while
        // the call site treats it as unchecked.
        throw (E) thrown;
    }
}
