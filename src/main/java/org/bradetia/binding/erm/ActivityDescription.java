package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.ActivityDescriptionToolBox;

/**
 * Describes the work of an activity: planned duration, work effort, fabrication method and required capabilities.
 */
public interface ActivityDescription extends ErmObject {
    TimeMeasure getPlannedDuration();

    void setPlannedDuration(TimeMeasure plannedDuration);

    TimeMeasure getPlannedWorkEffort();

    void setPlannedWorkEffort(TimeMeasure plannedWorkEffort);

    FabricationMethod getPlannedFabricationMethod();

    Facility getPlannedFacility();

    /** @return the activity templates this description is meant for */
    List<ActivityTemplate> getForActivity();

    void setForActivity(Collection<? extends ActivityTemplate> forActivity);

    /**
     * @return the capabilities a facility needs for this activity, as the toolbox of the
     *         description's type computes them
     */
    default Set<ResourceCapabilityType> getRequiredCapabilityTypes() {
        final ToolBox toolBox = ToolBox.getInstanceFor(getAPIClass());
        final ActivityDescriptionToolBox descriptionToolBox = toolBox instanceof ActivityDescriptionToolBox
                ? (ActivityDescriptionToolBox) toolBox
                : ToolBox.getInstance(ActivityDescriptionToolBox.class);
        return descriptionToolBox.getRequiredCapabilityTypes(this, null);
    }

    List<WorkPlanItem> getWorkPlanTable();
}
