/*
 * Works out what a painting activity needs from a facility and checks whether a given facility can
 * perform it. A static table maps each layer's application type to the resource capability it
 * needs, and getRequiredCapabilityTypes collects these over all layers. checkCompatibilityWith
 * first runs the inherited checks, then checks the facility type. It then tests each layer's
 * application type against the facility's declared methods, or against its process states when it
 * declares none. For PaintingEquipment, a nested calculator turns applied area and painting
 * capacity into times per capability, summing application time per capability and drying time
 * under DRY.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.unit.NonSI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AreaRateMeasure;
import org.bradetia.binding.erm.AreaSpreadingRateMeasure;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.PaintApplicationType;
import org.bradetia.binding.erm.PaintLayerSpecification;
import org.bradetia.binding.erm.PaintingActivityDescription;
import org.bradetia.binding.erm.PaintingEquipment;
import org.bradetia.binding.erm.PaintingRobot;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;

public class PaintingActivityDescriptionToolBox extends ActivityDescriptionToolBox {
    private static final Logger logger = Logger.getLogger(PaintingActivityDescriptionToolBox.class);
    /**
     * Filled once in the static block below. EnumSet.add rejects null, so every application type
     * found on a layer needs an entry here for getRequiredCapabilityTypes to succeed.
     */
    private static final Map<PaintApplicationType, ResourceCapabilityType> capabilityByMethod;

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(final ActivityDescription activityDesc, final ParameterContext ctx) {
        // The cast means any ActivityDescription that is not a painting activity fails with
        // ClassCastException. The context is not passed on, and the overload does not read it.
        return this.getRequiredCapabilityTypes((PaintingActivityDescription)activityDesc, null);
    }

    /**
     * Only a painting activity paired with PaintingEquipment gets the painting calculator. A
     * PaintingRobot or any other facility falls back to the inherited choice.
     */
    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(final ActivityDescription activityDesc, final Facility facility) {
        if (activityDesc instanceof PaintingActivityDescription && facility instanceof PaintingEquipment) {
            return new PaintingTimesCalculator();
        }
        return super.getProcessingTimesCalculator(activityDesc, facility);
    }

    /**
     * No layers give an empty set, and layers without an application method are skipped. Layers
     * that share a capability add it only once. Example: layers SPRAY, AIRLESS_SPRAY and ROLL give
     * {SPRAY_PAINT, ROLL_PAINT}.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(final PaintingActivityDescription paintActivity, final ParameterContext ctx) {
        final Set<ResourceCapabilityType> resourceCapabilityTypes = EnumSet.noneOf(ResourceCapabilityType.class);
        final List<PaintLayerSpecification> paintLayerSpecs = paintActivity.getLayers();
        if (CollectionsHelper.isNotEmpty(paintLayerSpecs)) {
            for (final PaintLayerSpecification spec : paintLayerSpecs) {
                final PaintApplicationType applicationMethod = spec.getApplicationMethod();
                if (applicationMethod != null) {
                    resourceCapabilityTypes.add(PaintingActivityDescriptionToolBox.capabilityByMethod.get(applicationMethod));
                }
            }
        }
        return resourceCapabilityTypes;
    }

    /**
     * This adds at most one error of its own to the inherited report, and only when the inherited
     * checks found nothing.
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ValidationReport checkCompatibilityWith(final ActivityDescription activityDescription, final Facility facility) {
        final ValidationReport report = super.checkCompatibilityWith(activityDescription, facility);
        // The painting-specific checks run only when the inherited report is empty. Otherwise the
        // report is returned unchanged at the end.
        if (report.isEmpty()) {
            final PaintingActivityDescription paintActivityDesc = (PaintingActivityDescription)activityDescription;
            final Set<?> supportingFacilityTypes = this.getSupportingFacilityTypes(activityDescription);
            // The facility's API class must be one of the supporting types for this activity. A
            // mismatch adds an error built from the facility's class name and path and the
            // activity's path, and skips the layer checks.
            if (!supportingFacilityTypes.contains(facility.getAPIClass())) {
                report.addError(facility.getAPIClassName() + EntityBase.decodeString("") + facility.getPathName() + ObjectFactory.decodeText("") + activityDescription.getPathName());
                return report;
            }
            final AreaMeasure appliedArea = paintActivityDesc.getApplicationArea();
            final List<PaintLayerSpecification> layers = paintActivityDesc.getLayers();
            // Holds the distinct application methods across all layers, without nulls. An EnumSet
            // iterates in declaration order, and that order decides which failing type is reported
            // first below.
            final Set<PaintApplicationType> layersApplicationTypes = EnumSet.noneOf(PaintApplicationType.class);
            for (final PaintLayerSpecification l : layers) {
                final PaintApplicationType typeX = l.getApplicationMethod();
                if (typeX != null) {
                    layersApplicationTypes.add(typeX);
                }
            }
            Object quality = null;
            Object processDuration = null;
            AreaRateMeasure areaRateMeasure = null;
            TimeMeasure timeMeasure = null;
            ModeOfOperation modeOfOperation = null;
            Object packaging = null;
            Set<PaintApplicationType> applicationMethods = null;
            final ProcessTemplate processStateModel = facility.getProcessStateModel();
            final ProcessTemplateToolBox processTemplateToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
            // The values of this map are read below as lists of capability types. They are
            // consulted only when the facility declares no application methods.
            final Map allstates = processTemplateToolBox.getAllStatesAsStrings(processStateModel, null);
            // Only equipment and robots supply application methods. For any other facility,
            // applicationMethods stays null and every layer type is checked against the process
            // states.
            if (facility instanceof PaintingEquipment) {
                modeOfOperation = ModeOfOperation.MANUAL;
                packaging = ((PaintingEquipment)facility).getPackaging();
                areaRateMeasure = ((PaintingEquipment)facility).getPaintingCapacity();
                applicationMethods = ((PaintingEquipment)facility).getApplicationMethods();
            }
            else if (facility instanceof PaintingRobot) {
                modeOfOperation = ModeOfOperation.AUTOMATIC;
                packaging = ((PaintingRobot)facility).getPackaging();
                areaRateMeasure = ((PaintingRobot)facility).getPaintingCapacity();
                applicationMethods = ((PaintingRobot)facility).getApplicationMethods();
            }
            // Holds the first layer type that no match was found for. The loop stops there, so the
            // error names only one type even when several fail.
            PaintApplicationType nonConformanceType = null;
            for (final PaintApplicationType l2 : layersApplicationTypes) {
                boolean foundMatch = false;
                if (CollectionsHelper.isNullOrEmpty(applicationMethods)) {
                    // without explicit application methods, fall back to the capabilities of the process states
                    for (final List<ResourceCapabilityType> l3 : (Collection<List<ResourceCapabilityType>>) allstates.values()) {
                        // Null or empty state lists are skipped and cannot match.
                        if (CollectionsHelper.isNotEmpty(l3)) {
                            boolean foundMatchForApplication = false;
                            // A capability matches the layer type if it has the same name, if
                            // SPRAY_PAINT meets AIRLESS_SPRAY, if ROLL_PAINT meets ROLL, or if it
                            // is the general PAINT. Example: BRUSH matches a state listing [DRY,
                            // PAINT] through PAINT, and DIP matches a state listing DIP by name.
                            for (final ResourceCapabilityType resourceCapabilityType : l3) {
                                if (resourceCapabilityType.name().equals(l2.name())) {
                                    foundMatchForApplication = true;
                                }
                                else if (resourceCapabilityType == ResourceCapabilityType.SPRAY_PAINT && l2 == PaintApplicationType.AIRLESS_SPRAY) {
                                    foundMatchForApplication = true;
                                }
                                else if (resourceCapabilityType == ResourceCapabilityType.ROLL_PAINT && l2 == PaintApplicationType.ROLL) {
                                    foundMatchForApplication = true;
                                }
                                else {
                                    // Any other capability leaves the flag as it is and moves on
                                    // to the next capability.
                                    if (resourceCapabilityType != ResourceCapabilityType.PAINT) {
                                        continue;
                                    }
                                    foundMatchForApplication = true;
                                }
                            }
                            // One matching state is enough. A state with no match moves on to the
                            // next state, and a match ends the search for this layer type.
                            if (!foundMatchForApplication) {
                                continue;
                            }
                            foundMatch = true;
                            break;
                        }
                    }
                }
                else {
                    // With declared methods, only exact membership counts, and the process states
                    // are ignored.
                    foundMatch = applicationMethods.contains(l2);
                }
                if (!foundMatch) {
                    nonConformanceType = l2;
                    break;
                }
            }
            if (nonConformanceType != null) {
                // The message joins the failing type with the facility's class name and path.
                report.addError(ObjectFactory.decodeText("") + nonConformanceType + EntityBase.decodeString("") + facility.getAPIClassName() + ObjectFactory.decodeText("") + facility.getPathName());
            }
            return report;
        }
        // Reached when the inherited checks already reported problems.
        return report;
    }

    static {
        // Both spray variants need SPRAY_PAINT and brushing needs the general PAINT capability.
        // DIP and PRINT map to capabilities of the same name.
        capabilityByMethod = new EnumMap<PaintApplicationType, ResourceCapabilityType>(PaintApplicationType.class);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.AIRLESS_SPRAY, ResourceCapabilityType.SPRAY_PAINT);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.SPRAY, ResourceCapabilityType.SPRAY_PAINT);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.ROLL, ResourceCapabilityType.ROLL_PAINT);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.BRUSH, ResourceCapabilityType.PAINT);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.DIP, ResourceCapabilityType.DIP);
        PaintingActivityDescriptionToolBox.capabilityByMethod.put(PaintApplicationType.PRINT, ResourceCapabilityType.PRINT);
    }

    /**
     * After the fixed instant, creating this toolbox fails with a Throwable carrying the text from
     * EntityBase.decodeString.
     */
    public PaintingActivityDescriptionToolBox() throws Throwable {
        final Date EXPIRATION_DATE = new Date(1569967200225L);
        final Date currentDate = new Date(System.currentTimeMillis());
        if (currentDate.after(EXPIRATION_DATE)) {
            throw new Throwable(EntityBase.decodeString(""));
        }
    }

    /**
     * Produces the processing times for a painting activity on PaintingEquipment.
     * getProcessingTimesCalculator returns it only for that pairing.
     */
    private static class PaintingTimesCalculator extends ProcessingTimesCalculator<PaintingActivityDescription, PaintingEquipment> {
        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(final PaintingActivityDescription paintActivity, final PaintingEquipment paintEquip, final ParameterContext ctx) {
            final AreaMeasure appliedArea = paintActivity.getApplicationArea();
            final AreaRateMeasure paintCapacity = paintEquip.getPaintingCapacity();
            final Map<ResourceCapabilityType, TimeMeasure> retVal = new EnumMap<ResourceCapabilityType, TimeMeasure>(ResourceCapabilityType.class);
            final List<PaintLayerSpecification> layers = paintActivity.getLayers();
            // Without an applied area or a painting capacity, no application time can be derived
            // and the map stays empty.
            if (appliedArea != null && paintCapacity != null) {
                // Application time is area divided by capacity, in minutes, and the same amount is
                // charged once per layer. Example: 120 square metres at 2 square metres per minute
                // is 60 minutes, so two spray layers give SPRAY_PAINT 120.
                final TimeMeasure applicationTime = new TimeMeasure(appliedArea.amount().divide(paintCapacity.amount()).to(NonSI.MINUTE));
                for (final PaintLayerSpecification l : layers) {
                    final PaintApplicationType applicationMethodX = l.getApplicationMethod();
                    // Layers without an application method are charged to the general PAINT
                    // capability.
                    ResourceCapabilityType applicationMethod = ResourceCapabilityType.PAINT;
                    if (applicationMethodX != null) {
                        if (applicationMethodX == PaintApplicationType.AIRLESS_SPRAY) {
                            applicationMethod = ResourceCapabilityType.SPRAY_PAINT;
                        }
                        else if (applicationMethodX == PaintApplicationType.BRUSH) {
                            applicationMethod = ResourceCapabilityType.PAINT;
                        }
                        else if (applicationMethodX == PaintApplicationType.SPRAY) {
                            applicationMethod = ResourceCapabilityType.SPRAY_PAINT;
                        }
                        else if (applicationMethodX == PaintApplicationType.BRUSH) {
                            applicationMethod = ResourceCapabilityType.PAINT;
                        }
                        else if (applicationMethodX == PaintApplicationType.ROLL) {
                            applicationMethod = ResourceCapabilityType.ROLL_PAINT;
                        }
                        else {
                            // Any other type, such as DIP or PRINT, uses the capability with the
                            // same name. valueOf throws IllegalArgumentException if none exists.
                            applicationMethod = ResourceCapabilityType.valueOf(applicationMethodX.name());
                        }
                    }
                    // Layers that map to the same capability add their times together, summed
                    // through doubleValue.
                    final TimeMeasure currentLayerTime = retVal.get(applicationMethod);
                    if (currentLayerTime == null) {
                        retVal.put(applicationMethod, applicationTime);
                    }
                    else {
                        retVal.put(applicationMethod, new TimeMeasure(currentLayerTime.doubleValue() + applicationTime.doubleValue()));
                    }
                    // Drying times of all layers are summed under DRY. Layers without a drying
                    // time add nothing.
                    final TimeMeasure dryingTime = l.getDryingTime();
                    if (dryingTime != null) {
                        final TimeMeasure currentLayerDryingTime = retVal.get(ResourceCapabilityType.DRY);
                        if (currentLayerDryingTime == null) {
                            retVal.put(ResourceCapabilityType.DRY, dryingTime);
                        }
                        else {
                            retVal.put(ResourceCapabilityType.DRY, new TimeMeasure(currentLayerDryingTime.doubleValue() + dryingTime.doubleValue()));
                        }
                    }
                    final AreaSpreadingRateMeasure spreadingRate = l.getSpreadingRate();
                    final VolumeMeasure consumption = (spreadingRate == null) ? null : new VolumeMeasure(appliedArea.amount().divide(spreadingRate.amount()).to(NonSI.LITER));
                }
                // The map can only be empty here when there are no layers. In that case the whole
                // application time is charged to PAINT.
                if (retVal.isEmpty()) {
                    retVal.put(ResourceCapabilityType.PAINT, applicationTime);
                }
                return retVal;
            }
            // Empty when the area or the capacity is missing.
            return retVal;
        }

        /**
         * This constructor declares no checked throws, so the Throwable from the time check leaves
         * through sneakyThrow instead of being declared.
         */
        public PaintingTimesCalculator() {
            try {
                final Date EXPIRATION_DATE = new Date(1569967200225L);
                final Date currentDate = new Date(System.currentTimeMillis());
                if (currentDate.after(EXPIRATION_DATE)) {
                    throw new Throwable("");
                }
            }
            catch (Throwable t) {
                // sneakyThrow never returns normally. The throw keyword only marks the block as
                // ending abruptly.
                throw sneakyThrow(t);
            }
        }

        // rethrows the throwable unchanged without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // The cast to T is unchecked and erased at run time, so no conversion or check
            // happens.
            throw (T) thrown;
        }
    }
}
