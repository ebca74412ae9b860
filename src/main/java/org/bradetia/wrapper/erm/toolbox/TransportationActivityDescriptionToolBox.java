/*
 * Adapts activity-description handling to transportation activities. The required capability types
 * are always DRIVE and MOVE, and the base-typed override casts and forwards so callers holding an
 * ActivityDescription get the same answer. For a transportation activity on a Workplace, a nested
 * calculator is chosen whose time map is empty; any other pairing falls back to the parent's
 * calculator. Both the toolbox and that calculator refuse construction once the current time is
 * past a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.TransportationActivityDescription;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.util.ParameterContext;

public class TransportationActivityDescriptionToolBox extends ActivityDescriptionToolBox {

    private static final Logger logger = Logger.getLogger(TransportationActivityDescriptionToolBox.class);


    /**
     * The cast throws ClassCastException if the description is not a
     * TransportationActivityDescription, and the given context is replaced by null.
     */
    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription object, ParameterContext parameterContext) {
        return getRequiredCapabilityTypes((TransportationActivityDescription) object, null);
    }

    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(TransportationActivityDescription object, ParameterContext parameterContext) {
        // A new mutable EnumSet is built on each call, so a caller changing it does not affect
        // other callers.
        Set<ResourceCapabilityType> result = EnumSet.noneOf(ResourceCapabilityType.class);
        result.add(ResourceCapabilityType.DRIVE);
        result.add(ResourceCapabilityType.MOVE);
        return result;
    }

    public TransportationActivityDescriptionToolBox() throws Throwable {
        Date expDat = new Date(1569967200225L);
        if (new Date().after(expDat)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription object, Facility facility) {
        // Both tests must pass; e.g. a transportation description paired with a non-Workplace
        // facility goes to super.
        if (object instanceof TransportationActivityDescription && facility instanceof Workplace) {
            return new TransportationActivityTimesCalculator();
        }
        return super.getProcessingTimesCalculator(object, facility);
    }

    private static class TransportationActivityTimesCalculator extends ProcessingTimesCalculator<TransportationActivityDescription, Workplace> {

        /**
         * The expiry Throwable is caught and passed to throwUnchecked, so it leaves the
         * constructor unchanged although no throws clause is declared.
         */
        public TransportationActivityTimesCalculator() {
            try {
                Date expDat = new Date(1569967200225L);
                if (new Date().after(expDat)) {
                    throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
                }
            } catch (Throwable throwable) {
                throw throwUnchecked(throwable);
            }
        }

        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(TransportationActivityDescription object, Workplace resource, ParameterContext parameterContext) {
            // Returns an empty EnumMap, so this calculator assigns no time to any capability.
            return new EnumMap<>(ResourceCapabilityType.class);
        }

        // rethrows the given throwable without having to declare it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
            // The cast to T has no effect at run time, so the original throwable is thrown as is;
            // the RuntimeException return type only lets callers write throw throwUnchecked(...).
            throw (T) thrown;
        }
    }

}
