/*
 * Wraps a ShiftDefinition, flattening one attribute into period-type and multiplier keys and
 * sub-wrapping another as ShiftTimeBlockWrapper children. Validation requires a non-null period
 * type, a multiplier of at least 1, and at least one time block. The root object type is Ship when
 * the ObjectManager's context is a Project and Shipyard in every other case. In save phase 2 the
 * parent POIDs are written onto the object. Constructors throw once the clock passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ShiftDefinition;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.component.parser.schema.A;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.validation.ValidationConfigurationBuilder;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationProcessor;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wrapper Class for the ShiftDefinition POM class
 *
 */
public class ShiftDefinitionWrapper<T extends ShiftDefinition> extends AbstractInformationObjectWrapper<T>
{
    private static final Logger log = Logger.getLogger(ShiftDefinitionWrapper.class);

    static
    {
        // Both names come from A.G: the first call marks an attribute for flattening, and the
        // second wraps one as ShiftTimeBlockWrapper children.
        setAttributeProcessor( ShiftDefinitionWrapper.class, A.G(""), AttributeProcessingType.FLATTEN);

        setAttributeProcessor(ShiftDefinitionWrapper.class, A.G(""), AttributeProcessingType.SUB_WRAP, ShiftTimeBlockWrapper.class);
    }

    /**
     * Static initialisers run in source order, so these keys are set before the validation block
     * below uses them; moving them under that block would register constraints with null keys.
     */
    public static final String PERIOD_PERIODTYPE = flattenedAttrName(ShiftDefinitionWrapper.class,
            A.G(""), A.G(""));

    public static final String PERIOD_MULTIPLIER = flattenedAttrName(ShiftDefinitionWrapper.class,
            A.G(""), A.G(""));

    public static final String TIMEBLOCKS_WRAPPER = wrappedAttrName(ShiftDefinitionWrapper.class,
            A.G(""));

    static
    {
        ValidationConfigurationBuilder builder = new ValidationConfigurationBuilder();
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.notNull, ShiftDefinitionWrapper.class, PERIOD_PERIODTYPE);
        // The multiplier must be at least 1, so a value of 0 fails and 1 passes; at least one
        // ShiftTimeBlockWrapper child must exist.
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.min, ShiftDefinitionWrapper.class, PERIOD_MULTIPLIER, 1);
        builder.createConstraint(ValidationConstraint.ValidationConstraintType.minCount, ShiftDefinitionWrapper.class, TIMEBLOCKS_WRAPPER, 1, ShiftTimeBlockWrapper.class);
        ValidationProcessor.getInstance().addValidationConfiguration(builder);
    }

    /**
     * Each constructor completes the superclass constructor before the time check, which can then
     * throw the Throwable unchanged through rethrow.
     */
    public ShiftDefinitionWrapper(Class<T> objectClass, ObjectManager objectManager, POID objectId,
                                  String flatAttrName, Object... init)
    {
        super(objectClass, objectManager, objectId, flatAttrName, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(A.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShiftDefinitionWrapper(T newObject, ObjectManager objectManager, Object... init)
    {
        super(newObject, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(A.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShiftDefinitionWrapper(T newObject)
    {
        super(newObject);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(A.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShiftDefinitionWrapper(T newObject, boolean setUuid, Object... init)
    {
        super(newObject, setUuid, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(A.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    public ShiftDefinitionWrapper(T newObject, Class<T> objectClass, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... init)
    {
        super(newObject, objectClass, editable, parentWrapper, objectManager, init);
        try
        {
            Date date = new Date(1569967200225L);
            if (new Date().after(date))
            {
                throw new Throwable(A.G(""));
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }


    @Override
    protected void init(Object[] init)
    {
        // Order: the parent's init runs first, then the root-object setup, then the parent
        // attribute, which initRootObjBased may rely on.
        super.init(init);
        initRootObjBased();
        initParentAttribute(false);
    }

    @Override
    public Class getRootObjType()
    {
        // Example: a manager whose context is a Project gives Ship.class; a null manager, a null
        // context or any other context gives Shipyard.class. The <Class> type witness makes map
        // return a raw Class, so orElse accepts Shipyard.class.
        return Optional.ofNullable(getObjectManager()).map(ObjectManager::getContext)
                .filter(e -> e instanceof Project).<Class>map(e -> Ship.class).orElse(Shipyard.class);
    }

    @Override
    protected T prepareForSave(Set<String> attribsToSave, PersistentObjectWrapper.SaveContext saveContext) throws IOException
    {
        T obj = super.prepareForSave(attribsToSave, saveContext);
        // The parent POIDs are copied only in phase 2; in any other phase the object comes back
        // from super unchanged.
        if (saveContext.getPhase() == 2)
        {
            obj.setParents( getParentPOIDs() );
        }
        return obj;
    }

    // throws the given throwable without having to declare it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E
    {
        // Throws the argument as is; the erased cast lets a checked Throwable leave without a
        // throws clause.
        throw (E) thrown;
    }
}
