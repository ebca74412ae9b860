package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.RecordedEventLogToolBox;

/**
 * A log of recorded events (the events are its children).
 */
public interface RecordedEventLog extends ErmObject {

    /**
     * @return the events recorded in this log
     */
    default Set<? extends RecordedEvent> getEvents() {
        return ToolBox.getInstance(RecordedEventLogToolBox.class).getEvents(this, null);
    }
}
