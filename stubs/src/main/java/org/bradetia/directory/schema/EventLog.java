package org.bradetia.directory.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.util.TimeStamp;

/**
 * Stand-in for the information server: the log of the events of one {@link EventCategory} in one
 * context, stored as {@code events/<context RCID>/<category>.xml} in the directory folder:
 * <pre>
 * &lt;eventLog category="objectState"&gt;
 *     &lt;state&gt;active&lt;/state&gt;&lt;state&gt;inactive&lt;/state&gt;
 *     &lt;event time="1546300800000" state="active" priority="MEDIUM" publisher="p1"&gt;
 *         &lt;target&gt;...full POID string...&lt;/target&gt;
 *     &lt;/event&gt;
 * &lt;/eventLog&gt;
 * </pre>
 * Every change is written to the file at once.
 */
@XmlRootElement(name = "eventLog")
@XmlAccessorType(XmlAccessType.FIELD)
public class EventLog {

    @XmlAttribute(name = "category", required = true)
    private String categoryName;
    @XmlElement(name = "state")
    private List<String> stateNames = new ArrayList<>();
    @XmlElement(name = "event")
    private List<EventInstance> events = new ArrayList<>();

    @XmlTransient
    private File file;
    @XmlTransient
    private EventCategory category;

    protected EventLog() {
    }

    /**
     * Reads the log of a category from its file; a missing file gives an empty log, which is
     * written on its first change.
     *
     * @param file     the log file
     * @param category the category, or null to take the category stored in the file
     * @throws DirectoryException if the file cannot be read
     */
    public static EventLog open(File file, EventCategory category) {
        EventLog log;
        if (file.isFile()) {
            try {
                log = (EventLog) context().createUnmarshaller().unmarshal(file);
            } catch (JAXBException ex) {
                throw new DirectoryException("cannot read event log " + file + ": " + ex, ex);
            }
            if (category == null)
                category = new EventCategory(log.categoryName, log.stateNames);
        } else {
            if (category == null)
                return null;
            log = new EventLog();
            log.categoryName = category.getName();
            log.stateNames = new ArrayList<>(category.getStateNames());
        }
        log.file = file;
        log.category = category;
        for (EventInstance ev : log.events) {
            ev.setCategory(category);
            ev.setLog(log);
        }
        return log;
    }

    private static JAXBContext jaxbContext;

    private static synchronized JAXBContext context() throws JAXBException {
        if (jaxbContext == null)
            jaxbContext = JAXBContext.newInstance(EventLog.class);
        return jaxbContext;
    }

    public EventCategory getCategory() {
        return category;
    }

    /**
     * @return the events of the log, oldest first
     */
    public synchronized List<EventInstance> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /**
     * Finds an event by its key (see {@link EventInstance#getPOID()}).
     *
     * @return the event or null
     */
    @SuppressWarnings("rawtypes")
    public synchronized Event getEvent(POID key) {
        for (EventInstance ev : events) {
            if (ev.getPOID().equals(key))
                return ev;
        }
        return null;
    }

    /**
     * For each target, the last event of the log that applies to it and is not older than the
     * given time.
     *
     * @param target the target object (compared without its version)
     * @param since  the earliest time stamp to consider
     * @return a map from the given target POID to its last event; empty if there is none
     */
    @SuppressWarnings("rawtypes")
    public synchronized Map<POID, Event> getLastEventMap(POID target, TimeStamp since) {
        Map<POID, Event> result = new HashMap<>();
        EventInstance last = null;
        for (EventInstance ev : events) {
            if ((since != null) && (ev.getTime() < since.getTime()))
                continue;
            if (appliesTo(ev, target) && ((last == null) || (ev.getTime() >= last.getTime())))
                last = ev;
        }
        if (last != null)
            result.put(target, last);
        return result;
    }

    /**
     * @return true if one of the event's targets is the object (compared without versions)
     */
    @SuppressWarnings("rawtypes")
    public static boolean appliesTo(Event event, POID target) {
        POID masked = target.maskVKey();
        for (String t : event.getTargets()) {
            if (new POID(t).maskVKey().equals(masked))
                return true;
        }
        return false;
    }

    /**
     * Appends an event of this log's category and writes the log.
     */
    public synchronized void add(EventInstance event) {
        if (!category.equals(event.getCategory()))
            throw new IllegalArgumentException("event " + event + " does not belong to the log of category " + category);
        event.setLog(this);
        events.add(event);
        store();
    }

    /**
     * Removes an event and writes the log.
     *
     * @return true if the event was in the log
     */
    public synchronized boolean remove(Event event) {
        boolean removed = events.remove(event);
        if (removed) {
            ((EventInstance) event).setLog(null);
            store();
        }
        return removed;
    }

    /**
     * Writes the log to its file.
     *
     * @throws DirectoryException if the file cannot be written
     */
    synchronized void store() {
        try {
            File dir = file.getParentFile();
            if ((dir != null) && !dir.isDirectory() && !dir.mkdirs())
                throw new DirectoryException("cannot create folder " + dir);
            Marshaller m = context().createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(this, file);
        } catch (JAXBException ex) {
            throw new DirectoryException("cannot write event log " + file + ": " + ex, ex);
        }
    }
}
