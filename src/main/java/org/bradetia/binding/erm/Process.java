package org.bradetia.binding.erm;

import java.util.List;
import org.bradetia.wrapper.erm.toolbox.ActivityToolBox;

/**
 * A process: an activity made of activities linked by transitions.
 */
public interface Process extends Activity {

    List<Activity> getActivities();

    void setActivities(List<Activity> activities);

    List<Transition> getTransitions();

    void setTransitions(List<Transition> transitions);

    /**
     * @return the process that holds this process as one of its activities, or null for a top-level
     *         process
     */
    default Process getProcess() {
        return ActivityToolBox.getProcess(this);
    }
}
