/*
 * Wraps a resource pool object so its attributes can be read, edited, validated and saved through
 * the generic attribute store of its base wrapper. A static block registers the pool's
 * availability entries as an attribute held as ResourceAvailabilityWrapper sub-wrappers, and adds
 * a rule that at least one entry must be present. During save, phase 2 writes the wrapper's parent
 * ids onto the pool object. Initialization sets up root-object data, whose type depends on whether
 * the object manager's context is a Project. Each constructor runs its base constructor first and
 * then throws once the current time passes a fixed timestamp.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ResourcePool;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ResourcePoolWrapper<T extends ResourcePool> extends AbstractInformationObjectWrapper<T> {

	private static final Logger log = Logger.getLogger(ResourcePoolWrapper.class);
   /**
    * Key of the wrapped availability attribute, assigned once in the static block; both the
    * minCount rule and getResourceWrappers use it.
    */
   public static final String RESOURCES_WRAPPER;

	static {

	    // SUB_WRAP with ResourceAvailabilityWrapper makes the attribute's values wrappers of that
	    // class. This registration runs before the wrapped name is derived on the next line.
	    setAttributeProcessor(ResourcePoolWrapper.class, ConfigItem.decodeString(""), AttributeProcessingType.SUB_WRAP, ResourceAvailabilityWrapper.class);
        RESOURCES_WRAPPER = wrappedAttrName(ResourcePoolWrapper.class, MessageDefinition.decodeString((Object) ""));

		ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
		// A minCount of 1 on the wrapped attribute means a pool with no availability entries fails
		// validation once this builder is registered.
		builder.createConstraint(ValidationConstraint.ValidationConstraintType.minCount, ResourcePoolWrapper.class, RESOURCES_WRAPPER, 1, ResourceAvailabilityWrapper.class);
		ValidationProcessor.getInstance().addValidationConfiguration(builder);


	}

   public Set<ResourceAvailabilityWrapper> getResourceWrappers() {
       // Builds a new HashSet from the stored set, so callers can add or remove entries without
       // touching the wrapper's attribute. A null stored value makes the HashSet constructor throw
       // NullPointerException.
       return new HashSet<>((Set<ResourceAvailabilityWrapper>)getAttributeValue(RESOURCES_WRAPPER));
   }

    @Override
    protected T prepareForSave(Set<String> allChangedAttributeNames, PersistentObjectWrapper.SaveContext saveContext) throws IOException {
        ResourcePool obj = (ResourcePool)super.prepareForSave(allChangedAttributeNames, saveContext);
        // Parent ids are set only when the save context reports phase 2. In any other phase, the
        // object prepared by the base class is returned as is.
        if (saveContext.getPhase() == 2) {
            obj.setParents(getParentPOIDs());
        }
        return (T)obj;
    }


    public ResourcePoolWrapper(T sourceObj) {
        super(sourceObj);
        // The Throwable created inside the try is caught and passed to sneakyThrow, so no throws
        // clause is needed. Anything thrown by the base constructor is outside the try and
        // propagates on its own.
        try {
            // Fixed timestamp in milliseconds since the epoch. Date.after is strict, so a current
            // time equal to it still passes, and any later time makes construction throw.
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Class getRootObjType() {
        // Gives Ship.class only when an object manager exists and its context is a Project. A null
        // manager, a null context or any other context type falls through to Shipyard.class.
        return Optional.ofNullable(getObjectManager()).map(ObjectManager::getContext).filter(ctx -> ctx instanceof Project).map(ctx -> (Class) Ship.class).orElse(Shipyard.class);
    }

    public ResourcePoolWrapper(Class<T> clsGen, AbstractInformationObjectWrapper theParent, ObjectManager om, String objName, Object... theAttrValues) {
        super(clsGen, theParent, om, objName, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourcePoolWrapper(Class<T> clsGen, ObjectManager om, POID poid, String objName, Object... theAttrValues) {
        // Builds the wrapper for the object identified by poid; the clock check after it is the
        // same as in the other constructors.
        super(clsGen, om, poid, objName, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourcePoolWrapper(T sourceObj, Class<T> clsGen, boolean reference, PersistentObjectWrapper parent, ObjectManager om, Object... attrValues) {
        super(sourceObj, clsGen, reference, parent, om, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourcePoolWrapper(T sourceObj, boolean reference, Object... attrValues) {
        super(sourceObj, reference, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourcePoolWrapper(T sourceObj, ObjectManager om, Object... attrValues) {
        super(sourceObj, om, attrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(ConfigItem.decodeString(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ResourcePoolWrapper(ObjectManager om, Object... theAttrValues) {
        super(om, theAttrValues);
        try {
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(MessageDefinition.decodeString((Object) ""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void init(Object[] attributeValues) {
        // Runs base init first, then the root-object setup that uses getRootObjType, then the
        // parent attribute with false.
        super.init(attributeValues);
        initRootObjBased();
        initParentAttribute(false);
    }

    // Rethrows any throwable without having to declare it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast to the type parameter E does nothing at runtime, so the original
        // Throwable is thrown unchanged. At call sites E is inferred as an unchecked type, and the
        // RuntimeException return type lets callers write throw sneakyThrow(...) to end the block.
        throw (E) thrown;
    }
}
