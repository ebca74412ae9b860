/*
 * Works out which resource capabilities a plate-cutting activity needs, checks whether a given
 * facility can carry it out, and picks how its processing times are computed. Capabilities come
 * from the activity's burning task types. The compatibility check first runs the inherited checks,
 * and only if they report nothing does it compare the activity's task types and raw plate
 * dimensions against the limits the facility type exposes, adding one error for each unmet limit.
 * For plate-cutting activities on burners or panel lines, a nested calculator sums marking,
 * cutting and idle path lengths and turns them into times using the facility's average speeds.
 * Both the toolbox and that calculator refuse construction once the current time is past a fixed
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Burner;
import org.bradetia.binding.erm.BurningData;
import org.bradetia.binding.erm.BurningTaskData;
import org.bradetia.binding.erm.BurningTaskType;
import org.bradetia.binding.erm.Cutter;
import org.bradetia.binding.erm.CuttingRobot;
import org.bradetia.binding.erm.Drill;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Grinder;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Material;
import org.bradetia.binding.erm.MaterialStock;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.PanelLine;
import org.bradetia.binding.erm.PlateCuttingDescription;
import org.bradetia.binding.erm.RawMaterial;
import org.bradetia.binding.erm.RawPlateStock;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.Saw;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.SymmetricPlateCuttingDescription;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.guispec.GroupItem;
import org.bradetia.wrapper.utils.DefaultParameterComparator;
import org.jscience.physics.amount.Amount;

public class PlateCuttingDescriptionToolBox extends PartCuttingActivityDescriptionToolBox {

    /**
     * logger.
     */
    private static final Logger log = Logger.getLogger(PlateCuttingDescriptionToolBox.class);

    /**
     * Throws a plain Throwable as soon as the system clock is later than the instant held in the
     * millisecond literal, so no toolbox can be built after that point; callers must handle the
     * checked Throwable.
     */
    public PlateCuttingDescriptionToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable(FileDefinition.decode(""));
        }
    }

    /**
     * Maps each burning task to one capability: BLAST and MARK map to themselves, and every other
     * task type, bevel cuts included, maps to BURN. The EnumSet drops duplicates, so ten cutting
     * tasks still give a single BURN. With no burning info the set comes back empty, and a task
     * whose type is null makes the switch throw NullPointerException. The parameter context is
     * never read.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(PlateCuttingDescription activity, ParameterContext parameterContext) {

        Set resourceCapabilityTypes = EnumSet.noneOf(ResourceCapabilityType.class);;

        BurningData burningInfo;
        if ((burningInfo = activity.getBurningInfo()) != null) {

            for (BurningTaskData burningTaskData : burningInfo.getBurningTaskInfo()) {

                BurningTaskType taskType;
                switch (taskType = burningTaskData.getTaskType()) {

                    case BLAST:
                        resourceCapabilityTypes.add(ResourceCapabilityType.BLAST);
                        break;

                    case MARK:
                        resourceCapabilityTypes.add(ResourceCapabilityType.MARK);
                        break;

                    default:
                        resourceCapabilityTypes.add(ResourceCapabilityType.BURN);
                        break;

                }
            }
        }

        return resourceCapabilityTypes;
    }

    /**
     * Generic entry point. It casts to PlateCuttingDescription, so any other activity type fails
     * with ClassCastException, and it hands null to the typed overload, which ignores the context.
     */
    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activity, ParameterContext parameterContext) {
        return getRequiredCapabilityTypes((PlateCuttingDescription) activity, null);
    }

    /**
     * The plate-specific checks run only when the inherited report is empty, and only for facility
     * classes that getSupportingFacilityTypes lists for this activity. Any other facility class
     * gets one error naming the facility and the activity. Each failed check below adds its own
     * error, so one facility can collect several.
     */
    @Override
    public ValidationReport checkCompatibilityWith(ActivityDescription activity, Facility facility) {

        ValidationReport report = super.checkCompatibilityWith(activity, facility);

        // The cast happens before the report is inspected, so a non-plate activity throws even
        // when the superclass already reported errors.
        PlateCuttingDescription plateCuttingDescription = (PlateCuttingDescription) activity;

        if (report.isEmpty()) {

            if (getSupportingFacilityTypes(activity).contains(facility.getAPIClass())) {

                int numberOfTorches;

                // A symmetric description needs two torches and any other needs one. This value is
                // compared with the facility's torch count at the end.
                if (plateCuttingDescription instanceof SymmetricPlateCuttingDescription) {
                    numberOfTorches = 2;
                } else {
                    numberOfTorches = 1;
                }

                // collect task types
                Set<BurningTaskData> burningTaskInfo = plateCuttingDescription.getBurningInfo().getBurningTaskInfo();

                // Only distinct task types are kept, because the capability checks below ask only
                // whether a type occurs, not how often.
                Set<BurningTaskType> burningTaskTypes = EnumSet.noneOf(BurningTaskType.class);
                for (BurningTaskData burningTaskData : burningTaskInfo) {
                    BurningTaskType taskType;
                    taskType = burningTaskData.getTaskType();
                    burningTaskTypes.add(taskType);
                }

                // check raw material
                // to examine the plate thickness
                RawMaterial rawMaterial;
                rawMaterial = plateCuttingDescription.getRawMaterial();
                Material material;

                material = rawMaterial.getMaterial();
                
                MaterialStock stock;
                stock = rawMaterial.getStock();

                // These stay null unless the stock is a RawPlateStock. A null dimension skips the
                // matching range checks, so non-plate stock passes every size check.
                LengthMeasure widthDimension = null;
                LengthMeasure lengthDimension = null;
                LengthMeasure plateThickness = null;

                if (stock instanceof RawPlateStock) {

                    RawPlateStock rawPlateStock;
                    rawPlateStock = (RawPlateStock) stock;
                    widthDimension = rawPlateStock.getBreadth();
                    lengthDimension = rawPlateStock.getLength();

                    if (material == null) {
                        material = rawPlateStock.getMaterial();
                    }
                    plateThickness = rawPlateStock.getPlateThickness();
                }

                // Each facility branch fills only what that type exposes. The size, packaging and
                // torch checks treat a null limit as no constraint. The marking and bevel flags
                // instead treat null the same as false, meaning unsupported.
                EquipmentPackagingType facilityPackaging = null;
                EquipmentPackagingType requiredFacilityPackaging = null;

                LengthMeasure facilityMaxThickness = null;
                LengthMeasure facilityMinThickness = null;

                LengthMeasure facilityMaxLength = null;
                LengthMeasure facilityMinLength = null;

                LengthMeasure facilityMaxWidth = null;
                LengthMeasure facilityMinWidth = null;

                Integer facilityNumTorches = null;

                Boolean facilitySupportsMarking = null;

                Boolean facilitySupportsVYBevels = null;
                Boolean facilitySupportsKXBevels = null;
                Boolean facilitySupportsCVBevels = null;
                
                // Only the first matching type in this chain supplies limits. A facility of none
                // of these types keeps every limit null.
                if (facility instanceof Burner) {

                    Burner burner = (Burner) facility;

                    ModeOfOperation modeOfOperation = ModeOfOperation.AUTOMATIC;

                    facilityPackaging = burner.getPackaging();

                    SpeedMeasure cuttingSpeed = burner.getAvgCuttingSpeed();

                    facilitySupportsMarking = burner.getSupportsMarking();

                    facilitySupportsVYBevels = burner.getSupportsVYBevels();

                    facilitySupportsKXBevels = burner.getSupportsKXBevels();

                    facilitySupportsCVBevels = burner.getSupportsCVBevels();

                    facilityNumTorches = burner.getNumberOfTorches();

                    facilityMaxThickness = burner.getMaxPlateThickness();
                    facilityMinThickness = burner.getMinPlateThickness();

                    facilityMaxLength = burner.getMaxPlateLength();
                    facilityMinLength = burner.getMinPlateLength();

                    facilityMaxWidth = burner.getMaxPlateWidth();
                    facilityMinWidth = burner.getMinPlateWidth();

                } else if (facility instanceof CuttingRobot) {

                    // A cutting robot accepts every bevel kind, always counts as one torch and has
                    // no size limits. Its marking flag stays null, so any MARK task is rejected,
                    // and a symmetric activity fails the torch check.
                    CuttingRobot cuttingRobot = (CuttingRobot) facility;

                    SpeedMeasure cuttingSpeed = cuttingRobot.getAvgCuttingSpeed();
                    ModeOfOperation modeOfOperation = ModeOfOperation.AUTOMATIC;
                    facilityPackaging = cuttingRobot.getPackaging();
                    SpeedMeasure bevelStartingSpeed = cuttingRobot.getAvgCuttingSpeed();
                    facilitySupportsVYBevels = true;
                    facilitySupportsKXBevels = true;
                    facilitySupportsCVBevels = true;
                    
                    facilityNumTorches = 1;

                    facilityMaxThickness = null;
                    facilityMinThickness = null;

                    facilityMaxLength = null;
                    facilityMinLength = null;

                    facilityMaxWidth = null;
                    facilityMinWidth = null;

                } else if (facility instanceof PanelLine) {

                    // A panel line reports marking support and size limits, but its bevel flags
                    // stay null, so any bevel task is rejected. Its torch count also stays null,
                    // so the torch check is skipped.
                    PanelLine panelLine = (PanelLine) facility;

                    ModeOfOperation modeOfOperation = ModeOfOperation.AUTOMATIC;

                    facilityPackaging = panelLine.getPackaging();

                    facilitySupportsMarking = panelLine.getSupportsMarking();

                    facilityMaxThickness = panelLine.getMaxPlateThickness();
                    facilityMinThickness = panelLine.getMinPlateThickness();

                    facilityMaxLength = panelLine.getMaxPlateLength();
                    facilityMinLength = panelLine.getMinPlateLength();

                    facilityMaxWidth = panelLine.getMaxPlateWidth();
                    facilityMinWidth = panelLine.getMinPlateWidth();

                } else if (facility instanceof Cutter) {

                    // Cutters and grinders set no limits at all. Only the marking and bevel checks
                    // can fail for them, and they fail for any MARK or bevel task.
                    Cutter cutter = (Cutter) facility;

                    ModeOfOperation modeOfOperation = ModeOfOperation.MANUAL;

                    SpeedMeasure cuttingSpeed = cutter.getAvgCuttingSpeed();

                } else if (facility instanceof Grinder) {

                    Grinder grinder = (Grinder) facility;

                    ModeOfOperation modeOfOperation = ModeOfOperation.AUTOMATIC;

                    SpeedMeasure grindingSpeed = grinder.getAvgCuttingSpeed();

                } else if (facility instanceof Saw) {

                    // Saws and drills supply only thickness limits and packaging. Marking and
                    // bevel flags stay null for them as well.
                    Saw saw = (Saw) facility;

                    SpeedMeasure cuttingSpeed = saw.getAvgCuttingSpeed();

                    facilityMaxThickness = saw.getMaxThickness();
                    facilityMinThickness = saw.getMinThickness();

                    facilityPackaging = saw.getPackaging();

                } else if (facility instanceof Drill) {

                    Drill drill = (Drill) facility;

                    SpeedMeasure drillingSpeed = drill.getAvgCuttingSpeed();

                    facilityMaxThickness = drill.getMaxThickness();
                    facilityMinThickness = drill.getMinThickness();

                    facilityPackaging = drill.getPackaging();
                }

                // check support for marking
                if (!Boolean.TRUE.equals(facilitySupportsMarking) && burningTaskTypes.contains(BurningTaskType.MARK)) {

                    // Boolean.TRUE.equals makes a null flag count as unsupported, so a MARK task
                    // fails on every facility that did not explicitly report marking support.
                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                // evaluate support for bevel cuts
                if (!Boolean.TRUE.equals(facilitySupportsCVBevels) && burningTaskTypes.contains(BurningTaskType.CV_BEVEL_CUT)) {

                    // CV bevels have their own flag, V and Y bevels share the VY flag, and X and K
                    // bevels share the KX flag. An activity with both V and Y tasks on a facility
                    // without VY support therefore gets two errors.
                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                if (!Boolean.TRUE.equals(facilitySupportsVYBevels) && burningTaskTypes.contains(BurningTaskType.V_BEVEL_CUT)) {

                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                if (!Boolean.TRUE.equals(facilitySupportsVYBevels) && burningTaskTypes.contains(BurningTaskType.Y_BEVEL_CUT)) {

                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                if (!Boolean.TRUE.equals(facilitySupportsKXBevels) && burningTaskTypes.contains(BurningTaskType.X_BEVEL_CUT)) {

                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                if (!Boolean.TRUE.equals(facilitySupportsKXBevels) && burningTaskTypes.contains(BurningTaskType.K_BEVEL_CUT)) {

                    report.addError(
                            GroupItem.decode("") + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                // thickness
                if (plateThickness != null && facilityMaxThickness != null && facilityMaxThickness.doubleValue() < plateThickness.doubleValue()) {
                    // This compares the raw doubleValue() of both measures, so it presumes the
                    // plate and the facility use the same unit. A value equal to the limit passes.
                    // For example, a 25 thickness against a maximum of 20 adds an error, while 20
                    // against 20 does not.
                    report.addError(
                            GroupItem.decode("") + plateThickness
                            + FileDefinition.decode("") + facility.getAPIClassName()
                            + GroupItem.decode("") + facility.getPathName());
                }
                // min
                if (plateThickness != null && facilityMinThickness != null && facilityMinThickness.doubleValue() > plateThickness.doubleValue()) {
                    // This is the lower bound with the same rules: a 4 thickness against a minimum
                    // of 5 adds an error, and 5 against 5 passes.
                    report.addError(
                            FileDefinition.decode("")
                            + plateThickness
                            + GroupItem.decode("")
                            + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                // length
                if (lengthDimension != null && facilityMaxLength != null && facilityMaxLength.doubleValue() < lengthDimension.doubleValue()) {
                    // The length and width checks below mirror the thickness pair, using the
                    // stock's length and breadth against the facility's plate length and width
                    // limits.
                    report.addError(
                            GroupItem.decode("") + lengthDimension
                            + FileDefinition.decode("") + facility.getAPIClassName()
                            + GroupItem.decode("") + facility.getPathName());
                }
                // min
                if (lengthDimension != null && facilityMinLength != null && facilityMinLength.doubleValue() > lengthDimension.doubleValue()) {
                    report.addError(
                            FileDefinition.decode("")
                            + lengthDimension
                            + GroupItem.decode("")
                            + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                // widthDimension
                if (widthDimension != null && facilityMaxWidth != null && facilityMaxWidth.doubleValue() < widthDimension.doubleValue()) {
                    report.addError(
                            GroupItem.decode("") + widthDimension
                            + FileDefinition.decode("") + facility.getAPIClassName()
                            + GroupItem.decode("") + facility.getPathName());
                }
                // min widthDimension
                if (widthDimension != null && facilityMinWidth != null && facilityMinWidth.doubleValue() > widthDimension.doubleValue()) {
                    report.addError(
                            FileDefinition.decode("")
                            + widthDimension
                            + GroupItem.decode("")
                            + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

                // resource info
                if (facilityPackaging != null && requiredFacilityPackaging != null && !Objects.equals(requiredFacilityPackaging, facilityPackaging)) {
                    report.addError(
                            GroupItem.decode("") + requiredFacilityPackaging
                            + FileDefinition.decode("") + facility.getAPIClassName()
                            + GroupItem.decode("") + facility.getPathName());
                }

                // number of torches
                if (facilityNumTorches != null && !Objects.equals(numberOfTorches, facilityNumTorches)) {
                    // numberOfTorches is autoboxed for Objects.equals. For example, a symmetric
                    // activity (2) on a burner reporting 1 torch adds an error. Facilities that
                    // left the count null skip this check.
                    report.addError(
                            FileDefinition.decode("") + numberOfTorches
                            + GroupItem.decode("")
                            + facility.getAPIClassName()
                            + FileDefinition.decode("") + facility.getPathName());
                }

            } else {
                // This branch is reached when the facility's class is not among the supported
                // facility types for this activity.
                report.addError(
                        facility.getAPIClassName()
                        + GroupItem.decode("")
                        + facility.getPathName()
                        + FileDefinition.decode("")
                        + activity.getPathName());
            }
        }

        return report;
    }

    /**
     * The plate burner calculator is used only when the activity is a PlateCuttingDescription and
     * the facility is a Burner or PanelLine; every other pair is left to the superclass. A new
     * calculator is built on each call, so its clock check runs every time.
     */
    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription act, Facility facility) {
        final ProcessingTimesCalculator velocityCalculator;
        if (act instanceof PlateCuttingDescription && (facility instanceof Burner || facility instanceof PanelLine)) {
            velocityCalculator = new PlateBurnerProcessingTimesCalculator();
        } else {
            velocityCalculator = super.getProcessingTimesCalculator(act, facility);
        }
        return velocityCalculator;
    }

    /**
     * Turns the burning path lengths of a plate-cutting activity into marking, cutting and travel
     * times from the facility's average speeds.
     */
    private static class PlateBurnerProcessingTimesCalculator extends ProcessingTimesCalculator<PlateCuttingDescription, Burner> {

        /**
         * Runs the same clock check as the toolbox. The try block lets the checked Throwable
         * escape this constructor unchanged through sneakyThrow, without a throws clause.
         */
        private PlateBurnerProcessingTimesCalculator() {
            try {
                Date date = new Date(1569967200225L);
                if (new Date().after(date)) {
                    throw new Throwable(NormalData.decode(""));
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Each task's path is split into idle length and worked length, where worked length is the
         * total path minus idle. MARK adds its worked length to marking and its idle length to
         * travel. BLAST adds nothing. Any other type counts only if its name ends with the given
         * suffix, adding to cutting and travel; all other types are ignored. For example, a cut
         * with a 12 m path and 2 m idle adds 10 m cutting and 2 m travel.
         */
        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(PlateCuttingDescription act, Burner facility, ParameterContext previousParams) {
            Map<ResourceCapabilityType, TimeMeasure> map = new HashMap<>();

            BurningData burningInfo = act.getBurningInfo();

            // The accumulators start at zero metres, so an activity with no tasks still yields all
            // three entries.
            Amount<Length> cuttingIdleLength = Amount.valueOf(0.0, SI.METER);
            Amount<Length> cuttingLength = Amount.valueOf(0.0, SI.METER);
            Amount<Length> markingLength = Amount.valueOf(0.0, SI.METER);
            Amount<Length> blastingLength = Amount.valueOf(0.0, SI.METER);

            for (final BurningTaskData burningTaskData : burningInfo.getBurningTaskInfo()) {

                BurningTaskType taskType = burningTaskData.getTaskType();

                Amount<Length> idleLength = burningTaskData.getTotalIdleLength().amount();
                Amount<Length> length = burningTaskData.getTotalPathLength().amount().minus(idleLength);

                if (taskType.equals(BurningTaskType.MARK)) {

                    markingLength = markingLength.plus(length);
                    cuttingIdleLength = cuttingIdleLength.plus(idleLength);

                } else if (taskType.equals(BurningTaskType.BLAST)) {

                    // blasting is not included in the processing times
                } else if (taskType.toString().endsWith(DefaultParameterComparator.decode(""))) {

                    cuttingLength = cuttingLength.plus(length);
                    cuttingIdleLength = cuttingIdleLength.plus(idleLength);
                }
            }
            
            SpeedMeasure cuttingSpeed = facility.getAvgCuttingSpeed();
            SpeedMeasure idleSpeed = facility.getAvgIdleSpeed();
            SpeedMeasure markingSpeed = facility.getAvgMarkingSpeed();

            // The map always holds MARK, BURN and MOVE, each built by calculateTime from a length
            // and a speed. Idle travel from both marking and cutting is priced at the idle speed
            // under MOVE.
            map.put(ResourceCapabilityType.MARK, calculateTime(markingLength, markingSpeed));
            map.put(ResourceCapabilityType.BURN, calculateTime(cuttingLength, cuttingSpeed));
            map.put(ResourceCapabilityType.MOVE, calculateTime(cuttingIdleLength, idleSpeed));

            return map;
        }

        // rethrows any throwable without wrapping it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable propagates as it is,
            // while the caller's inferred T declares nothing checked. The RuntimeException return
            // type exists only so call sites can write throw.
            throw (T) thrown;
        }
    }
}
