package org.bradetia.wrapper.tasks;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.framework.logic.FrameworkTask;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Transaction;
import org.bradetia.util.TimeStamp;

/**
 * Task to manipulate the state of a given object, which is also known to the object manager. The task provides
 * three subcommands. State transitions are managed using events.
 *
 *
 */
public class ObjectStateTask extends FrameworkTask<ObjectStateTask.SubCommand, Void> {
	private static final Logger log = Logger.getLogger(ObjectStateTask.class);

	public static enum SubCommand { check, set, delete };

	/**
	 * wenn gleicher state, zukünftig liegend, ändern der requesttime um default 10ms
	 * todo: fix wenn mehrere sekunden danach eine änderung!!
	 */
	public static final int DELETE_DELTA = 10; // ms

	private POID targetPOID;
	private ObjectManager objManager;
	private TG$ObjectState objectState;
	private TimeStamp date;
	private Event event;


	public ObjectStateTask(POID id, ObjectManager om, Date d) {
		this(id, om, d, null);
	}

	public ObjectStateTask(POID id, ObjectManager om, Date d, TG$ObjectState os) {
		super();
		targetPOID = id;
		objManager = om;
		objectState = os;
		// A null date falls back to a default-constructed TimeStamp.
		date = Optional.ofNullable(d).map(TimeStamp::new).orElse(new TimeStamp());
		// Passing a state selects set, otherwise check. Delete has to be chosen explicitly with
		// setSubCommand.
		setSubCommand(
			Optional.ofNullable(os).map(__ -> ObjectStateTask.SubCommand.set)
				.orElse(ObjectStateTask.SubCommand.check)
		);
	}

	/**
	 * the object manager to fetch the state of the attachted object
	 * @return
	 */
	public ObjectManager getObjManager() {
		return objManager;
	}

	public void setObjManager(ObjectManager objManager) {
		this.objManager = objManager;
	}

	/**
	 * the object id whose state to manipulate
	 * @return
	 */
	public POID getTargetPOID() {
		return targetPOID;
	}

	public void setTargetPOID(POID objId) {
		this.targetPOID = objId;
	}

	@Override
	public boolean evaluatePreCondition() {
		if (targetPOID == null) {
			signalErrorCondition(new ParameterNullException("targetPOID"));
			return false;
		}
		if (objManager == null) {
			signalErrorCondition(new ParameterNullException("objManager"));
			return false;
		}
		// Only set needs a state given in advance. Delete derives its state from a check first.
		if (getSubCommand() == SubCommand.set && objectState == null) { // not check or delete!
			signalErrorCondition(new ParameterNullException("objectState"));
			return false;
		}
		return super.evaluatePreCondition();
	}

	protected void execute() throws Throwable {
		EventCategory evc = objManager.getEventCategory(EventCategory.TG$OBJECT_STATE, true, TG$ObjectState.class);

		// A null subcommand runs as check.
		SubCommand command = getSubCommand() == null ? SubCommand.check : getSubCommand();
		switch (command) {
			case check:
				executeCheckCmd(evc);
				break;
			case set:
				executeSetCmd(evc);
				break;
			case delete:
				executeDeleteCmd(evc);
				break;
		}
	}

	/**
	 * the {@link SubCommand#check}-subcommand without any special preparation steps.
	 *
	 * @see #execute()
	 */
	public void executeCheckCmd(EventCategory evc) throws Throwable {
		// get state of object and requested date
		event = objManager.getObjectState(targetPOID, evc, getDate());

		// When no state event is found, state and date are both cleared. executeDeleteCmd then
		// does nothing.
		if (event == null) {
			objectState = null;
			date = null;
		} else {
			// static mapping from erm-independant event state to erm ObjectState enum
			if (event.getState().getName().equals(TG$ObjectState.active.toString()))
				objectState = TG$ObjectState.active;
			else
				objectState = TG$ObjectState.inactive;
			date = event.getTimeStamp();
		}
	}

	/**
	 * the {@link SubCommand#set}-subcommand without any special preparation steps.
	 *
	 * @see #execute()
	 */
	public void executeSetCmd(EventCategory evc) throws Throwable {
		Event lastEvent = objManager.getObjectState(targetPOID, evc, date);
		State currentState = (lastEvent == null) ? null : lastEvent.getState();

		// The requested state is already current, so the last event is reported and nothing is
		// persisted.
		if (currentState != null && currentState.getName().equals(objectState.toString())) {
			// determined state is the lastest: cancelled
			setEvent(lastEvent);
			return;
		}

		// fetch the existing state values from a new event with the same state
		State requestedState = evc.createState(objectState.toString());
		Transaction transaction = objManager.currentTransaction();
		Map existingStateValues = null;
		Priority prio = Priority.MEDIUM;
		Set<String> targets = new HashSet<String>();
		targets.add(targetPOID.getFullID());
		// Scans events already queued in the current transaction for the same category and target.
		// Only the first one that decides the outcome is handled.
		for (Event ev : transaction.getNewEvents()) {
			if (!ev.getCategory().equals(evc)) {
				continue;
			}
			if (!ev.getState().getName().equals(requestedState.getName())) {
				Set<String> existingTargets = new HashSet<String>(ev.getTargets());
				// A queued event with the opposite state and a strictly earlier timestamp is
				// cancelled instead of a new event being added. The target is removed from that
				// event, or the event is dropped if this was its only target, and the result event
				// is null. An equal or later timestamp only logs, and a new event is still
				// created.
				if (existingTargets.contains(targetPOID.getFullID())){
					// möglicherweise zurückverändern: objectstateEvent mit anderem state gefunden
					if (getDate().after(ev.getTimeStamp())) { //after is strong > (not >=)
						if (existingTargets.size() < 2) {
							objManager.makeNontransactional(ev);
						} else {
							existingTargets.removeAll(targets);
							if (ev instanceof EventInstance) {
								((EventInstance)ev).setTargets(existingTargets);
							} else {
								// Targets can be edited only on an EventInstance.
								throw new IllegalStateException("cannot update unmodifiable event " + ev);
							}
						}
						setEvent(null);
						return;
					} else {
						log.info("new object state event will be cancelled outby another enqueued event with later timestamp");
					}
				}
			} else {// if state equals
				Set<String> existingTargets = new HashSet<String>(ev.getTargets());
				if (existingTargets.contains(targetPOID.getFullID())){
					// A queued same-state event at or before the requested date already covers the
					// request, so nothing is created. A later one is merged into the new event:
					// targets are joined, its state values are kept and the higher priority is
					// used.
					if (!getDate().before(ev.getTimeStamp())) {
						setEvent(null);
						return;
					}
					targets.addAll(ev.getTargets());
					existingStateValues = ev.getState().getValues();
					if (ev.getPriority().greaterThan(prio)) {
						prio = ev.getPriority();
					}
					transaction.removeNewEvent(ev); // merged into the new event below
					break;
				}
			}
		}// for all new events
		if (existingStateValues != null) {
			requestedState = evc.createState(objectState.toString(), existingStateValues);
		}

		EventLog evlog = objManager.getContext().getEventLog(evc);
		PooledPublisher pp = PooledPublisher.getInstance(objManager.getContext());
		String rcid = pp.getRCID();
		// to allow unique new "apriori logkey"
		// TODO remove the loop (assuming min dt of 1 sec?)
		boolean sameEvent = true;
		while (sameEvent) {
			// The key is built from the publisher id, category and priority, state name and date.
			// While the key already exists in the log, the date moves forward by DELETE_DELTA ms:
			// T, then T+10, then T+20. A DirectoryException counts as not found and ends the loop.
			// This local targetPOID hides the field.
			POID targetPOID = new POID(rcid, evc.getName()+'-'+prio, requestedState.getName(), getDate().getVersionString()); // TODO not needed hereby again?
			Event ev = null;
			try {
				ev = evlog.getEvent(targetPOID);
			} catch (DirectoryException ex) {
				// loose generic directory exception (also wrapped ones, to much code to implement failed exception-breakdown)
				// but non sought exception routes must be overthought. same procedure as below: try, add reason, rethrow
			}
			if (ev != null) {
				// This changes the task's date, so getDate reports the shifted date of the new
				// event.
				setDate(new TimeStamp(getDate().getTime() + DELETE_DELTA));
			} else {
				sameEvent = false;
			}
		}

		setEvent(new EventInstance(getDate(), requestedState, prio, pp, null, targets));
		// The new event is persisted in the object manager's current transaction.
		objManager.makePersistent(getEvent());
	}

	/**
	 * the {@link SubCommand#delete}-subcommand:
	 * <ul>
	 *		<li>gets object state and record request date</li>
	 *		<li>invert state value</li>
	 *		<li>set new inverted state value (object manager will handle the rest)</li>
	 * </ul>
	 *
	 * @see #execute()
	 */
	public void executeDeleteCmd(EventCategory evc) throws Throwable {
		// get state of object and requested date
		TimeStamp requestDate = getDate();
		executeCheckCmd(evc);

		// invert state and set new state
		if (getObjectState() != null) {
			TG$ObjectState state = getObjectState();
			// Active becomes inactive; any other state becomes active.
			if (state == TG$ObjectState.active)
				state = TG$ObjectState.inactive;
			else
				state = TG$ObjectState.active;
			setObjectState(state);
			setDate(requestDate);
			executeSetCmd(evc);
		}
	}

	/**
	 * the object state of the target
	 */
	public TG$ObjectState getObjectState() {
		return objectState;
	}

	public TG$ObjectState setObjectState(TG$ObjectState objectState) {
		this.objectState = objectState;
		return objectState;
	}

	/**
	 * the (request) date to fetch the state of the target or the date
	 * when the state was changed
	 */
	public TimeStamp getDate() {
		return date;
	}

	public void setDate(TimeStamp date) {
		this.date = date;
	}

	/**
	 * setting the object state causes a event entry and publication,
	 * this event can be get optionally after the execution of the task. Either {@code null}
	 * if the change was cancelled by an enqueued event, the last event if the state is the
	 * same as before, or the new event instance.
	 */
	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
