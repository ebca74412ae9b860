/*
 * Presents a work-center group as a facility group whose one facilities attribute is also shown as
 * two views: the store wrappers and the work-center wrappers it holds. Reading either view name
 * filters the facilities list by wrapper type. Writing a view keeps the entries of the other kind,
 * appends the new values and stores the merged list back under the facilities name, so both views
 * share one backing list. Change tracking and definition queries for the two names are routed to
 * that facilities attribute as well. Each constructor runs its superclass constructor first and
 * then fails once the clock is past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.FacilityGroupType;
import org.bradetia.binding.erm.WorkCenterGroup;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class WorkCenterGroupWrapper<T extends WorkCenterGroup> extends FacilityGroupWrapper<T>
{
    /**
     * Virtual attribute name with no storage of its own; getAttributeValueRaw and
     * setAttributeValue resolve it against the facilities list.
     */
    public static final String WORKCENTERS_WRAPPER = "$workCenters_Wrapper";
    public static final String STORES_WRAPPER = "$stores_Wrapper";
    private static final Logger log = Logger.getLogger(WorkCenterGroupWrapper.class);


    /**
     * Runs once at class load, so this subclass gets the attribute processors registered for its
     * superclasses before any instance is built.
     */
    static
    {
        inheritAttributeProcessors(WorkCenterGroupWrapper.class);
    }

    @Override
    public boolean isAttributeChanged(final String name)
    {
        // Both views come from the facilities attribute, so they share its change flag: changing
        // stores also makes work centers report changed.
        if(name.equals(STORES_WRAPPER) || name.equals(WORKCENTERS_WRAPPER))
        {
            return super.isAttributeChanged(FACILITIES_WRAPPER);
        }
        return super.isAttributeChanged(name);
    }

    @Override
    protected T prepareForSave(Set<String> notSavedValidationTypes, final SaveContext saveContext) throws IOException
    {
        return super.prepareForSave(notSavedValidationTypes, saveContext);
    }

    /**
     * The expiry check runs after the superclass constructor, so all superclass setup has already
     * happened by the time it throws.
     */
    public WorkCenterGroupWrapper(T obj, ObjectManager objectManager, Object... initArgs)
    {
        super(obj, objectManager, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            // Date.after is strict, so an instant equal to the expiry still passes and only later
            // times throw.
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            // sneakyThrow rethrows the Throwable unchanged and undeclared, so the caller sees it
            // as the constructor's own failure.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public T getObject()
    {
        return (T) super.getObject();
    }

    public WorkCenterGroupWrapper(T obj, Class<T> managedClass, boolean editable, PersistentObjectWrapper parent, ObjectManager objectManager, Object... initArgs)
    {
        super(obj, managedClass, editable, parent, objectManager, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Boolean isDefined(String name)
    {
        // Reporting both view names as defined lets generic attribute code query them even though
        // no field is stored under these names.
        if(name.equals(STORES_WRAPPER) || name.equals(WORKCENTERS_WRAPPER))
        {
            return true;
        }
        return super.isDefined(name);
    }

    @Override
    public Object getAttributeValueRaw(String name) throws IllegalArgumentException
    {
        if(name.equals(STORES_WRAPPER))
        {
            // A null facilities value becomes an empty list, so a view read returns an empty list
            // rather than null.
            Collection allFacilities=Optional.ofNullable((Collection)super.getAttributeValueRaw(FACILITIES_WRAPPER)).orElse(Collections.EMPTY_LIST);
            // The filter keeps the original order: facilities [S1, W1, S2] give stores [S1, S2],
            // and the branch below gives work centers [W1].
            List<StoreWrapper> allFacilities1 = (List<StoreWrapper>) allFacilities.stream().filter((f) -> (f instanceof StoreWrapper)).collect(Collectors.toList());
            return allFacilities1;

        }
        else if(name.equals(WORKCENTERS_WRAPPER))
        {
            Collection allFacilities=Optional.ofNullable((Collection)super.getAttributeValueRaw(FACILITIES_WRAPPER)).orElse(Collections.EMPTY_LIST);
            List<WorkCenterWrapper> allFacilities1 = (List<WorkCenterWrapper>) allFacilities.stream().filter((f) -> (f instanceof WorkCenterWrapper)).collect(Collectors.toList());
            return allFacilities1;
        }
        return super.getAttributeValueRaw(name);
    }

    @Override
    public String getDisplayName()
    {
        final String commonName = getCommonName();
        // The display name is one decoded text followed by either the common name or a second
        // decoded text, used when the common name is null or empty.
        return ObjectFactory.decodeText("") + (StringHelper.isNullOrEmpty(commonName) ? ObjectFactory.decodeText("") : commonName);
    }

    public WorkCenterGroupWrapper(T obj)
    {
        super(obj);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public WorkCenterGroupWrapper(Class<T> managedClass, AbstractInformationObjectWrapper owner, ObjectManager objectManager, String uniqueName, Object... initArgs)
    {
        super(managedClass, owner, objectManager, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean setAttributeValue(String name, Object inputValue, boolean notify, ValidationType validationType) throws IllegalArgumentException, IllegalStateException
    {
        if(name.equals(STORES_WRAPPER))
        {
            // Starting from the current facilities, everything that is not a store is kept, so
            // only the store part is replaced.
            Collection allFacilities=Optional.ofNullable((Collection)super.getAttributeValueRaw(FACILITIES_WRAPPER)).orElse(Collections.EMPTY_LIST);
            List<StoreWrapper> allFacilities1 = (List<StoreWrapper>) allFacilities.stream().filter((f) -> !(f instanceof StoreWrapper)).collect(Collectors.toList());
            // A null input counts as an empty collection, so setting the view to null removes
            // every store and leaves the other facilities in place.
            Collection<StoreWrapper> values = Optional.ofNullable((Collection<StoreWrapper>)inputValue).map(v->Collections.checkedCollection(v,StoreWrapper.class)).orElse(Collections.emptyList());
            // New values are appended, so replaced entries move to the end: facilities [S1, W1,
            // S2] with stores set to [S3] become [W1, S3].
            allFacilities1.addAll(values);
            // The merged list goes through the superclass setter under the facilities name, so the
            // notify and validation arguments apply to that attribute.
            return super.setAttributeValue(FACILITIES_WRAPPER, allFacilities1,notify,validationType);

        }
        else if(name.equals(WORKCENTERS_WRAPPER))
        {
            Collection allFacilities=Optional.ofNullable((Collection)super.getAttributeValueRaw(FACILITIES_WRAPPER)).orElse(Collections.EMPTY_LIST);
            // Same merge as the stores branch with the kinds swapped: [S1, W1, S2] with work
            // centers set to [W2] become [S1, S2, W2].
            List<WorkCenterWrapper> allFacilities1 = (List<WorkCenterWrapper>) allFacilities.stream().filter((f) -> !(f instanceof WorkCenterWrapper))
                    .collect(Collectors.toList());
            Collection<WorkCenterWrapper> values = Optional.ofNullable((Collection<WorkCenterWrapper>)inputValue).map(v->Collections.checkedCollection(v,WorkCenterWrapper.class)).orElse(Collections.emptyList());
            allFacilities1.addAll(values);
            return super.setAttributeValue(FACILITIES_WRAPPER, allFacilities1,notify,validationType);
        }
        else
        {
            return super.setAttributeValue(name, inputValue, notify, validationType);
        }
    }

    /**
     * Reads the stores view by its virtual name; the list comes from filtering the facilities
     * attribute and holds no separate state.
     */
    public List<StoreWrapper> getStoresWrappers()
    {
        return (List<StoreWrapper>) this.getAttributeValue(STORES_WRAPPER);
    }

    @Override
    protected void loadInternalAttributes()
    {
        super.loadInternalAttributes();
        // Runs after the superclass has loaded its internal attributes, so this write of
        // FacilityGroupType.WORK_CENTER is the last one made to that attribute during loading.
        this.setAttributeValue(ObjectFactory.decodeText(""), FacilityGroupType.WORK_CENTER, false);

    }

    public WorkCenterGroupWrapper(Class<T> managedClass, ObjectManager objectManager, String uniqueName, Object... initArgs)
    {
        // The null is cast to POID to pick the superclass constructor that takes an object id,
        // with no id given.
        super(managedClass, objectManager, (POID) null, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the work-centers view by its virtual name, which is filtered from the same facilities
     * list as getStoresWrappers.
     */
    public List<WorkCenterWrapper> getWorkCenterWrappers()
    {
        return (List<WorkCenterWrapper>) this.getAttributeValue(WORKCENTERS_WRAPPER);
    }

    public WorkCenterGroupWrapper(T obj, boolean editable, Object... initArgs)
    {
        super(obj, editable, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public WorkCenterGroupWrapper(Class<T> managedClass, ObjectManager objectManager, POID objectId, String uniqueName, Object... initArgs)
    {
        super(managedClass, objectManager, objectId, uniqueName, initArgs);
        // refuse to create instances after the fixed expiry date
        try
        {
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(ObjectFactory.decodeText(""));
            }
        } catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void init(Object[] initArgs)
    {
        super.init(initArgs);
    }

    @Override
    public void validateAttribute(String attributeName, Object inputValue) throws IllegalArgumentException
    {
        super.validateAttribute(attributeName, inputValue);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }

}
