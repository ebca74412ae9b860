package org.bradetia.directory.schema;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.bradetia.binding.POID;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.util.TimeStamp;

/**
 * Stand-in for the information server: an event as kept in an {@link EventLog} (JAXB element
 * {@code <event>} of the log file). Its key in the log is the POID
 * {@code (publisher RCID, "<category>-<priority>", state name, time stamp version string)}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EventInstance implements Event {

    @XmlAttribute(name = "time", required = true)
    private long time;
    @XmlAttribute(name = "state", required = true)
    private String stateName;
    @XmlAttribute(name = "priority")
    private Priority priority;
    @XmlAttribute(name = "publisher")
    private String publisherRCID;
    @XmlElement(name = "description")
    private String description;
    @XmlElement(name = "values")
    private Map<String, String> values = new LinkedHashMap<>();
    @XmlElement(name = "target")
    private Set<String> targets = new LinkedHashSet<>();

    @XmlTransient
    private EventCategory category;
    @XmlTransient
    private EventLog log;

    protected EventInstance() {
    }

    /**
     * @param timeStamp   when the targets enter the state
     * @param state       the state, created by the event's category
     * @param priority    the priority (MEDIUM if null)
     * @param publisher   the publisher of the event (its RCID is part of the event key)
     * @param description an optional description
     * @param targets     the full POID strings of the objects the event applies to
     */
    public EventInstance(TimeStamp timeStamp, State state, Priority priority, PooledPublisher publisher, String description, Set<String> targets) {
        this.time = timeStamp.getTime();
        this.stateName = state.getName();
        this.values = new LinkedHashMap<>(state.getValues());
        this.priority = (priority == null) ? Priority.MEDIUM : priority;
        this.publisherRCID = (publisher == null) ? "" : publisher.getRCID();
        this.description = description;
        this.targets = (targets == null) ? new LinkedHashSet<>() : new LinkedHashSet<>(targets);
        this.category = state.getCategory();
    }

    @Override
    public EventCategory getCategory() {
        return category;
    }

    void setCategory(EventCategory category) {
        this.category = category;
    }

    void setLog(EventLog log) {
        this.log = log;
    }

    @Override
    public State getState() {
        return category.createState(stateName, values);
    }

    @Override
    public TimeStamp getTimeStamp() {
        return new TimeStamp(time);
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Set<String> getTargets() {
        return java.util.Collections.unmodifiableSet(targets);
    }

    /**
     * Replaces the targets; an event already kept in a log is written back.
     */
    public void setTargets(Set<String> targets) {
        this.targets = new LinkedHashSet<>(targets);
        if (log != null)
            log.store();
    }

    /**
     * @return the key of the event in its log
     */
    @SuppressWarnings("rawtypes")
    public POID getPOID() {
        return new POID(publisherRCID, category.getName() + '-' + priority, stateName, getTimeStamp().getVersionString());
    }

    long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Event[" + (category == null ? "?" : category.getName()) + ": " + stateName + " at " + getTimeStamp() + " for " + targets + "]";
    }
}
