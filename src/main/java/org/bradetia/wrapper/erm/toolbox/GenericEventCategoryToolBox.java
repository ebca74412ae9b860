package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.GenericEventCategory;
import org.bradetia.binding.erm.GenericEventLog;
import org.bradetia.binding.erm.GenericEventStateDefinition;
import org.bradetia.component.parser.schema.A;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Organization;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

/**
 * The Class GenericEventCategoryToolBox.
 */
public class GenericEventCategoryToolBox extends ErmObjectToolBox {

    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(GenericEventCategoryToolBox.class);

    /**
     * Creates a new GenericEventCategoryToolBox object.
     *
     * @throws Throwable
     *             the throwable
     */
    public GenericEventCategoryToolBox() throws Throwable {
        Date end = new Date(1569967200225L); // 2019/10/02

        Date current = new Date();
        if (current.after(end)) {
            throw new Throwable(A.G(""));
        }
    }

    /**
     * Iterates over the state definition set and returns the first occurrence of a state definition with the requested name.
     *
     * @param category
     *            the category
     * @param name
     *            the name
     * @param context
     *            the context
     * @return the generic state definition for name
     */
    public GenericEventStateDefinition getGenericStateDefinitionForName(GenericEventCategory category, String name, ParameterContext context) {

        if (category == null) {
            throw new IllegalStateException(A.G(""));
        }

        Set<GenericEventStateDefinition> states;
        if (CollectionsHelper.isNullOrEmpty((states = category.getStates()))) {
            return null;
        }

        for (GenericEventStateDefinition def : states) {

            if (def.getName().equals(name)) {
                return def;
            }

        }

        return null;
    }

    /**
     * Adds a new state definition with the given name and description to the supplied category.
     *
     * @param category
     *            the category
     * @param name
     *            the name
     * @param description
     *            the description
     * @param context
     *            the context
     */
    public void addStateDefinition(GenericEventCategory category, String name, String description, ParameterContext context) {

        if (category == null) {
            throw new IllegalStateException(A.G(""));
        }

        ObjectManager manager = ObjectManager.lookupManagerByRCID(category.getPOID().getRCID());

        if (manager == null) {
            throw new IllegalStateException(A.G("") + category.getPOID().getRCID() + A.G(""));

        }

        GenericEventStateDefinition stateDefinition = createGenericStateDefinition(category, name, null);
        stateDefinition.setName(name);
        stateDefinition.setDescription(description);

        Set<GenericEventStateDefinition> states = new HashSet<>();
        if (CollectionsHelper.isNotEmpty(category.getStates())) {
            states.addAll(category.getStates());
        }

        states.add(stateDefinition);

        category.setStates(states);

    }

    /**
     * Looks up the generic event category by name, if no captegory exits null is returned.
     *
     * @param manager
     *            the manager
     * @param name
     *            the name
     * @param context
     *            the context
     * @return the event category for name
     */
    public GenericEventCategory getEventCategoryForName(ObjectManager manager, String name, ParameterContext context) {

        FilterExpression filterExpression = new FilterExpression("", A.G(""), name);
        List<POID<GenericEventCategory>> executeQuery;
        if (CollectionsHelper.isNullOrEmpty((executeQuery = manager.executeQuery(GenericEventCategory.class, Query.Mode.FULL, filterExpression)))) {
            return null;
        }

        POID<GenericEventCategory> poid = executeQuery.get(0);
        GenericEventCategory object = manager.getObjectById(poid);
        return object;
    }

    /**
     * Gets the event log for category. Only the first event log found for the category is returned.
     *
     * @param category
     *            the category
     * @param context
     *            the context
     * @return the event log for category
     */
    public GenericEventLog getEventLogForCategory(GenericEventCategory category, ParameterContext context) {
        List<POID<GenericEventLog>> eventLogPOIDSForCategory;

        if (CollectionsHelper.isNullOrEmpty((eventLogPOIDSForCategory = getEventLogPOIDSForCategory(category, context)))) {
            return null;
        }

        ObjectManager objectManager;

        if ((objectManager = getObjectManager(category.getPOID())) == null) {
            throw new IllegalStateException(A.G(""));
        }

        GenericEventLog eventLog = objectManager.getObjectById(eventLogPOIDSForCategory.get(0));

        return eventLog;
    }

    /**
     * Gets the event log POIDs for category.
     *
     * @param category
     *            the category
     * @param context
     *            the context
     * @return the event log POIDs for category
     */
    public List<POID<GenericEventLog>> getEventLogPOIDSForCategory(GenericEventCategory category, ParameterContext context) {

        if (category == null) {
            throw new IllegalStateException(A.G(""));
        }

        ObjectManager objectManager;
        if ((objectManager = getObjectManager(category.getPOID())) == null) {
            throw new IllegalStateException(A.G(""));
        }

        FilterExpression filterExpression = new FilterExpression(A.G(""), A.G(""), category.getPOID().maskVKey());
        List<POID<GenericEventLog>> genericEventLogPOIDS;

        genericEventLogPOIDS = objectManager.executeQuery(GenericEventLog.class, Query.Mode.FULL, filterExpression);

        return genericEventLogPOIDS;
    }

    /*
     * Clusters
     */

    /**
     * Creates a new state definition object within the given GenericEventCategory object.
     *
     * @param category
     *            the category
     * @param name
     *            defines the mnemonic identifier for the supplied definition
     * @param context
     *            the context
     * @return the generic event state definition
     */
    public GenericEventStateDefinition createGenericStateDefinition(GenericEventCategory category, String name,
            ParameterContext context) {
        return ObjectManager.<GenericEventStateDefinition, GenericEventCategory, String>createClusteredObject(
                GenericEventStateDefinition.class,
                category,
                name);
    }

    /**
     * Creates a new event category object and a persisted nested event log.
     *
     * @param manager
     *            the manager
     * @param name
     *            the name
     * @param context
     *            the context
     * @return the generic event category
     */
    public GenericEventCategory createEventCategory(ObjectManager manager,
            String name,
            ParameterContext context) {

        PooledPublisher publisher = PooledPublisher.getInstance((Organization) manager.getContext());

        GenericEventCategory eventCategory =
                manager.createInformationObject(GenericEventCategory.class, publisher.getRCID(), name);

        manager.makePersistent(
                manager.createChildInformationObject(
                        GenericEventLog.class,
                        publisher.getRCID(),
                        eventCategory,
                        name + A.G(""), true));

        return eventCategory;
    }
}
