/*
 * Describes a cleaning activity by the area each cleaning method covers and by yes/no flags for
 * treatments and for hazards in the environment.
 */
package org.bradetia.binding.erm;

import java.util.Set;

/**
 * Describes a cleaning activity.
 */
public interface CleaningActivityDescription extends ActivityDescription {
    AreaMeasure getBlasting();

    AreaMeasure getDustProtectionNeed();

    AreaMeasure getMop();

    AreaMeasure getSweep();

    AreaMeasure getVacuum();

    AreaMeasure getWash();

    Boolean getDissolve();

    Boolean getDryClean();

    Boolean getNeutralize();

    Boolean getExplosiveEnv();

    Boolean getHazardousEnv();

    /**
     * Each waste disposal entry is a raw material amount.
     */
    Set<RawMaterialAmount> getWasteDisposal();
}
