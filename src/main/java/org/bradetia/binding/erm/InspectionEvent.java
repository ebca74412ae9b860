/*
 * Declares an inspection event whose targets are stand-alone Instance objects. Its measurement
 * campaigns have no setter and are computed by the InspectionEventToolBox.
 */
package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.InspectionEventToolBox;

/**
 * An inspection event.
 */
public interface InspectionEvent extends RecordedEvent {
    /** @return the thickness measurement campaigns among the targets */
    default Set<ThicknessMeasurementCampaign> getMeasurementCampaigns() {
        return ToolBox.getInstance(InspectionEventToolBox.class).getMeasurementCampaigns(this, null);
    }

    /**
     * Targets must implement Instance, so clustered information objects cannot be targets.
     */
    Set<Instance> getTargets();

    void setTargets(Collection<? extends Instance> targets);
}
