package org.bradetia.wrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.validation.ValidationRecord;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.Option;
import org.bradetia.wrapper.tasks.ObjectStateTask;

public abstract class ActivatableInformationObjectWrapper<T extends InformationObject> extends AbstractInformationObjectWrapper<T> {

    /**
     * Attribute holds the list of state entries, for display.
     */
    public static final String STATE_DATES = "#stateDates";

    /**
     * Attribute holds current object state.
     */
    public static final String OBJECT_STATE = "#objectState";

    /**
     * Attribute holds activation date and time.
     */
    public static final String ACTIVATION_DATETIME = "#activationDateTime";

    private final static Logger logger = Logger.getLogger(ActivatableInformationObjectWrapper.class);

    /**
     * Construct wrapper around existing object.
     *
     * @param object object to wrap
     */
    protected ActivatableInformationObjectWrapper(T object) {
        super(object);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decode("")));
        }
    }

    /**
     * Define state attributes.
     */
    protected void defineStateAttributes() {
        TG$ObjectState state = getObjectState();
        defineAttribute(OBJECT_STATE, String.class, state.toString());
        defineAttribute(ACTIVATION_DATETIME, Date.class, new Date());
        List<StateEntry> vals = new ArrayList();
        if(getObject() != null) {
            EventCategory cat =
                    getObjectManager().getEventCategory(EventCategory.TG$OBJECT_STATE, true, TG$ObjectState.class);
            Collection<Event> events = getObjectManager().getEventsForCategory(getObject().getPOID(), cat);
            for (Event event : events) {
                TimeStamp poidStamp = null;
                for (String targetStr : (Set<String>) (Set) event.getTargets()) {
                    POID targetPOID = new POID(targetStr);
                    if (targetPOID.getName().equals(getObject().getPOID().getName())) {
                        poidStamp = targetPOID.getVTS();
                    }
                }
                vals.add(new StateEntry(event.getTimeStamp(), TG$ObjectState.valueOf(event.getState().getName()), poidStamp));
            }
            Collections.sort(vals, Collections.reverseOrder());
            List<StateEntry> rem = new ArrayList(vals);
            StateEntry prev = null;
            // Entries are now sorted from oldest to newest.
            // Compared with the first entry: drop entries with the same state, and drop
            // pairs of state changes that lie close together in time.
            for (StateEntry stateEntry : rem) {
                if (prev == null) {
                    prev = stateEntry;
                } else {
                    if (prev.state == stateEntry.state) {
                        vals.remove(stateEntry);
                    } else {
                        long diff = Math.abs(stateEntry.timeStamp.getTime()-prev.timeStamp.getTime());
                        if (diff < 11 && vals.size()>2) {//State changes within 10ms are not displayed here
                            vals.remove(prev);
                            vals.remove(stateEntry);
                        }
                    }
                }
            }
        }
        defineAttribute(STATE_DATES, List.class, vals);
    }

    /**
     * Saves the wrapper data, storing any created / updated InformationObjects,
     * and creates a state event if the state has changed.
     *
     * @param forceNewVTS create new version creation event
     * @param addSiblingTargets if new version is made, whether to add sibling targets
     * @param context context of the save operation.
     */
    @Override
    public void save(boolean forceNewVTS, boolean addSiblingTargets, SaveContext context) throws IOException {
        synchronized (this) {
            TG$ObjectState state = isDefined(OBJECT_STATE) ? TG$ObjectState.valueOf((String) getAttributeValue(OBJECT_STATE)) : null;
            boolean movedToActive = (isAttributeChanged("#parent") && state == TG$ObjectState.active);

            boolean stateChange = (isDefined(OBJECT_STATE) && (isCreating() || isAttributeChanged(OBJECT_STATE)));
            int attrCnt = getChangedAttributeNames().size();
            if (attrCnt<1 && isChanged()){
                attrCnt = Integer.MAX_VALUE;
            }
            if (isDefined(OBJECT_STATE) && isAttributeChanged(OBJECT_STATE)) {
                attrCnt--;
            }
            if (isDefined(ACTIVATION_DATETIME) && isAttributeChanged(ACTIVATION_DATETIME)) {
                attrCnt--;
            }
            if(attrCnt > 0 || isClustered()){
                stateChange = getObject() == null || getObject().isCommitted();
                super.save(forceNewVTS, addSiblingTargets, context);
            }
            if ((forceNewVTS && stateChange)|| movedToActive) {
                createStateEvent();
            }
        }
    }

    /**
     * Construct wrapper around empty object.
     *
     * @param cls object type to create
     * @param objectManager object manager to use
     * @param containingObjectPoid POID of the object to contain the new object
     * @param initializationObjects creation arguments
     */
    protected ActivatableInformationObjectWrapper(Class<T> cls, ObjectManager objectManager, POID containingObjectPoid, Object... initializationObjects) {
        super(cls, objectManager, containingObjectPoid, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(NormalData.decode("")));
        }
    }

    @Override
    public T getObject() {
        return super.getObject();
    }

    /**
     * Construct wrapper around existing object.
     */
    protected ActivatableInformationObjectWrapper(T object, ObjectManager objectManager, Object... initializationObjects) {
        super(object, objectManager, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decode("")));
        }
    }

    /**
     * Construct wrapper around empty object.
     *
     * @param obj object type to create
     * @param containingObjectWrapper parent wrapper to contain the new object
     * @param objectManager object manager to use
     * @param objectId object id
     * @param initializationObjects creation arguments
     */
    protected ActivatableInformationObjectWrapper(Class<T> obj,
            AbstractInformationObjectWrapper containingObjectWrapper, ObjectManager objectManager, String objectId, Object... initializationObjects) {
        super(obj, containingObjectWrapper, objectManager, objectId, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(NormalData.decode("")));
        }
    }

    protected ActivatableInformationObjectWrapper(T entity, Class<T> cls, boolean controlledEdit,
            PersistentObjectWrapper pw, ObjectManager objectManager, Object... initializationObjects) {
        super(entity, cls, controlledEdit, pw, objectManager, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decode("")));
        }
    }

    @Override
    protected T prepareForSave(Set<String> modifiedAttributeNames, SaveContext context) throws IOException {
        return super.prepareForSave(modifiedAttributeNames, context);
    }


    public TG$ObjectState getObjectState() {
        POID poid = getPOID();
        TG$ObjectState state = TG$ObjectState.inactive;
        if (poid != null) {// object exists
           ObjectStateTask task = new ObjectStateTask(poid,getObjectManager(), null);
           task.run();
           state = task.getObjectState();
           if(state==null){
               state = TG$ObjectState.inactive;
           }
        }
        return state;
    }

    protected void addGuiAttributes() {
        defineStateAttributes();
        Attribute activeAtt = addAttribute(getGeneralGroup(), OBJECT_STATE, NormalData.decode(""), isEditable() ? Attribute.Access.RW : Attribute.Access.RO);
        if (isEditable()) {
            activeAtt.setGuitype(Attribute.GuiType.choice);
            activeAtt.addOption(new Option(TG$ObjectState.active.toString()));
            activeAtt.addOption(new Option(TG$ObjectState.inactive.toString()));
        }
        activeAtt.setVisible(isAfterIdCreation());
        Attribute activationDateTime = addAttribute(getGeneralGroup(), ACTIVATION_DATETIME, ObjectEvent.decode(""), Date.class, Attribute.Access.RW, Attribute.GuiType.datetime);
        activationDateTime.setVisible(isEditable());
        Attribute stateDates = addAttribute(getGeneralGroup(), STATE_DATES, NormalData.decode(""), List.class, Attribute.Access.RO, null);
        stateDates.setVisible(isAfterIdCreation());

    }

    @Override
    public ValidationReport validate() throws IllegalArgumentException {
        ValidationReport rep =  super.validate();
        synchronized (this) {
            Boolean isActive = isDefined(OBJECT_STATE);
            if (isActive != null && isActive && isAttributeChanged(OBJECT_STATE) && isDefined(ACTIVATION_DATETIME) && ((Date) getAttributeValue(ACTIVATION_DATETIME)).before(new Date(new Date().getTime() - 86400000L))) {
                String val = TG$ObjectState.active.toString().equals(getAttributeValue(OBJECT_STATE)) ? ObjectEvent.decode("") : NormalData.decode("");
                rep.add(new ValidationRecord(Level.ERROR, val + ObjectEvent.decode("")));
            }
        }
        return rep;
    }

    @Override
    public T getNewObject() {
            return super.getNewObject();
    }

    /**
     * Create a state change event for the current data in the wrapper.
     *
     * @return newly created event.
     */
    protected Event createStateEvent() {
        POID poid = getPOID();
        getObjectManager().getProjectWorkingSet().getContext();
        TG$ObjectState state = TG$ObjectState.valueOf((String) getAttributeValue(OBJECT_STATE));
        Date date = (Date) getAttributeValue(ACTIVATION_DATETIME);
        // a date in the past is replaced by the current time
        if (date.before(new Date())) {
            date = new Date();
        }
        TimeStamp vts = new TimeStamp(date);
        List<POID> targets = new ArrayList();
        targets.add(poid);
        ObjectStateTask task = new ObjectStateTask(poid,this.getObjectManager(), vts, state);
        task.run();
        return task.getEvent();
    }

    /**
     * Construct wrapper around existing instance.
     *
     * @param entity object to wrap
     * @param controlledEdit controlled edit flag
     * @param initializationObjects creation objects
     */
    protected ActivatableInformationObjectWrapper(T entity, boolean controlledEdit, Object... initializationObjects) {
        super(entity, controlledEdit, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(NormalData.decode("")));
        }
    }

    /**
     * Construct wrapper around empty object.
     *
     * @param cls object type to create
     * @param objectManager object manager to use
     * @param containingObject object to be contain the new object
     * @param initializationObjects creation arguments
     */
    protected ActivatableInformationObjectWrapper(Class<T> cls, ObjectManager objectManager, AbstractInformationObjectWrapper containingObject, Object... initializationObjects) {
        super(cls, objectManager, containingObject, initializationObjects);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(ObjectEvent.decode("")));
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
