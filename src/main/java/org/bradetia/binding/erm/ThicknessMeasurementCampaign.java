package org.bradetia.binding.erm;

import java.util.Set;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.ThicknessMeasurementCampaignToolBox;

/**
 * A thickness measurement campaign: the gauging points measured.
 */
public interface ThicknessMeasurementCampaign extends StructureNode {

    /**
     * @return the measurement points of this campaign
     */
    default Set<MeasurementPoint> getGauging() {
        return ToolBox.getInstance(ThicknessMeasurementCampaignToolBox.class).getGauging(this, null);
    }
}
