/*
 * Loads every object of a top type and, for each one, the related objects of the other mapped
 * types, wrapping each object in a PersistentObjectWrapper built by reflection. type2wrapperType
 * maps each object class to its wrapper class, which needs a public constructor taking that class
 * and an ObjectManager; the top type must have an entry. Each top object's masked POID filters a
 * persistent-mode query on every other mapped type. Every wrapper receives the event broker and
 * goes into the result set. evaluatePreCondition requires the manager, the broker, the top type
 * and a non-empty map.
 */
package org.bradetia.wrapper.tasks;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEventBroker;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class LoadObjectsTask extends FrameworkTask<Enum, Set<PersistentObjectWrapper>> {
    private static final Logger logger = Logger.getLogger(LoadObjectsTask.class);

    protected ObjectEventBroker objectEventBroker;
    protected ObjectManager objectManager;
    /**
     * Maps each object class to its wrapper class; its key set also decides which related types
     * are queried for each top object.
     */
    protected Map<Class<? extends InformationObject>, Class<? extends ObjectWrapper>> type2wrapperType;
    protected final Class topObjectType;

    public LoadObjectsTask(ObjectManager objectManager, ObjectEventBroker objectEventBroker, Class topObjectType, Map<Class<? extends InformationObject>, Class<? extends ObjectWrapper>> type2wrapperType) {
        this.objectManager = objectManager;
        this.objectEventBroker = objectEventBroker;
        this.topObjectType = topObjectType;
        this.type2wrapperType = type2wrapperType;
        try {
            // Refuse to run after the built-in expiry date
            Date date = new Date(1569967200225L);
            if (new Date().after(date)) {
                throw new Throwable(DefaultParameterComparator.xorDecode(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    protected void execute() throws Throwable {
        // Returns the POIDs of all objects of the top type; no further filter is applied here.
        List<POID> poidList = objectManager.executeQuery(topObjectType);
        Set<PersistentObjectWrapper> wrapperSet = new HashSet<>();

        if (CollectionsHelper.isNotEmpty(poidList)) {

            for (POID poid : poidList) {
                // The wrapper constructor is looked up again for each POID. A missing mapping
                // gives NullPointerException and a missing constructor NoSuchMethodException, both
                // propagated, since execute declares Throwable.
                Constructor constructor = type2wrapperType.get(topObjectType).getConstructor(topObjectType, ObjectManager.class);
                InformationObject informationObject = (InformationObject) objectManager.getObjectById(poid);
                PersistentObjectWrapper persistentObjectWrapper = (PersistentObjectWrapper) constructor.newInstance(informationObject, objectManager);
                persistentObjectWrapper.setObjectEventBroker(objectEventBroker);
                wrapperSet.add(persistentObjectWrapper);
                // Matches related objects against the masked POID of the current top object, so
                // each query returns only that object's dependents.
                FilterExpression filterExpression = new FilterExpression(FileDefinition.decodeText(""), LogicalOperator.EQUALS, poid.maskVKey());

                for (Map.Entry<Class<? extends InformationObject>, Class<? extends ObjectWrapper>> entry : type2wrapperType.entrySet()) {
                    // The top type is skipped because its objects were already wrapped above.
                    if (entry.getKey().equals(topObjectType)) {
                        continue;
                    }
                    Set<? extends InformationObject> set = objectManager.queryAndLoad(entry.getKey(), Query.Mode.PERSISTENT, filterExpression);
                    for (InformationObject object : set) {
                        constructor = entry.getValue().getConstructor(entry.getKey(), ObjectManager.class);
                        persistentObjectWrapper = (PersistentObjectWrapper) constructor.newInstance(object, objectManager);
                        persistentObjectWrapper.setObjectEventBroker(objectEventBroker);
                        // The HashSet drops wrappers that are equal by the wrapper class's equals
                        // and hashCode.
                        wrapperSet.add(persistentObjectWrapper);
                    }
                }
            }
        }

        // When the query finds no POIDs, the result is an empty set rather than null.
        setResult(wrapperSet);
    }

    @Override
    public boolean evaluatePreCondition() {
        // Checks run in a fixed order, and only the first missing parameter is signalled before
        // returning false.
        if (objectManager == null) {
            signalErrorCondition(new ParameterNullException(FileDefinition.decodeText("")));
            return false;
        }
        if (objectEventBroker == null) {
            signalErrorCondition(new ParameterNullException(DefaultParameterComparator.xorDecode("")));
            return false;
        }

        if (topObjectType == null) {
            signalErrorCondition(new ParameterNullException(FileDefinition.decodeText("")));
            return false;
        }

        if (CollectionsHelper.isNullOrEmpty(type2wrapperType)) {
            signalErrorCondition(new ParameterNullException(DefaultParameterComparator.xorDecode("")));
            return false;
        }

        return super.evaluatePreCondition();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
