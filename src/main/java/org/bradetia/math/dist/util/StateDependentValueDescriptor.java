package org.bradetia.math.dist.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * A value that depends on the state (e.g. the resource capability a facility is working in):
 * one descriptor per state name, formula {@code {STATE=formula; STATE=formula}}.
 */
public class StateDependentValueDescriptor extends Descriptor {

    private final Map<String, Descriptor> valuesByState;

    public StateDependentValueDescriptor(Map<String, Descriptor> valuesByState) {
        this.valuesByState = Collections.unmodifiableMap(new LinkedHashMap<>(valuesByState));
    }

    /** The descriptor given for the state, or null when the state has none. */
    public static Descriptor getValueForState(StateDependentValueDescriptor descriptor, String stateName) {
        return descriptor == null ? null : descriptor.valuesByState.get(stateName);
    }

    @Override
    public String convertToFormula() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Descriptor> e : valuesByState.entrySet()) {
            if (sb.length() > 1) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue().convertToFormula());
        }
        return sb.append('}').toString();
    }

    @Override
    public Descriptor convert(DoubleUnaryOperator operator) {
        Map<String, Descriptor> converted = new LinkedHashMap<>();
        valuesByState.forEach((k, v) -> converted.put(k, v.convert(operator)));
        return new StateDependentValueDescriptor(converted);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateDependentValueDescriptor
                && valuesByState.equals(((StateDependentValueDescriptor) o).valuesByState);
    }

    @Override
    public int hashCode() {
        return valuesByState.hashCode();
    }
}
