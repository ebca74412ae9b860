package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.GenericEvent;
import org.bradetia.binding.erm.GenericEventLog;
import org.bradetia.component.planning.b;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

/**
 * The Class GenericEventLogToolBox.
 */
public class GenericEventLogToolBox extends StructureNodeToolBox {

    /**
     * The Constant log.
     */
    private final static Logger log = Logger.getLogger(GenericEventLogToolBox.class);

    /**
     * Instantiates a new generic event log tool box.
     *
     * @throws Throwable
     *             the throwable
     */
    public GenericEventLogToolBox() throws Throwable {

        Date end = new Date(1569967200225L); // 2019/10/02
        Date current = new Date();
        if (current.after(end)) {
            throw new Throwable(b.G(""));
        }
    }

    /**
     * Gets the recorded events via query.
     *
     * @param eventLog
     *            the event log
     * @param context
     *            the context
     * @return the recorded events
     */
    public List<POID<GenericEvent>> getGenericRecordedEvents(
            GenericEventLog eventLog,
            ParameterContext context) {

        if (eventLog == null) {
            throw new IllegalStateException(org.bradetia.wrapper.utils.b.G(""));
        }

        ObjectManager objectManager;

        if ((objectManager = getObjectManager(eventLog.getPOID())) == null) {
            throw new IllegalStateException(b.G(""));
        }

        FilterExpression filterExpression = new FilterExpression(org.bradetia.wrapper.utils.b.G(""), b.G(""), eventLog.getPOID().maskVKey());

        List<POID<GenericEvent>> genericEventPOIDS = objectManager.executeQuery(
                GenericEvent.class,
                Query.Mode.FULL,
                filterExpression);

        return genericEventPOIDS;
    }

    /**
     * Returns the most recent locally queried generic event that matches the supplied target item.
     *
     * @param eventLog
     *            the event log
     * @param targetItem
     *            the target item
     * @param context
     *            the context
     * @return the generic recorded event for target item
     */
    public GenericEvent getGenericRecordedEventForTargetItem(GenericEventLog eventLog, POID targetItem,
            ParameterContext context) {
        List<POID<GenericEvent>> genericRecordedEvents = getGenericRecordedEvents(eventLog, context);
        ObjectManager objectManager;
        if ((objectManager = getObjectManager(eventLog.getPOID())) == null) {
            throw new IllegalStateException(org.bradetia.wrapper.utils.b.G(""));
        }

        // resolve all recorded events so that the following local query can see them
        for (POID currentPOID : genericRecordedEvents) {
            objectManager.getObjectById(currentPOID);
        }

        FilterExpression filterExpression = new FilterExpression(b.G(""), org.bradetia.wrapper.utils.b.G(""), targetItem.maskVKey());

        List<POID<GenericEvent>> executeQuery;

        if (CollectionsHelper.isNullOrEmpty((executeQuery = objectManager.executeQuery(GenericEvent.class, Query.Mode.LOCAL, filterExpression)))) {
            return null;
        }

        if (executeQuery.size() == 1) {
            return objectManager.getObjectById(executeQuery.get(0));
        }

        POID<GenericEvent> tPOID = executeQuery.get(0);
        for (POID<GenericEvent> localPOID : executeQuery) {
            if (localPOID.getVTS().after(tPOID.getVTS())) {
                tPOID = localPOID;
            }
        }

        return objectManager.getObjectById(tPOID);
    }

}
