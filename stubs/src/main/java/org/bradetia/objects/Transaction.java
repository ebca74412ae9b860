package org.bradetia.objects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;

/**
 * Stand-in for the information server: the transaction of an {@link ObjectManager}. The embedded
 * store writes through (made persistent = stored at once), so the transaction records what
 * happened since {@link #begin()}: the objects created or first stored, the objects retired, the
 * events made persistent. Retiring an object and removing a new event undo them in the store.
 */
public class Transaction {

    private final ObjectManager objectManager;
    private boolean active;
    private final Set<POID<?>> newObjects = new LinkedHashSet<>();
    private final Set<POID<?>> retiredObjects = new LinkedHashSet<>();
    private final List<Event> newEvents = new ArrayList<>();
    private boolean dirty;

    Transaction(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    /**
     * Starts a new transaction: the records are cleared.
     *
     * @throws IllegalStateException if the transaction is already active
     */
    public synchronized void begin() {
        if (active)
            throw new IllegalStateException("transaction of " + objectManager + " is already active");
        active = true;
        newObjects.clear();
        retiredObjects.clear();
        newEvents.clear();
        dirty = false;
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * @return true if objects were created, stored or retired, or events made persistent since the
     *         transaction began
     */
    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * @return true if the object was created (or stored for the first time) in this transaction
     *         (compared without versions if either POID has none)
     */
    public synchronized boolean isNew(POID<?> poid) {
        if (poid == null)
            return false;
        for (POID<?> p : newObjects) {
            if (p.equals(poid) || poid.matches(p) || p.matches(poid))
                return true;
        }
        return false;
    }

    /**
     * @return the events made persistent in this transaction, oldest first
     */
    public synchronized List<Event> getNewEvents() {
        return new ArrayList<>(newEvents);
    }

    /**
     * Takes back an event made persistent in this transaction: it is removed from its event log.
     */
    public void removeNewEvent(Event event) {
        synchronized (this) {
            if (!newEvents.remove(event))
                return;
        }
        objectManager.removeEvent(event);
    }

    /**
     * Retires an object: it is deleted from the store (with its object set if it is a key object).
     */
    public void insertRetiredObject(POID<?> poid) {
        recordRetired(poid);
        objectManager.deleteFromStore(poid);
    }

    synchronized void recordNew(POID<?> poid) {
        newObjects.add(poid);
        dirty = true;
    }

    synchronized void recordStored(POID<?> poid, boolean first) {
        if (first)
            newObjects.add(poid);
        dirty = true;
    }

    synchronized void recordRetired(POID<?> poid) {
        retiredObjects.add(poid);
        newObjects.removeIf(p -> p.equals(poid) || poid.matches(p));
        dirty = true;
    }

    synchronized void recordEvent(Event event) {
        newEvents.add(event);
        dirty = true;
    }

    /**
     * @return true if the event was recorded (and is now forgotten)
     */
    synchronized boolean forgetEvent(Event event) {
        return newEvents.remove(event);
    }

    synchronized void forget(POID<?> poid) {
        newObjects.removeIf(p -> p.equals(poid));
    }
}
