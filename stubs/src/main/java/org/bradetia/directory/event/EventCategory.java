package org.bradetia.directory.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the information server: a named category of {@link Event}s with the names of the
 * states its events may carry. An empty state list allows any state name. Categories are kept per
 * context by the directory (see {@code Context.getEventCategory(String)}).
 */
public class EventCategory {

    /** name of the category that records the activation state of objects ({@link TG$ObjectState}) */
    public static final String TG$OBJECT_STATE = "objectState";

    private final String name;
    private final List<String> stateNames;

    public EventCategory(String name, List<String> stateNames) {
        this.name = Objects.requireNonNull(name, "name");
        this.stateNames = (stateNames == null) ? new ArrayList<>() : new ArrayList<>(stateNames);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the allowed state names; empty if any name is allowed
     */
    public List<String> getStateNames() {
        return Collections.unmodifiableList(stateNames);
    }

    public State createState(String stateName) {
        return createState(stateName, null);
    }

    /**
     * @throws IllegalArgumentException if the name is not a state of this category
     */
    public State createState(String stateName, Map<String, String> values) {
        Objects.requireNonNull(stateName, "stateName");
        if (!stateNames.isEmpty() && !stateNames.contains(stateName))
            throw new IllegalArgumentException("event category " + name + " has no state '" + stateName + "' (states: " + stateNames + ")");
        return new State(this, stateName, values);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof EventCategory) && ((EventCategory) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
