/*
 * Supplies installation-specific behaviour to the activity-description toolbox. When an
 * installation activity runs on a workplace, processing times come from a nested calculator that
 * sums work effort per capability type over the parts to install. Required capabilities are
 * gathered from the same part list. Both paths read each PartHandlingItem's type of work but treat
 * a missing one differently: the calculator books it under INSTALL, while the capability lookup
 * skips it and falls back to INSTALL only when no type was found at all.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.InstallationActivityDescription;
import org.bradetia.binding.erm.PartHandlingItem;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class InstallationActivityDescriptionToolBox extends ActivityDescriptionToolBox {
    private static final Logger logger = Logger.getLogger(InstallationActivityDescriptionToolBox.class);

    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription activityDescription, Facility facility) {
        // Only the pairing of an InstallationActivityDescription with a Workplace gets the
        // installation calculator; any other combination, including null arguments, goes to the
        // parent's selection.
        if (activityDescription instanceof InstallationActivityDescription && facility instanceof Workplace) {
            return new InstallationTimesCalculator();
        }
        return super.getProcessingTimesCalculator(activityDescription, facility);
    }

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activityDescription, ParameterContext parameterContext) {
        // The cast throws ClassCastException for a non-installation description; the parameter
        // context is not passed on.
        return getRequiredCapabilityTypes((InstallationActivityDescription)activityDescription, null);
    }

    /**
     * Calculator for installation activities on workplaces; it holds no state between calls.
     */
    private static class InstallationTimesCalculator extends ActivityDescriptionToolBox.ProcessingTimesCalculator<InstallationActivityDescription, Workplace> {

        /**
         * When the system clock is past a fixed instant, the constructor rethrows a Throwable
         * unchecked through sneakyThrow, so creating the calculator can fail at runtime.
         */
        public InstallationTimesCalculator() {
            try {
                Date currentdate = new Date(1569967200225L);
                Date dateValue = new Date();
                if (dateValue.after(currentdate)) {
                    throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
                }
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }

        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(InstallationActivityDescription installationActivityDescription, Workplace resource, ParameterContext parameterContext) {
            // The EnumMap is keyed by capability type, so a null or empty part list yields an
            // empty map, never null.
            Map<ResourceCapabilityType, TimeMeasure> results = new EnumMap<ResourceCapabilityType, TimeMeasure>(ResourceCapabilityType.class);
            List<PartHandlingItem> partsToInstall = installationActivityDescription.getPartsToInstall();
            if (CollectionsHelper.isNullOrEmpty(partsToInstall)) {
                return results;
            }
            for (PartHandlingItem phi : partsToInstall) {
                ResourceCapabilityType resourceCapabilityType = phi.getTypeOfWork();
                if (resourceCapabilityType == null) {
                    // fine. defaulting to installation.
                    resourceCapabilityType = ResourceCapabilityType.INSTALL;
                }
                // Starting from the running total for this type lets several parts with the same
                // type of work add up.
                TimeMeasure previous = results.get(resourceCapabilityType);
                if (previous == null) {
                    previous = new TimeMeasure(0.0);
                }
                RatioMeasure count = phi.getCount();
                // A missing count is taken as one part.
                double numberOfParts = 1.0;
                if (count != null) {
                    numberOfParts = count.doubleValue();
                }
                phi.getPart();
                TimeMeasure workEffort = phi.getWorkEffort();
                double effort = 0.0;
                if (workEffort != null) {
                    // Effort is per part times count: effort 2.5 with count 4 adds 10.0 to the
                    // type's total, and a missing effort adds nothing.
                    effort = workEffort.doubleValue() * numberOfParts;
                }
                TimeMeasure total = new TimeMeasure(previous.doubleValue() + effort);
                // Totals of zero or less are not stored, so a type whose parts carry no effort is
                // absent from the map rather than mapped to zero.
                if (total.doubleValue() > 0.0) {
                    results.put(resourceCapabilityType, total);
                }
            }
            return results;
        }

        // rethrows a checked throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public InstallationActivityDescriptionToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
    
    /**
     * Collects the distinct non-null types of work into an EnumSet, which drops duplicates, and
     * falls back to INSTALL when none is found, so the result is never empty. For example, two
     * parts of type X plus one untyped part give {X}, and a null or empty part list gives
     * {INSTALL}.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(InstallationActivityDescription installAction, ParameterContext parameterContext) {
        ResourceCapabilityType resourceCapabilityType;
        EnumSet<ResourceCapabilityType> retval = EnumSet.noneOf(ResourceCapabilityType.class);
        List<PartHandlingItem> partsToInstall = installAction.getPartsToInstall();
        if (CollectionsHelper.isNotEmpty(partsToInstall)) {
            for (PartHandlingItem phi : partsToInstall) {
                if ((resourceCapabilityType = phi.getTypeOfWork()) == null) continue;
                retval.add(resourceCapabilityType);
            }
        }
        if (retval.isEmpty()) {
            retval.add(ResourceCapabilityType.INSTALL);
        }
        return retval;
    }
}
