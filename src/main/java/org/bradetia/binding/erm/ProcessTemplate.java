package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;

/**
 * A process template (also a state model): an activity template made of activity templates linked
 * by transitions, with a default active and a default inactive state.
 */
public interface ProcessTemplate extends ActivityTemplate {

    List<ActivityTemplate> getActivities();

    void setActivities(Collection<? extends ActivityTemplate> activities);

    List<Transition> getTransitions();

    ActivityTemplate getDefaultActiveState();

    void setDefaultActiveState(ActivityTemplate defaultActiveState);

    ActivityTemplate getDefaultInactiveState();

    void setDefaultInactiveState(ActivityTemplate defaultInactiveState);
}
