package org.bradetia.binding.erm;

/**
 * A visual inspection campaign (its inspection sessions are children).
 */
public interface VisualInspectionCampaign extends ErmObject {
}
