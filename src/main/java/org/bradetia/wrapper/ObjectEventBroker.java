/*
 * Fans object lifecycle events out to registered listeners while also acting as the wrapper cache
 * those events concern. Seven synchronized maps each tie a listener to the set of POID patterns it
 * monitors, and the add methods fill them, either by event kind or via ObjectEventType. Each
 * incoming event is handed to a consumer that snapshots the listeners and decides per pattern
 * whether to call each one. Consumers run inline or on the executor according to
 * runListenersAsynchroneously: created, name-change and attribute-change events are only
 * submitted, while delete and the three prepare events wait for the result, and prepare results
 * are AND-combined into a veto. When a cached wrapper's POID changes, every map rewrites the old
 * POID to the new one so registrations follow the object.
 */
package org.bradetia.wrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.thread.TaskThreadPool;

public class ObjectEventBroker
        extends ObjectWrapperCache<Object, ObjectWrapper>
        implements ObjectCreatedListener,
                   ObjectNameChangeListener,
                   ObjectAttributeChangeListener,
                   ObjectDeletedListener,
                   ObjectPrepareForDeleteListener,
                   ObjectPrepareForAttributeChangeListener,
                   ObjectPrepareForChangeListener {

    private static final Logger log = Logger.getLogger(ObjectEventBroker.class);
    
    /**
     * Read by the field initializer of runListenersAsynchroneously, so changing it affects only
     * brokers constructed afterwards.
     */
    public static boolean defaultListenerOpIsAsync = Boolean.TRUE;

    /**
     * Checked on every incoming event: true hands the consumer to executorService, false runs it
     * on the calling thread.
     */
    public boolean runListenersAsynchroneously = defaultListenerOpIsAsync;

    /**
     * Each map keys a listener to its monitored patterns; a pattern equal to POID.TOP_LEVEL_MARKER
     * matches every event, other patterns are compared per event kind in the consumers below.
     * Compound operations also lock the map object itself.
     */
    private final Map<ObjectCreatedListener, Set<POID>> createdListeners;
    private final Map<ObjectAttributeChangeListener, Set<POID>> changedListeners;
    private final Map<ObjectNameChangeListener, Set<POID>> nameChangedListeners;
    private final Map<ObjectDeletedListener, Set<POID>> deletedListeners;
    private final Map<ObjectPrepareForDeleteListener, Set<POID>> prepareForDeleteListeners;
    private final Map<ObjectPrepareForAttributeChangeListener, Set<POID>> prepareForAttributeChangeListeners;
    private final Map<ObjectPrepareForChangeListener, Set<POID>> prepareForChangeListeners;

    /**
     * Returns a private copy of the listener's patterns, or an empty set when the listener is no
     * longer registered, so a listener removed after the snapshot in getListeners matches nothing
     * in the filtering consumers and iteration never races with updateListenerMap or
     * addToListeners.
     */
    private static <T> Set<POID> getSubjectPOIDsOfListener(Map<T, Set<POID>> listenerMap, T listener) {
        synchronized (listenerMap) {
            return new HashSet<>(Optional.ofNullable(listenerMap.get(listener)).orElse(Collections.emptySet()));
        }
    }

    /**
     * A copy of the listeners of the map, taken under the map's own lock.
     */
    private static <T> Set<T> getListeners(Map<T, Set<POID>> listenerMap) {
        synchronized (listenerMap) {
            // Because dispatch loops iterate this copy, a listener added while an event is being
            // delivered is only seen from the next event on.
            return new HashSet<>(listenerMap.keySet());
        }
    }

    /**
     * Matching order per pattern: the marker always matches; otherwise, when the source POID is
     * known, only an equal pattern matches; otherwise the pattern's type must equal or be a
     * supertype of the wrapped object's class. A listener is called once for each matching
     * pattern, so one registered with both the marker and the object's POID receives the event
     * twice.
     */
    private class ObjectAttributeChangedConsumer implements Runnable {

        private final ObjectAttributeChangedEvent objectAttrChangedEvent;

        ObjectAttributeChangedConsumer(final ObjectAttributeChangedEvent ev) {
            objectAttrChangedEvent = ev;
        }

        @Override
        public void run() {
        	final Set<ObjectAttributeChangeListener> listeners = getListeners(changedListeners);
        	
            for (final ObjectAttributeChangeListener listener : listeners) {
                // The source POID is the same for every listener but is recomputed on each pass of
                // the loop.
                final ObjectWrapper wrapper = objectAttrChangedEvent.getWrapper();
                POID sourcePOID;
                // A persistent wrapper supplies its own POID; any other wrapper must hold a
                // BoundObjectInstance, otherwise the cast below throws ClassCastException.
                if (wrapper instanceof PersistentObjectWrapper) {
                	sourcePOID = ((PersistentObjectWrapper<?>)wrapper).getPOID();
                } else {
                    final BoundObjectInstance wrappedObject = ((BoundObjectInstance)objectAttrChangedEvent.getWrapper().getObject());
                    sourcePOID = wrappedObject.getPOID();
                }
                Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(changedListeners, listener);
                for(POID subjectPOID : subjectPOIDs) {
                    if (POID.TOP_LEVEL_MARKER.equals(subjectPOID)) {
                        listener.valueChanged(objectAttrChangedEvent);
                    } else if (sourcePOID != null) {
                        // Compared without maskVKey, unlike the prepare consumers, so the pattern
                        // must equal the full POID.
                        if (subjectPOID.equals(sourcePOID))
                            listener.valueChanged(objectAttrChangedEvent);
                    } else {
                        final Class wrapperClass = objectAttrChangedEvent.getWrapper().getObjectClass();
                        final Class subjectClass = subjectPOID.getType();
                        // isAssignableFrom lets a pattern typed with a superclass or interface
                        // receive changes of every subclass instance.
                        if (wrapperClass.equals(subjectClass) || subjectClass.isAssignableFrom(wrapperClass))
                            listener.valueChanged(objectAttrChangedEvent);
                    }
                }
            }
        }
    }

    /**
     * A Callable so objectDeleted can wait for it; every registered deleted listener is called
     * whatever its patterns are, including a listener registered with an empty pattern set, and
     * the result is always TRUE.
     */
    private class ObjectDeletedConsumer implements Callable<Boolean> {

        private final ObjectDeletedEvent objectEvent;

        ObjectDeletedConsumer(final ObjectDeletedEvent ev) {
            objectEvent = ev;
        }

        @Override
        public Boolean call() {
        	final Set<ObjectDeletedListener> listeners = getListeners(deletedListeners);
        	
            for (final ObjectDeletedListener listener : listeners) {
                listener.objectDeleted(objectEvent);
            }
            return Boolean.TRUE;
        }
    }

    /**
     * A newly created object is matched only by the marker or by class, never by POID; as
     * elsewhere, each matching pattern causes its own call.
     */
    class ObjectCreatedConsumer implements Runnable {

        private final ObjectCreatedEvent objectEvent;

        ObjectCreatedConsumer(final ObjectCreatedEvent oe) {
            objectEvent = oe;
        }

        @Override
        public void run() {
            final Set<ObjectCreatedListener> listeners = getListeners(createdListeners);
            for (final ObjectCreatedListener listener : listeners) {
                Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(createdListeners, listener);
                for(POID subjectPOID : subjectPOIDs) {
                    if (POID.TOP_LEVEL_MARKER.equals(subjectPOID)) {
                        listener.objectCreated(objectEvent);
                    } else {
                        final Class wrapperClass = objectEvent.getWrapper().getObjectClass();
                        final Class subjectClass = subjectPOID.getType();
                        if (wrapperClass.equals(subjectClass) || subjectClass.isAssignableFrom(wrapperClass)) {
                            listener.objectCreated(objectEvent);
                        }
                    }
                }
            }
        }
    }

    class ObjectNameChangeConsumer implements Runnable {

        private final ObjectNameChangeEvent objectEvent;

        ObjectNameChangeConsumer(final ObjectNameChangeEvent oe) {
            objectEvent = oe;
        }

        @Override
        public void run() {
        	final Set<ObjectNameChangeListener> listeners = getListeners(nameChangedListeners);
        	
            for (final ObjectNameChangeListener listener : listeners) {
                Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(nameChangedListeners, listener);
                for(POID subjects : subjectPOIDs) {
                    if (POID.TOP_LEVEL_MARKER.equals(subjects)) {
                        listener.valueChanged(objectEvent);
                    } else {
                        final POID poid = objectEvent.getOldPOID();
                        // The pattern is compared with the POID the object had before the rename,
                        // which is the one listeners registered against. When the old POID is null
                        // every pattern matches, so a listener with two patterns gets two calls.
                        if (poid == null || subjects.equals(poid)) {
                            listener.valueChanged(objectEvent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any listener with a non-empty pattern set is asked, without comparing the patterns to the
     * object. Results are combined with &=, which still evaluates each call, so every listener is
     * consulted even after one returns false; with no listeners the result is true.
     */
    class PrepareForDeleteEventConsumer implements Callable<Boolean> {

        private final ObjectPrepareForDeleteEvent objectEvent;

        PrepareForDeleteEventConsumer(final ObjectPrepareForDeleteEvent oe) {
            objectEvent = oe;
        }

        @Override
        public Boolean call() throws Exception {
            boolean isValid = true;
        	final Set<ObjectPrepareForDeleteListener> listeners = getListeners(prepareForDeleteListeners);
        	
            for (final ObjectPrepareForDeleteListener listener : listeners) {
            	Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(prepareForDeleteListeners, listener);
                // Listeners whose pattern set fails CollectionsHelper.isNotEmpty, including ones
                // removed since the snapshot, are skipped.
                if (CollectionsHelper.isNotEmpty(subjectPOIDs)) {
                    isValid &= listener.prepareForDelete(objectEvent);
                }
            }
            return isValid;
        }
    }

    /**
     * Like the other prepare consumers it returns true only if all calls return true, but calls
     * are de-duplicated per listener by the maskVKey().toLDAPSearchExpr() string of each pattern,
     * so two patterns with equal strings cause at most one call.
     */
    class PrepareForAttributeChangeEventConsumer implements Callable<Boolean> {

        private final ObjectPrepareForAttributeChangeEvent objectEvent;

        PrepareForAttributeChangeEventConsumer(final ObjectPrepareForAttributeChangeEvent oe) {
            objectEvent = oe;
        }

        @Override
        public Boolean call() {
            boolean isValid = true;
            final Set<ObjectPrepareForAttributeChangeListener> listeners = getListeners(prepareForAttributeChangeListeners);
        	
            for (final ObjectPrepareForAttributeChangeListener listener : listeners)  {
                final BoundObjectInstance wrappedObject = ((BoundObjectInstance)objectEvent.getWrapper().getObject());
                Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(prepareForAttributeChangeListeners, listener);
                // Created per listener, so de-duplication never suppresses a call to a different
                // listener.
                Set<String> sentPOIDs = new HashSet<>();
                for(POID subjectPOID : subjectPOIDs) {
                	if (sentPOIDs.contains(subjectPOID.maskVKey().toLDAPSearchExpr()))
                		continue;
                	
                    if (POID.TOP_LEVEL_MARKER.equals(subjectPOID)) {
                        isValid &= listener.prepareForAttributeChange(objectEvent);
                        sentPOIDs.add(subjectPOID.maskVKey().toLDAPSearchExpr());
                    } else {
                    	// The object POID is found three ways: no wrapped object means the wrapper
                    	// must be persistent and supplies it; a wrapped object inside a persistent
                    	// wrapper supplies its own; a wrapped object in a non-persistent wrapper
                    	// leaves it null and falls back to class matching.
                    	POID poid = null;
                    	if (wrappedObject == null) {
                    		poid = ((PersistentObjectWrapper<?>)objectEvent.getWrapper()).getPOID();
                    	} else if (objectEvent.getWrapper() instanceof PersistentObjectWrapper){
                    		poid = wrappedObject.getPOID();
                    	}
                	
                        if (poid == null) {
                            final Class wrapperClass = objectEvent.getWrapper().getObjectClass();
                            final Class subjectClass = subjectPOID.getType();
                            if (wrapperClass.equals(subjectClass) || subjectClass.isAssignableFrom(wrapperClass)) {
                                isValid &= listener.prepareForAttributeChange(objectEvent);
                                sentPOIDs.add(subjectPOID.maskVKey().toLDAPSearchExpr());
                            }
                        } else if (subjectPOID.equals(poid.maskVKey())){
                            isValid &= listener.prepareForAttributeChange(objectEvent);
                            sentPOIDs.add(subjectPOID.maskVKey().toLDAPSearchExpr());
                        }
                    }
                }
            }
            return isValid;
        }
    }

    /**
     * Unlike the attribute variant there is no de-duplication, so each matching pattern produces
     * its own call; the POID comparison masks both sides.
     */
    class PrepareForChangeEventConsumer implements Callable<Boolean> {

        private final ObjectPrepareForChangeEvent objectEvent;

        PrepareForChangeEventConsumer(final ObjectPrepareForChangeEvent oe) {
            objectEvent = oe;
        }

        @Override
        public Boolean call() throws Exception {
            boolean isValid = true;
            final Set<ObjectPrepareForChangeListener> listeners = getListeners(prepareForChangeListeners);
        	
            for (final ObjectPrepareForChangeListener listener : listeners) {
                final BoundObjectInstance wrappedObject = ((BoundObjectInstance)objectEvent.getWrapper().getObject());
                Set<POID> subjectPOIDs = getSubjectPOIDsOfListener(prepareForChangeListeners, listener);
                for(POID subject : subjectPOIDs) {
                    if (POID.TOP_LEVEL_MARKER.equals(subject)) {
                        isValid &= listener.prepareForChange(objectEvent);
                    } else if (wrappedObject == null) {
                        final Class wrapperClass = objectEvent.getWrapper().getObjectClass();
                        final Class subjectClass = subject.getType();
                        if (wrapperClass.equals(subjectClass) || subjectClass.isAssignableFrom(wrapperClass)) {
                            isValid &= listener.prepareForChange(objectEvent);
                        }
                    } else {
                        final POID poid = wrappedObject.getPOID();
                        if (subject.maskVKey().equals(poid.maskVKey())) {
                            isValid &= listener.prepareForChange(objectEvent);
                        }
                    }
                }
            }
            return isValid;
        }
    }

    /**
     * Selects which listener map addListener fills; MOVED registers a name-change listener.
     */
    public enum ObjectEventType {
        CREATE, DELETE, MOVED, CHANGED, PREPARE_FOR_DELETE, PREPARE_FOR_ATTIBUTE_CHANGE, PREPARE_FOR_CHANGE
    }
    
    /**
     * Obtained from TaskThreadPool.getInstance() at construction and used only when
     * runListenersAsynchroneously is true.
     */
    private final ExecutorService executorService = TaskThreadPool.getInstance();
    
    /* Store all brokers in memory using weak references to allow for global operations
     */
    private static final List<WeakReference<ObjectEventBroker>> brokers = new ArrayList<>();
    
    /**
     * Returns a snapshot of the brokers still reachable, skipping cleared references; the list is
     * copied under the brokers lock so callers can iterate it freely.
     */
    protected static List<ObjectEventBroker>getAllBrokers() {
    	synchronized (brokers) {
    		return brokers.stream()
    				.map(ref -> ref.get())
    				.filter(o -> o != null)
    				.collect(Collectors.toList());
    	}
    }
    
    /**
     * Cleared references are pruned on every construction before this broker is added, which keeps
     * the static list from accumulating dead entries.
     */
    public ObjectEventBroker() {
    	synchronized (brokers) {
    		brokers.removeIf(ref -> ref.get() == null);
    		brokers.add(new WeakReference<ObjectEventBroker>(this));
    	}
    	setChangedEntriesLocked(true);
        
        createdListeners = Collections.synchronizedMap(new HashMap<>());
        changedListeners = Collections.synchronizedMap(new HashMap<>());
        nameChangedListeners = Collections.synchronizedMap(new HashMap<>());
        deletedListeners = Collections.synchronizedMap(new HashMap<>());
        prepareForDeleteListeners = Collections.synchronizedMap(new HashMap<>());
        prepareForAttributeChangeListeners = Collections.synchronizedMap(new HashMap<>());
        prepareForChangeListeners = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Starts disabled; the one-argument constructor sets it after the maps exist.
     */
    private boolean validationEnabled = false;

    public ObjectEventBroker(boolean validationEnabled) {
    	this();
        setValidationEnabled(validationEnabled);
    }

    public boolean isValidationEnabled() {
        return validationEnabled;
    }

    /**
     * Switching in either direction clears the validation report of every wrapper currently
     * cached.
     */
    public final void setValidationEnabled(boolean enableValidation) {
        this.validationEnabled = enableValidation;
        for(ObjectWrapper wrapper: getAllCachedWrappers()) {
            wrapper.clearValidationReport();
        }
    }

    /**
     * Keeps the listener maps in step with renames: the instance cached under the old POID is
     * looked up before super.valueChanged runs, and the maps are rewritten only when that instance
     * is the event's own wrapper and isPOIDChanged reports a difference.
     */
    protected class OEBNameChangeListener
            extends ObjectWrapperCache<Object, ObjectWrapper>.OWCNameChangeListener {

        protected OEBNameChangeListener() {
            super();
        }

        @Override
        public void valueChanged(ObjectNameChangeEvent ev) {
            ObjectWrapper instance = null;
            POID poid = null;
            final POID oldPOID = ev.getOldPOID();
            // Non-persistent wrappers leave instance null, so their renames never touch the
            // listener maps.
            if (ev.getWrapper() instanceof PersistentObjectWrapper) {
                final PersistentObjectWrapper<?> wrapper = (PersistentObjectWrapper<?>)ev.getWrapper();
                poid = wrapper.getPOID();
                instance = getInstance(oldPOID);
            }
            super.valueChanged(ev);
            if (instance != null && instance == ev.getWrapper()) {
                if (isPOIDChanged(oldPOID, poid)) {
                    updateListenerMaps(oldPOID, poid);
                }
            }
        }
    }

    /**
     * Same rule as OEBNameChangeListener, but the old POID comes from the event's old key, which
     * is cast to POID, and the cache lookup is skipped when that key is null.
     */
    protected class OEBChangeListener
            extends ObjectWrapperCache<Object, ObjectWrapper>.OWCChangeListener {

        protected OEBChangeListener() {
            super();
        }

        @Override
        public void objectChanged(ObjectChangedEvent ev) {
            ObjectWrapper instance = null;
            POID poid = null;
            POID oldPOID = null;
            if (ev.getWrapper() instanceof PersistentObjectWrapper) {
                oldPOID = (POID)ev.getOldKey();
                final PersistentObjectWrapper<?> wrapper = (PersistentObjectWrapper<?>)ev.getWrapper();
                poid = wrapper.getPOID();
                if (oldPOID != null) {
                    instance = getInstance(oldPOID);
                }
            }
            super.objectChanged(ev);
            if (instance != null && instance == ev.getWrapper()) {
                if (isPOIDChanged(oldPOID, poid)) {
                    updateListenerMaps(oldPOID, poid);
                }
            }
        }
    }

    /**
     * Every map is rewritten so that any listener kind registered against the old POID keeps
     * receiving events under the new one.
     */
    private void updateListenerMaps(POID oldPOID, POID newPOID) {
    	updateListenerMap(changedListeners, oldPOID, newPOID);
    	updateListenerMap(nameChangedListeners, oldPOID, newPOID);
    	updateListenerMap(createdListeners, oldPOID, newPOID);
    	updateListenerMap(deletedListeners, oldPOID, newPOID);
    	updateListenerMap(prepareForAttributeChangeListeners, oldPOID, newPOID);
    	updateListenerMap(prepareForChangeListeners, oldPOID, newPOID);
    	updateListenerMap(prepareForDeleteListeners, oldPOID, newPOID);
    }
    
    /**
     * After the cache is rekeyed, the maps are updated only when a persistent wrapper moves from a
     * String key to a POID key; the old POID is rebuilt with getPOIDForInitStage so patterns
     * registered during initialization follow the object. Other key changes leave the maps as they
     * are.
     */
    @Override
    public void updateKey(Object oldKey, Object newKey, ObjectWrapper wrapper)
    throws IllegalArgumentException {
    	super.updateKey(oldKey, newKey, wrapper);
    	
        if (wrapper instanceof PersistentObjectWrapper) {
        	if (oldKey instanceof String && newKey instanceof POID) {
        		final POID oldPOID = ((PersistentObjectWrapper<?>)wrapper).getPOIDForInitStage(oldKey);
        		updateListenerMaps(oldPOID, (POID) newKey);
        	}
        }
    }
    
    /**
     * Swaps oldPOID for newPOID in each listener's set, leaving sets without oldPOID untouched. A
     * set that already holds newPOID shrinks: {A, B} with A renamed to B becomes {B}. A null
     * newPOID throws before anything is changed.
     */
    private void updateListenerMap(Map<?, Set<POID>> listenerMap, POID oldPOID, POID newPOID) {
    	Objects.requireNonNull(newPOID, "newPOID must not be null");
    	synchronized(listenerMap) {
	    	for(Set<POID> poids: listenerMap.values()) {
	    		if (poids.remove(oldPOID)) poids.add(newPOID);
	    	}
    	}
    }

    @Override
    protected ObjectNameChangeListener getNameChangeListener() {
        // Lazy creation makes the inherited cache use the broker's subclass, which also updates
        // the listener maps.
        if (nameChangeListener == null) {
            nameChangeListener = new OEBNameChangeListener();
        }
        return nameChangeListener;
    }

    @Override
    protected ObjectChangedListener getChangedListener() {
        // Same lazy substitution for the change listener, installing OEBChangeListener.
        if (changedListener == null) {
            changedListener = new OEBChangeListener();
        }
        return changedListener;
    }

    /**
     * Registers the adapter in all seven maps with the same patterns; the adapter is accepted by
     * every add method, so ObjectEventAdapter implements each listener interface.
     */
    public void addEventAdapterForAllEventTypes(ObjectEventAdapter eventAdapter, POID... monitoredPOIDPatterns) {
    	if (log.isDebugEnabled()) log.debug("registering "+eventAdapter.getClass().getSimpleName()+" to monitor "+Arrays.asList(monitoredPOIDPatterns));
        EnumSet<ObjectEventType> eventTypes = EnumSet.allOf(ObjectEventType.class);
        addListener(eventAdapter, eventTypes, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addListenerForAllEventTypes(ObjectEventAdapter eventAdapter, Set<POID> monitoredPOIDPatterns) {
        EnumSet<ObjectEventType> eventTypes = EnumSet.allOf(ObjectEventType.class);
        addListener(eventAdapter, eventTypes, monitoredPOIDPatterns);
    }

    public void addListener(ObjectEventAdapter eventAdapter, Set<ObjectEventType> eventTypes, POID... monitoredPOIDPatterns) {
        addListener(eventAdapter, eventTypes, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    /**
     * Each event type adds to exactly one map; an empty eventTypes set registers nothing, and a
     * type listed twice merely re-adds the same patterns.
     */
    public void addListener(ObjectEventAdapter eventAdapter, Set<ObjectEventType> eventTypes, Set<POID> monitoredPOIDPatterns) {
    	for(ObjectEventType type: eventTypes) {
    		switch(type) {
    			case CREATE: addCreatedListener(eventAdapter, monitoredPOIDPatterns); break;
    			case DELETE: addDeletedListener(eventAdapter, monitoredPOIDPatterns); break;
    			case MOVED: addNameChangeListener(eventAdapter, monitoredPOIDPatterns); break;
    			case CHANGED: addChangeListener(eventAdapter, monitoredPOIDPatterns); break;
    			case PREPARE_FOR_DELETE: addPrepareForDeleteListener(eventAdapter, monitoredPOIDPatterns); break;
    			case PREPARE_FOR_ATTIBUTE_CHANGE: addPrepareForAttributeChangeListener(eventAdapter, monitoredPOIDPatterns); break;
    			case PREPARE_FOR_CHANGE: addPrepareForChangeListener(eventAdapter, monitoredPOIDPatterns); break;
    			default: break;
    		}
    	}
    }
    
    /**
     * Registration merges: a listener added again gets the new patterns appended to its existing
     * set rather than replacing it. The patterns are copied into a set owned by the map, so later
     * changes to the caller's set have no effect. An empty pattern set still creates an entry that
     * matches nothing in the filtering consumers.
     */
    private <T> void addToListeners(Map<T, Set<POID>> listenerMap, T listener, Set<POID> monitoredPOIDPatterns) {
    	Objects.requireNonNull(listener, "non-null listener required");
    	Objects.requireNonNull(monitoredPOIDPatterns, "non-null collection of monitored POID filter patterns required");
    	
    	synchronized(listenerMap) {
    		// Holding the map lock across computeIfAbsent and addAll keeps the inner set from
    		// being copied by getSubjectPOIDsOfListener or rewritten by updateListenerMap half-way
    		// through.
    		final Set<POID> poids = listenerMap.computeIfAbsent(listener, __ ->new HashSet<>());
    		poids.addAll(monitoredPOIDPatterns);
    	}
    }

    public void addCreatedListener(ObjectCreatedListener listener, POID... monitoredPOIDPatterns) {
    	addToListeners(createdListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addCreatedListener(ObjectCreatedListener listener, Set<POID> monitoredPOIDPatterns) {
    	addToListeners(createdListeners, listener, monitoredPOIDPatterns);
    }

    public void addPrepareForDeleteListener(ObjectPrepareForDeleteListener listener, POID... monitoredPOIDPatterns) {
		addToListeners(prepareForDeleteListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addPrepareForDeleteListener(ObjectPrepareForDeleteListener listener, Set<POID> monitoredPOIDPatterns) {
		addToListeners(prepareForDeleteListeners, listener, monitoredPOIDPatterns);
    }

    /**
     * Only ObjectEventAdapter is accepted here, although the map itself is keyed by the listener
     * interface.
     */
    public void addPrepareForAttributeChangeListener(ObjectEventAdapter listener, POID... monitoredPOIDPatterns) {
		addToListeners(prepareForAttributeChangeListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addPrepareForAttributeChangeListener(ObjectEventAdapter listener, Set<POID> monitoredPOIDPatterns) {
		addToListeners(prepareForAttributeChangeListeners, listener, monitoredPOIDPatterns);
    }

    public void addPrepareForChangeListener(ObjectEventAdapter listener, POID... monitoredPOIDPatterns) {
		addToListeners(prepareForChangeListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addPrepareForChangeListener(ObjectEventAdapter listener, Set<POID> monitoredPOIDPatterns) {
		addToListeners(prepareForChangeListeners, listener, monitoredPOIDPatterns);
    }
    
    /**
     * Goes into the same map as plain change listeners, so dispatch calls only the
     * ObjectAttributeChangeListener method on it.
     */
    public void addChangeListenerExt(ObjectAttributeChangeListenerExt listener, POID... monitoredPOIDPatterns) {
    	addToListeners(changedListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addChangeListener(ObjectAttributeChangeListener listener, POID... monitoredPOIDPatterns) {
		addToListeners(changedListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addChangeListener(ObjectAttributeChangeListener listener, Set<POID> monitoredPOIDPatterns) {
		addToListeners(changedListeners, listener, monitoredPOIDPatterns);
    }

    public void addNameChangeListener(ObjectNameChangeListener listener, POID... monitoredPOIDPatterns) {
    	addToListeners(nameChangedListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addNameChangeListener(ObjectNameChangeListener listener, Set<POID> monitoredPOIDPatterns) {
    	addToListeners(nameChangedListeners, listener, monitoredPOIDPatterns);
    }

    public void addDeletedListener(ObjectDeletedListener listener, POID... monitoredPOIDPatterns) {
    	addToListeners(deletedListeners, listener, CollectionsHelper.newSet(monitoredPOIDPatterns));
    }

    public void addDeletedListener(ObjectDeletedListener listener, Set<POID> monitoredPOIDPatterns) {
    	addToListeners(deletedListeners, listener, monitoredPOIDPatterns);
    }

    /**
     * Drops the adapter's whole registration, all patterns, from every map; there is no way to
     * remove a single pattern, and removing an unregistered listener does nothing.
     */
    public void removeEventAdapter(ObjectEventAdapter eventAdapter) {
        removeCreatedListener(eventAdapter);
        removeChangeListener(eventAdapter);
        removeNameChangeListener(eventAdapter);
        removeDeletedListener(eventAdapter);
        removePrepareForAttributeChangeListener(eventAdapter);
        removePrepareForChangeListener(eventAdapter);
        removePrepareForDeleteListener(eventAdapter);
    }

    public void removeCreatedListener(ObjectCreatedListener listener) {
        // A removal during dispatch still leaves the listener in the running snapshot, where
        // pattern-checking consumers see an empty set and skip it.
        createdListeners.remove(listener);
    }

    public void removeChangeListener(ObjectAttributeChangeListener listener) {
        changedListeners.remove(listener);
    }

    /**
     * Same map as removeChangeListener, since the Ext listeners are registered in
     * changedListeners.
     */
    public void removeChangeListenerEx(ObjectAttributeChangeListenerExt listener) {
        changedListeners.remove(listener);
    }

    public void removeNameChangeListener(ObjectNameChangeListener listener) {
        nameChangedListeners.remove(listener);
    }

    public void removeDeletedListener(ObjectDeletedListener listener) {
        deletedListeners.remove(listener);
    }

    public void removePrepareForAttributeChangeListener(ObjectPrepareForAttributeChangeListener listener) {
        prepareForAttributeChangeListeners.remove(listener);
    }

    public void removePrepareForChangeListener(ObjectPrepareForChangeListener listener) {
        prepareForChangeListeners.remove(listener);
    }

    public void removePrepareForDeleteListener(ObjectPrepareForDeleteListener listener) {
        prepareForDeleteListeners.remove(listener);
    }

    /**
     * Detaches this broker from the wrapper first, then removes the wrapper from the cache under
     * the broker's own lock, the same lock clear uses.
     */
    public void removeWrapper(ObjectWrapper objectWrapper) {
        removeWrapperListeners(objectWrapper);
        synchronized (this) {
            removeInstance(objectWrapper.key());
        }
    }

    /**
     * Removes this broker from all seven listener lists of the wrapper; the broker's own listener
     * maps are not changed.
     */
    private void removeWrapperListeners(ObjectWrapper objectWrapper) {
        objectWrapper.removeCreatedListener(this);
        objectWrapper.removeObjectAttributeChangeListener(this);
        objectWrapper.removeObjectNameChangeListener(this);
        objectWrapper.removeDeletedListener(this);
        objectWrapper.removePrepareForDeleteListener(this);
        objectWrapper.removePrepareForAttributeChangeListener(this);
        objectWrapper.removePrepareForChangeListener(this);

    }

    /**
     * One section per event type in a fixed order, each ending with StringHelper.LINEFEED.
     */
    public String dumpListenerRegistry() {
        final StringBuilder s = new StringBuilder();
        s.append("Listeners for ").append(ObjectEventType.CHANGED).append(" ");
        s.append(dumpListenerList(changedListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.CREATE).append(" ");
        s.append(dumpListenerList(createdListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.DELETE).append(" ");
        s.append(dumpListenerList(deletedListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.MOVED).append(" ");
        s.append(dumpListenerList(nameChangedListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.PREPARE_FOR_ATTIBUTE_CHANGE).append(" ");
        s.append(dumpListenerList(prepareForAttributeChangeListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.PREPARE_FOR_CHANGE).append(" ");
        s.append(dumpListenerList(prepareForChangeListeners));
        s.append(StringHelper.LINEFEED);
        s.append("Listeners for ").append(ObjectEventType.PREPARE_FOR_DELETE).append(" ");
        s.append(dumpListenerList(prepareForDeleteListeners));
        s.append(StringHelper.LINEFEED);
        return s.toString();
    }

    private String dumpListenerList(final Map<?, Set<POID>> listenerMap) {
        return CollectionsHelper.formatAsColumns(listenerMap);
    }

    /**
     * In asynchronous mode the consumer is only submitted and the caller returns at once; an
     * exception a listener throws then stays in the discarded Future, while in inline mode it
     * reaches the caller.
     */
    @Override
    public void objectCreated(ObjectCreatedEvent ev) {
        if (runListenersAsynchroneously) {
            executorService.submit(new ObjectCreatedConsumer(ev));
        } else {
            new ObjectCreatedConsumer(ev).run();
        }
    }

    @Override
    public void valueChanged(ObjectNameChangeEvent ev) {
        if (runListenersAsynchroneously) {
            executorService.submit(new ObjectNameChangeConsumer(ev));
        } else {
            new ObjectNameChangeConsumer(ev).run();
        }
    }

    @Override
    public void valueChanged(ObjectAttributeChangedEvent ev) {
        if (runListenersAsynchroneously) {
            executorService.submit(new ObjectAttributeChangedConsumer(ev));
        } else {
            new ObjectAttributeChangedConsumer(ev).run();
        }
    }

    /**
     * Even in asynchronous mode the caller waits for every deletion listener to finish; a listener
     * failure is rethrown wrapped in IllegalStateException.
     */
    @Override
    public void objectDeleted(ObjectDeletedEvent ev) {
        if (runListenersAsynchroneously) {
            final Future<Boolean> result = executorService.submit(new ObjectDeletedConsumer(ev));
            try {
                result.get();
            } catch (InterruptedException ex) {
            	// On interrupt this is logged and the interrupt status is restored; the method
            	// returns without waiting for notification to finish.
            	log.warn(ex);
            	Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            new ObjectDeletedConsumer(ev).call();
        }
    }

    /**
     * The returned value acts as a veto: false from any listener blocks the delete. An interrupt
     * restores the interrupt flag and counts as a veto by returning false.
     */
    @Override
    public boolean prepareForDelete(ObjectPrepareForDeleteEvent ev) {
        if (runListenersAsynchroneously) {
            final Future<Boolean> result = executorService.submit(new PrepareForDeleteEventConsumer(ev));
            try {
                return result.get();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            try {
                // call declares Exception, so in inline mode any listener failure is rethrown
                // wrapped in IllegalStateException.
                return new PrepareForDeleteEventConsumer(ev).call(); //throws exception
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Waits for the combined result in both modes; unlike prepareForDelete, an interrupt here
     * surfaces as IllegalStateException together with listener failures.
     */
    @Override
    public boolean prepareForAttributeChange(ObjectPrepareForAttributeChangeEvent ev) {
        if (runListenersAsynchroneously) {
            final Future<Boolean> result = executorService.submit(new PrepareForAttributeChangeEventConsumer(ev));
            try {
                return result.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            try {
                return new PrepareForAttributeChangeEventConsumer(ev).call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public boolean prepareForChange(ObjectPrepareForChangeEvent ev) throws VetoException {
        // Checked before either mode, so a call from the Swing event thread is rejected even when
        // listeners would run inline.
        checkThread();
        if (runListenersAsynchroneously) {
            final Future<Boolean> result = executorService.submit(new PrepareForChangeEventConsumer(ev));
            try {
                // Any exception from a listener, including a VetoException, reaches the caller
                // wrapped in IllegalStateException, in asynchronous mode with an
                // ExecutionException in between.
                return result.get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            try {
                return new PrepareForChangeEventConsumer(ev).call();// throws exception
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Rejects calls made on the Swing event dispatch thread, where waiting for the executor's
     * result would stall event handling.
     */
    private void checkThread() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new
                IllegalStateException("calling of add event on Event thread");
        }
    }

    /**
     * Under the broker's lock every cached wrapper is detached and removed, then
     * cleanHardReferences runs; the registered listeners and their patterns stay in the maps.
     */
    public void clear() {
        synchronized (this) {
            List<ObjectWrapper> wrappers = getAllCachedWrappers();
            for (ObjectWrapper objectWrapper : wrappers) {
                removeWrapperListeners(objectWrapper);
                removeInstance(objectWrapper.key());
            }
            cleanHardReferences();
        }
    }

}
