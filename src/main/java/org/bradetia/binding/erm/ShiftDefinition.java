package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;

/**
 * A shift plan: time blocks repeated over a period.
 */
public interface ShiftDefinition extends ErmObject {

    Period getPeriod();

    void setPeriod(Period period);

    Set<ShiftTimeBlock> getTimeBlocks();

    void setTimeBlocks(Collection<? extends ShiftTimeBlock> timeBlocks);
}
