package org.bradetia.binding.erm;

import java.util.Set;

/**
 * A planned activity: an activity template instantiated for a schedule, with its duration, descriptions and materials.
 */
public interface Activity extends ActivityTemplate {
    /** @return the duration of the activity */
    TimeMeasure getDuration();

    void setDuration(TimeMeasure duration);

    /** @return the raw materials allocated for the activity */
    Set<RawMaterial> getMaterials();
}
