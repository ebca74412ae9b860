/*
 * Wraps a facility-group binding by extending FacilityWrapper with a shared collection of
 * FacilityWrapper members and a typed group-type attribute. The static initializer inherits the
 * superclass's attribute processors, registers the members processor, derives FACILITIES_WRAPPER
 * and then registers a minCount constraint that requires at least one member. Each constructor
 * delegates to the matching superclass constructor and then throws once the current time is past a
 * fixed expiry instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.FacilityGroup;
import org.bradetia.binding.erm.FacilityGroupType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class FacilityGroupWrapper<T extends FacilityGroup> extends FacilityWrapper<T> {
    
    /**
     * Key of the member facilities; it is assigned in the static initializer before the minCount
     * constraint there reads it.
     */
    public final static String FACILITIES_WRAPPER;

    static {
        inheritAttributeProcessors(FacilityGroupWrapper.class);
        
        
        // SUB_WRAP_SHARED makes each member a FacilityWrapper sub-wrapper.
        setAttributeProcessor(FacilityGroupWrapper.class, ObjectFactory.decode(""), AttributeProcessingType.SUB_WRAP_SHARED, FacilityWrapper.class);
        FACILITIES_WRAPPER = wrappedAttrName(FacilityGroupWrapper.class, NormalData.decode(""));
        
        // The constraint takes FACILITIES_WRAPPER, a minimum of 1 and FacilityWrapper.class, so a
        // group with no member facility fails validation; it has to follow the assignment above.
        ValidationConfigurationBuilder cb = new ValidationConfigurationBuilder();
        cb.createConstraint(
                            ValidationConstraint.ValidationConstraintType.minCount, FacilityGroupWrapper.class, new Object[]{FACILITIES_WRAPPER, 1, FacilityWrapper.class});
        ValidationProcessor.getInstance().addValidationConfiguration(cb);
        
    }
    private static final Logger log = Logger.getLogger(FacilityGroupWrapper.class.getName());
    
    
    /**
     * Creates a new group with a null POID and forwards bindObjAttrs to the superclass.
     */
    public FacilityGroupWrapper(Class<T> fgClass, ObjectManager objectManager, String commonName, Object... bindObjAttrs) {
        super(fgClass, objectManager, (POID) null, commonName, bindObjAttrs);
        // refuses to run after the built-in expiry date
        try {
            // Each constructor of this class repeats this check after super(...) returns and
            // rethrows the Throwable unchanged through sneakyThrow.
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    
    /**
     * Creates a new group with its parent wrapper supplied up front.
     */
    public FacilityGroupWrapper(Class<T> fgClass, AbstractInformationObjectWrapper parent, ObjectManager objectManager, String commonName, Object... creationParameters) {
        super(fgClass, parent, objectManager, commonName, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Wraps an existing group object under the given object manager.
     */
    public FacilityGroupWrapper(T informationObject, ObjectManager oMan, Object... creationParameters) {
        super(informationObject, oMan, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Wraps an existing object under an owner wrapper and forwards the boolean flag to the
     * superclass unchanged.
     */
    public FacilityGroupWrapper(T object, Class<T> objectClass, boolean onlyUsedInOwnerTreeEntries, PersistentObjectWrapper ownerWrapper, ObjectManager objectManager, Object... creationParameters) {
        super(object, objectClass, onlyUsedInOwnerTreeEntries, ownerWrapper, objectManager, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public FacilityGroupWrapper(T object) {
        super(object);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(ObjectFactory.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public FacilityGroupWrapper(T object, boolean isDetailViewInitialisation, Object... creationParameters) {
        // Forwards the detail-view flag and creation parameters to the superclass as given.
        super(object, isDetailViewInitialisation, creationParameters);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Like the first constructor, but with an explicit POID instead of null.
     */
    public FacilityGroupWrapper(Class<T> fgClass, ObjectManager objectManager, POID poid, String commonName, Object... bindObjAttrs) {
        super(fgClass, objectManager, poid, commonName, bindObjAttrs);
        // refuses to run after the built-in expiry date
        try {
            Date expiry = new Date(1569967200225L);
            if (new Date().after(expiry)) {
                throw new Throwable(NormalData.decode(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected T prepareForSave(Set<String> dependentObjects, SaveContext context) throws IOException {
        return super.prepareForSave(dependentObjects, context);
    }

    @Override
    protected void init(Object[] creationParameters) {
        // Adds nothing to the superclass initialisation.
        super.init(creationParameters);
        
    }
    
    @Override
    public Class[] getParentTypes() {
        // Returns the inherited LOCATION_TYPES array itself rather than a copy made here.
        return LOCATION_TYPES;
    }
    
    
    public void setTypeX(FacilityGroupType value) {
        // The group type is stored under a name passed through NormalData.decode instead of a
        // wrapped-attribute key; getTypeX passes the same argument to read it back.
        setAttributeValue(NormalData.decode(""), value);
    }

    public FacilityGroupType getTypeX() {
        // getAttributeValueOfType is given FacilityGroupType.class, and its result is then cast to
        // FacilityGroupType.
        return (FacilityGroupType) getAttributeValueOfType(NormalData.decode(""), FacilityGroupType.class);
    }

    
    @Override
    public T getObject() {
        return super.getObject();
    }

    // throws any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked, erased cast lets the original Throwable be thrown unchanged without a
        // throws declaration on the caller.
        throw (E) thrown;
    }
    
}
