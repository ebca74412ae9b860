package org.bradetia.binding.erm;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.SimulationLogToolBox;

/**
 * The log of a simulation run: its start time (ISO high-resolution date text), period and events.
 */
public interface SimulationLog extends RecordedEventLog {

    String getStartTime();

    void setStartTime(String startTime);

    void setPeriod(PeriodType period);

    /**
     * @return the simulation events of this log
     */
    @Override
    default Set<SimulationEvent> getEvents() {
        return ToolBox.getInstance(SimulationLogToolBox.class).getEvents(this, null).stream()
                .filter(SimulationEvent.class::isInstance).map(SimulationEvent.class::cast)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
