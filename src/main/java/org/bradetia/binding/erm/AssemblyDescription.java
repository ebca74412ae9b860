package org.bradetia.binding.erm;

import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.AssemblyDescriptionToolBox;

/**
 * Describes an assembly activity.
 */
public interface AssemblyDescription extends ActivityDescription {
    /** @return the sum of the durations of the work plan items, null if there are none */
    default TimeMeasure getWorkDuration() {
        return ToolBox.getInstance(AssemblyDescriptionToolBox.class).getWorkDuration(this, null);
    }

    /** @return the sum of the work efforts of the work plan items, null if there are none */
    default TimeMeasure getWorkEffort() {
        return ToolBox.getInstance(AssemblyDescriptionToolBox.class).getWorkEffort(this, null);
    }
}
