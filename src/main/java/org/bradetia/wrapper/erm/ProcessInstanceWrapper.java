package org.bradetia.wrapper.erm;

import java.util.Calendar;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ProcessInstance;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

/**
 * Wraps a process instance: the planned execution of a process (its plan, held as a shared
 * sub-wrapped {@link ActivityWrapper} like for every {@link ActivityInstanceWrapper}).
 * <p>
 * Process instances are ordered by their planned start date (instances without one come last),
 * then by POID; the sets of process instances of processes and schedules are sorted that way.
 *
 * @param <T> the type of the wrapped process instance
 */
public class ProcessInstanceWrapper<T extends ProcessInstance> extends ActivityInstanceWrapper<T>
        implements Comparable<ProcessInstanceWrapper<?>> {

    private static final Logger log = Logger.getLogger(ProcessInstanceWrapper.class);

    private static final Comparator<Calendar> BY_DATE = Comparator.nullsLast(Comparator.naturalOrder());

    static {
        inheritAttributeProcessors(ProcessInstanceWrapper.class);
    }

    public ProcessInstanceWrapper(T object, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(object, type, editable, parentWrapper, objectManager, args);
    }

    public ProcessInstanceWrapper(Class<T> type, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String commonName, Object... args) {
        super(type, parentWrapper, objectManager, commonName, args);
    }

    public ProcessInstanceWrapper(Class<T> type, ObjectManager objectManager, POID parentPOID, String commonName, Object... args) {
        super(type, objectManager, parentPOID, commonName, args);
    }

    public ProcessInstanceWrapper(Class<T> type, ObjectManager objectManager, String commonName, Object... args) {
        super(type, objectManager, commonName, args);
    }

    public ProcessInstanceWrapper(T processInstance, ObjectManager objectManager, Object... args) {
        super(processInstance, objectManager, args);
    }

    public ProcessInstanceWrapper(T processInstance, boolean editable, Object... args) {
        super(processInstance, editable, args);
    }

    public ProcessInstanceWrapper(T processInstance) {
        super(processInstance);
    }

    @Override
    public int compareTo(ProcessInstanceWrapper<?> other) {
        if (this == other) {
            return 0;
        }
        int result = BY_DATE.compare(getPlannedStartDateAsCalendar(), other.getPlannedStartDateAsCalendar());
        if (result == 0) {
            POID poid = getPOID();
            POID otherPOID = other.getPOID();
            if (poid != null && otherPOID != null) {
                result = poid.compareTo(otherPOID);
            } else {
                result = String.valueOf(key()).compareTo(String.valueOf(other.key()));
            }
        }
        return result;
    }
}
