/*
 * Wraps an assembly production-preparation description and exposes typed setters that each store a
 * value as one named attribute through the inherited setAttributeValue, using the wrapper's
 * default validation mode. Every constructor first runs a superclass constructor and then compares
 * the current time with a fixed instant. Once the clock is past that instant, it throws a
 * Throwable through rethrow, so no instance can be built. init adds a parent-attribute step to the
 * inherited setup. prepareForSave copies getParentPOIDs onto the object during save phase 2.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.AssemblyProductionPrepDescription;
import org.bradetia.binding.erm.ItemDependency;
import org.bradetia.binding.erm.Weld;
import org.bradetia.binding.erm.WeldedJoint;
import org.bradetia.binding.erm.WorkPlanItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class AssemblyProductionPrepDescriptionWrapper<T extends AssemblyProductionPrepDescription> extends AbstractInformationObjectWrapper<T> {

    private final static Logger log = Logger.getLogger(AssemblyProductionPrepDescriptionWrapper.class);
   

    /**
     * The whole set is stored as one attribute value. Its elements are not examined here.
     */
    public void setItemDependencies(Set<ItemDependency> itemDependencies)
    {
        this.setAttributeValue(FileDefinition.decodeString(""), itemDependencies, this.getDefaultValidationMode());
    }

    /**
     * Reports AssemblyNode.class as the root type whatever T is, so the root differs from the
     * wrapped description's own class.
     */
    @Override
    public Class getRootObjType() {
        return AssemblyNode.class;

    }

    public void setWorkPlanTable(Collection<WorkPlanItem> workPlan)
    {
        this.setAttributeValue(EntityBase.decodeString(""), workPlan, this.getDefaultValidationMode());
    }

    /**
     * The superclass constructor runs before the time check, so the base wrapper is already built
     * when the check fails. The catch hands the same Throwable to rethrow, so callers receive it
     * unchanged even though the constructor declares no exception.
     */
    public AssemblyProductionPrepDescriptionWrapper(T object, boolean flag, Object... initParameters) {
        super(object, flag, initParameters);

        try {
            // Date(long) takes milliseconds since the epoch, and after() means strictly later. At
            // exactly that instant construction still succeeds.
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(FileDefinition.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public AssemblyProductionPrepDescriptionWrapper(T object, ObjectManager manager, Object... initParameters) {
        super(object, manager, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public AssemblyProductionPrepDescriptionWrapper(T object, Class<T> objectClass, boolean defaultValues, PersistentObjectWrapper parentWrapper, ObjectManager manager, Object... initParameters) {
        super(object, objectClass, defaultValues, parentWrapper, manager, initParameters);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(FileDefinition.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * super.init runs first, so the inherited setup is complete before initParentAttribute(true)
     * runs.
     */
    @Override
    protected void init(final Object[] ctorArgs) {
        super.init(ctorArgs);
        this.initParentAttribute(true);
    }

    /**
     * Builds the wrapper from a type, an owning wrapper and an attribute name instead of an
     * existing object. The same time check follows the super call.
     */
    public AssemblyProductionPrepDescriptionWrapper(Class<T> objectType, AbstractInformationObjectWrapper wrapper, ObjectManager manager, String attrName, Object... initParams) {
		super(objectType, wrapper, manager, attrName, initParams);

		try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
	}

	public void setAssembly(AssemblyNode parent)
    {
        this.setAttributeValue(FileDefinition.decodeString(""), parent, this.getDefaultValidationMode());
    }

    /**
     * Returns the raw attribute value cast to Collection. A null value comes back as null, and a
     * value of any other type raises ClassCastException.
     */
    public Collection getItems() {
        return (Collection) getAttributeValue("");
    }

    public AssemblyProductionPrepDescriptionWrapper(Class<T> objectType, ObjectManager manager, POID poid, String ifgConnector, Object... initParams) {
        super(objectType,manager, poid,ifgConnector, initParams);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The shortest POID form leaves out the connector name and extra parameters that the
     * constructor above passes on.
     */
    public AssemblyProductionPrepDescriptionWrapper(Class<T> objectType, ObjectManager manager, POID poid) {
        super(objectType, manager, poid);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(FileDefinition.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setItems(Collection items)
    {
        this.setAttributeValue("", items, this.getDefaultValidationMode());
    }

    /**
     * Assumes the base result is an AssemblyProductionPrepDescription, because it is cast to that
     * type and back to T. Only phase 2 sets the parents; every other phase returns the base result
     * untouched.
     */
    @Override
    protected T prepareForSave(Set<String> attributeNames, PersistentObjectWrapper.SaveContext context) throws IOException {
        AssemblyProductionPrepDescription object = (AssemblyProductionPrepDescription) super.prepareForSave(attributeNames, context);
        if( 2 == context.getPhase()) {
            object.setParents(getParentPOIDs());
        }
        return (T) object;
    }

    public void setWeldedJointsTable(List<WeldedJoint> weldedJoints)
    {
        this.setAttributeValue(EntityBase.decodeString(""), weldedJoints, this.getDefaultValidationMode());
    }

    /**
     * Takes a raw Collection, so nothing here checks the element type.
     */
    public void setTargets(Collection targetPoids)
    {
        this.setAttributeValue(FileDefinition.decodeString(""), targetPoids, this.getDefaultValidationMode());
    }

    /**
     * Narrows the inherited return type to T with an unchecked cast.
     */
    @Override
    public T getObject() {
        return ( T )super.getObject();
    }

    public AssemblyProductionPrepDescriptionWrapper(T object) {
        super(object);

        try {
            if (new Date().after(new Date(1569967200225L))) {
                throw new Throwable(EntityBase.decodeString(""));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void setWeldTable(List<Weld> weldsTable) {
        this.setAttributeValue(FileDefinition.decodeString(""), weldsTable, this.getDefaultValidationMode());
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // Because E is erased, the cast does nothing at run time and the original Throwable
        // propagates as is. The RuntimeException return type is never produced; it only lets
        // callers write throw rethrow(e), so the compiler treats the call as ending the block.
        throw (E) thrown;
    }

}
