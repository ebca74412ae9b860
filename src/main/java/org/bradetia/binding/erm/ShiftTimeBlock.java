package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.ShiftTimeBlockToolBox;

/**
 * A time block of a shift: its start and duration within the days it applies to.
 */
public interface ShiftTimeBlock extends InformationObject {

    ShiftTimeBlockType getTypeX();

    void setTypeX(ShiftTimeBlockType typeX);

    Set<Integer> getDays();

    void setDays(Collection<? extends Integer> days);

    TimeMeasure getStart();

    void setStart(TimeMeasure start);

    TimeMeasure getDuration();

    void setDuration(TimeMeasure duration);

    /**
     * @return the end of the block (start plus duration), or null if either is missing
     */
    default TimeMeasure getEnd() {
        return ToolBox.getInstance(ShiftTimeBlockToolBox.class).getEnd(this, null);
    }
}
