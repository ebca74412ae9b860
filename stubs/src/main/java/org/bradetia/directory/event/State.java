package org.bradetia.directory.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the information server: a state of an {@link EventCategory}, carried by an
 * {@link Event}. A state has a name (one of the states of its category) and optional values.
 */
public class State {
    private final EventCategory category;
    private final String name;
    private final Map<String, String> values;

    State(EventCategory category, String name, Map<String, String> values) {
        this.category = category;
        this.name = name;
        this.values = (values == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the (unmodifiable) values of this state, keyed by value name
     */
    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public EventCategory getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return name + (values.isEmpty() ? "" : values.toString());
    }
}
