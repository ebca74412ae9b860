/*
 * Wraps an activity instance so its attributes, above all the shared "plan" sub-wrapper and the
 * planned dates, can be read and edited through the generic attribute machinery. Setting the plan
 * runs through setAttributeValue, which subscribes the OEBAdapter to events for that plan's POID.
 * Afterwards, value changes on an ActivityWrapper reach the adapter, which re-flags the plan
 * attribute as changed. Planned dates are stored as ISO strings and converted to TimeStamp or
 * Calendar on each read.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.AttributeProcessingType;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.SubWrapAttributeProcessor;

@SuppressWarnings({"rawtypes", "SimplifiableIfStatement", "unchecked"})
public class ActivityInstanceWrapper<T extends ActivityInstance> extends AbstractInformationObjectWrapper<T> {

    private static final Logger log = Logger.getLogger(ActivityInstanceWrapper.class);

    static {
        // Inheriting runs first, so the class starts from its parent's processors before the plan
        // attribute is registered as a shared sub-wrap of ActivityWrapper.
        inheritAttributeProcessors(ActivityInstanceWrapper.class);
        setAttributeProcessor(ActivityInstanceWrapper.class, "plan", AttributeProcessingType.SUB_WRAP_SHARED, ActivityWrapper.class);
    }

    /**
     * Plan is another wrapped type
     */
    public static final String PLAN_WRAPPER = wrappedAttrName(ActivityInstanceWrapper.class, "plan");

    public ActivityInstanceWrapper(T object, Class<T> type, boolean editable, PersistentObjectWrapper parentWrapper, ObjectManager objectManager, Object... args) {
        super(object, type, editable, parentWrapper, objectManager, args);
    }

    public ActivityInstanceWrapper(Class<T> type, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager, String commonName, Object... args) {
        super(type, parentWrapper, objectManager, commonName, args);
    }

    public ActivityInstanceWrapper(Class<T> type, ObjectManager objectManager, POID parentPOID, String commonName, Object... args) {
        super(type, objectManager, parentPOID, prependArg(commonName, args));
    }

    public ActivityInstanceWrapper(Class<T> type, ObjectManager objectManager, String commonName, Object... args) {
        super(type, objectManager, (POID) null, prependArg(commonName, args));
    }

    public ActivityInstanceWrapper(T activityInstance, ObjectManager objectManager, Object... args) {
        super(activityInstance, objectManager, args);
    }

    public ActivityInstanceWrapper(T activityInstance, boolean editable, Object... args) {
        super(activityInstance, editable, args);
    }

    public ActivityInstanceWrapper(T activityInstance) {
        super(activityInstance);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getRootObjType() {

        // A null object manager or a context that is not a Project both fall through to Shipyard.
        // For example, a manager whose context is a Project gives Ship.class, and one with no
        // context gives Shipyard.class.
        return Optional.ofNullable(getObjectManager()).
                map(ObjectManager::getContext).
                filter(c -> c instanceof Project).
                map(ignored -> (Class) Ship.class). // means it's an assembly/ship level activity
                orElse(Shipyard.class); // currently anything defined outside of a project is at the shipyard level.
    }

    @Override
    public T getObject() {
        return (T) super.getObject();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected T prepareForSave(Set<String> excluded, SaveContext context) throws IOException {
        // Delegates all preparation to the superclass and only narrows the result to T.
        T activityInstance = (T) super.prepareForSave(excluded, context);

        return activityInstance;
    }

    // Receives events only for POIDs that setAttributeValue subscribed it to, and keeps the plan's
    // changed flag in line with the wrapper that raised the event.
    private class OEBAdapter extends DefaultObjectEventAdapter {

        @Override
        public void valueChanged(ObjectAttributeChangedEvent ev) {
            if (ev.getWrapper() instanceof ActivityWrapper) {
                ActivityWrapper aw = (ActivityWrapper) ev.getWrapper();
                //set the 'changed' flag of plan if necessary...
                POID oldPOID = Optional.ofNullable(getAttributeValueOfType("plan", BoundObjectInstance.class)).
                        map(ObjectInstance::getPOID).
                        orElse(null);
                // The plan is flagged changed if the event's wrapper is not the one held under
                // PLAN_WRAPPER, or if its POID differs from the stored plan object's POID.
                setAttributeChanged(PLAN_WRAPPER,
                        !Objects.equals(aw, getAttributeValueRaw(PLAN_WRAPPER)) || !aw.getPOID().equals(oldPOID));
            }
            // Every event, plan-related or not, is still passed on to the default handling.
            super.valueChanged(ev);
        }
    }

    @Override
    protected DefaultObjectEventAdapter createObjectEventAdapter() {
        return new OEBAdapter();
    }

    @Override
    public boolean setAttributeValue(String name, Object value, boolean markAsChanged, ValidationType type) throws IllegalArgumentException, IllegalStateException {
        // listen for changes of the plan when it is set
        boolean result = super.setAttributeValue(name, value, markAsChanged, type);
        // A listener is added only when isCommonParentWrapper reports false for this wrapper and
        // the stored plan, and only for an ActivityWrapper value.
        if (value != null && name.equals(PLAN_WRAPPER) && !SubWrapAttributeProcessor.isCommonParentWrapper(this, (ObjectWrapper) getAttributeValueRaw(PLAN_WRAPPER))) {
            if (value instanceof ActivityWrapper) {
                ActivityWrapper aw = (ActivityWrapper) value;
                objectEventBroker.addListenerForAllEventTypes(oebAdapter, CollectionsHelper.newSet(aw.getPOID().maskVKey()));
            }
        } else if (value == null && name.equals(PLAN_WRAPPER)) {
            // Only the plan attribute rejects null; any other name set to null goes through the
            // superclass unchanged.
            throw new UnsupportedOperationException("Setting the plan attribute to null of activity instance is not supported");
        }
        return result;
    }

    public ActivityTemplate getPlan() {
        return (ActivityTemplate) getAttributeValueOfType("plan", ActivityTemplate.class);
    }

    public TimeStamp getPlannedStartDate() {
        try {
            String plannedStart = getAttributeValueOfType("plannedStartDate", String.class);
            // A missing value gives null, while text that is not a valid ISO date surfaces as
            // IllegalStateException rather than ParseException.
            return plannedStart == null ? null : DateHelper.parseIsoDate((String) getAttributeValueOfType("plannedStartDate", String.class));
        } catch (ParseException ex) {
            throw new IllegalStateException("could not parse planned start date value in to TimeStamp value", ex);
        }
    }

    public void setPlannedStartDate(TimeStamp startDate) {
        // A null date stores null, which clears the attribute; otherwise the TimeStamp is written
        // back as ISO text.
        setAttributeValue("plannedStartDate", Optional.ofNullable(startDate).map(DateHelper::formatIsoDate).orElse(null));
    }

    public Calendar getPlannedStartDateAsCalendar() {
        String s = (String) getAttributeValue("plannedStartDate");
        // Unlike getPlannedStartDate, an empty string is treated as absent here and returns null
        // instead of failing to parse.
        if (StringHelper.isNotEmpty(s)) {
            try {
                return DateHelper.parseIsoDateToCalendar(s);
            } catch (ParseException ex) {
                throw new IllegalStateException("could not parse planned start date value " + s + " in to Calendar value", ex);
            }
        }
        return null;
    }

    public TimeStamp getPlannedEndDate() {
        try {
            String plannedEndDate = getAttributeValueOfType("plannedEndDate", String.class);
            // Same contract as getPlannedStartDate: null passes through, and unparsable text
            // becomes IllegalStateException.
            return plannedEndDate == null ? null : DateHelper.parseIsoDate(plannedEndDate);
        } catch (ParseException ex) {
            throw new IllegalStateException("could not parse planned end date value in to TimeStamp value", ex);
        }
    }

    public void setPlannedEndDate(TimeStamp endDate) {
        setAttributeValue("plannedEndDate", Optional.ofNullable(endDate).map(DateHelper::formatIsoDate).orElse(null));
    }

    public Calendar getPlannedEndDateAsCalendar() {
        String s = (String) getAttributeValue("plannedEndDate");
        // An empty string counts as unset here, as it does for the start date calendar.
        if (StringHelper.isNotEmpty(s)) {
            try {
                return DateHelper.parseIsoDateToCalendar(s);
            } catch (ParseException ex) {
                throw new IllegalStateException("could not parse planned end date value " + s + " in to Calendar value", ex);
            }
        }
        return null;
    }

    public String getStartDate() {
        // Actual dates are returned as the stored text, with no parsing.
        return (String) getAttributeValueOfType("startDate", String.class);
    }

    public String getEndDate() {
        return (String) getAttributeValueOfType("endDate", String.class);
    }
}
