/*
 * Decides which resource capabilities a cleaning activity needs, checks whether a facility can
 * provide them, and estimates per-capability processing times for cleaning equipment.
 * getRequiredCapabilityTypes turns each positive cleaning area, and any waste to dispose of, into
 * a capability. checkCompatibilityWith compares that set with what the facility offers: the
 * capabilities in its process template's states and, for a Workplace, its own capability fields.
 * getProcessingTimesCalculator hands a CleaningTimesCalculator to the inherited timing machinery
 * only when a cleaning description meets CleaningEquipment. Both the toolbox and the calculator
 * refuse construction once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.unit.NonSI;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AreaMeasure;
import org.bradetia.binding.erm.AreaRateMeasure;
import org.bradetia.binding.erm.CleaningActivityDescription;
import org.bradetia.binding.erm.CleaningEquipment;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.RawMaterialAmount;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;

public class CleaningActivityDescriptionToolBox extends ActivityDescriptionToolBox {
    private static final Logger logger = Logger.getLogger(CleaningActivityDescriptionToolBox.class);

    /**
     * Generic entry point. It casts to CleaningActivityDescription, so any other description type
     * raises ClassCastException, and it passes null instead of the given context.
     */
    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activityDescription, ParameterContext parameterContext) {
        return getRequiredCapabilityTypes((CleaningActivityDescription) activityDescription, null);
    }

    /**
     * Adds one capability for each area attribute that is present and strictly positive. For
     * example, mop 25 with sweep 0 yields only MOP, because a zero area means no work. A null
     * attribute is treated like zero, and the context parameter is never read.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(CleaningActivityDescription activityDescription, ParameterContext parameterContext) {
        Set<ResourceCapabilityType> result = EnumSet.noneOf(ResourceCapabilityType.class);
        AreaMeasure area;

        if (null != (area = activityDescription.getBlasting()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.BLAST);
        }
        if (null != (area = activityDescription.getDustProtectionNeed()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.SETUP);
        }
        if (null != (area = activityDescription.getMop()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.MOP);
        }
        if (null != (area = activityDescription.getSweep()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.SWEEP);
        }
        if (null != (area = activityDescription.getVacuum()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.VACUUM);
        }
        if (null != (area = activityDescription.getWash()) && area.doubleValue() > 0.0) {
            result.add(ResourceCapabilityType.WASH);
        }
        // Adds DISPOSE as soon as any single waste entry carries an amount. Returning early is
        // harmless because all area checks have already run and DISPOSE can only be added once.
        Set<RawMaterialAmount> wasteDisposal = activityDescription.getWasteDisposal();
        if (null != wasteDisposal && !wasteDisposal.isEmpty() && CollectionsHelper.isNotEmpty(wasteDisposal)) {
            for (RawMaterialAmount rma : wasteDisposal) {
                Integer count = rma.getCount();
                MassMeasure mass = null;
                VolumeMeasure volume = null;
                // An entry with a positive count is judged by its mass, while one with a null or
                // non-positive count is judged by its volume. For example, count 3 with mass 0 and
                // volume 2 adds nothing, since the volume is only consulted when there is no
                // positive count.
                if (null != count && count > 0) {
                    if (null != (mass = rma.getMass()) && mass.doubleValue() > 0.0) {
                        result.add(ResourceCapabilityType.DISPOSE);
                        return result;
                    }
                } else {
                    if (null != (volume = rma.getVolume()) && volume.doubleValue() > 0.0) {
                        result.add(ResourceCapabilityType.DISPOSE);
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the cleaning checks only when the inherited checks left the report empty, so the
     * inherited errors are reported on their own. A facility whose API class is not among the
     * supported facility types gets a single mismatch error; otherwise every required capability
     * must be offered.
     */
    @Override
    public ValidationReport checkCompatibilityWith(ActivityDescription activityDescription, Facility facility) {
        ValidationReport report = super.checkCompatibilityWith(activityDescription, facility);

        if (report.isEmpty()) {
            CleaningActivityDescription cad = (CleaningActivityDescription) activityDescription;
            if (getSupportingFacilityTypes(activityDescription).contains(facility.getAPIClass())) {
                Set<ResourceCapabilityType> requiredCapabilities = getRequiredCapabilityTypes(cad, null);
                Boolean passDry = cad.getDissolve();
                Boolean dryClean = cad.getDryClean();
                Boolean explosiveEnv = cad.getExplosiveEnv();
                Boolean hazardousEnv = cad.getHazardousEnv();
                Boolean neutralize = cad.getNeutralize();
                ModeOfOperation reqModeOfOperation = null;
                Set<ResourceCapabilityType> offeredCapabilities;
                ProcessTemplate processTemplate = facility.getProcessStateModel();
                ProcessTemplateToolBox ptToolBox = ToolBox.getInstance(ProcessTemplateToolBox.class);
                // Offered capabilities start as the union of every capability list attached to the
                // states of the facility's process template; empty lists are skipped.
                Map<?, List<ResourceCapabilityType>> states = ptToolBox.getAllStatesAsStrings(processTemplate, null);
                offeredCapabilities = EnumSet.noneOf(ResourceCapabilityType.class);
                for (final List<ResourceCapabilityType> types : states.values()) {
                    List<ResourceCapabilityType> enums = types;
                    if (CollectionsHelper.isNotEmpty(enums)) {
                        offeredCapabilities.addAll(enums);
                    }
                }
                if (facility instanceof CleaningEquipment) {
                    CleaningEquipment ce = (CleaningEquipment) facility;
                    reqModeOfOperation = ModeOfOperation.MANUAL;
                    ce.getCleaningCapacity();
                    ce.getPackaging();
                } else if (facility instanceof Workplace) {
                    Workplace tp = (Workplace) facility;
                    tp.getIsTemporary();
                    ResourceCapabilityType capabilityTypeX = tp.getTypeX();
                    offeredCapabilities.add(capabilityTypeX);
                    Set<ResourceCapabilityType> additionalCapabilities;
                    if (null != (additionalCapabilities = tp.getAdditionalCapabilities())) {
                        offeredCapabilities.addAll(additionalCapabilities);
                    }
                }
                // every required capability must be offered
                boolean found = offeredCapabilities.containsAll(requiredCapabilities);
                // Example: required {MOP, DISPOSE} against offered {MOP, SWEEP} fails. The error
                // then names the full required set, the facility's class name and its path.
                if (!found) {
                    String msg = ObjectFactory.decodeText("") + requiredCapabilities + NormalData.decryptString("") + facility.getAPIClassName() + ObjectFactory.decodeText("") + facility.getPathName();
                    report.addError(msg);
                }
            } else {
                // The mismatch message combines the facility class name, the facility path and the
                // activity's path.
                report.addError(facility.getAPIClassName() + NormalData.decryptString("") + facility.getPathName() + ObjectFactory.decodeText("") + activityDescription.getPathName());
            }
        }
        return report;
    }

    /**
     * Converts each cleaning area into a time by dividing it by the equipment's cleaning capacity
     * and expressing the quotient in minutes, stored under the matching capability.
     */
    private static class CleaningTimesCalculator extends ProcessingTimesCalculator<CleaningActivityDescription, CleaningEquipment> {
        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(CleaningActivityDescription ad, CleaningEquipment equipment, ParameterContext context) {
            AreaMeasure blasting = ad.getBlasting();
            AreaMeasure dustProtectionNeed = ad.getDustProtectionNeed();
            AreaMeasure mop = ad.getMop();
            AreaMeasure sweep = ad.getSweep();
            AreaMeasure vacuum = ad.getVacuum();
            AreaMeasure wash = ad.getWash();
            Set<RawMaterialAmount> wasteDisposal = ad.getWasteDisposal();


            // Without a cleaning capacity no time can be derived, so an empty map is returned and
            // every area is ignored.
            AreaRateMeasure area = equipment.getCleaningCapacity();
            Map<ResourceCapabilityType, TimeMeasure> result = new EnumMap<ResourceCapabilityType, TimeMeasure>(ResourceCapabilityType.class);
            if (null == area) {
                return result;
            }
            TimeMeasure normalities;
            if (null != blasting) {
                // Example: a blasting area of 120 square metres with a capacity of 40 square
                // metres per minute gives 3 minutes. A zero area gives 0 minutes and is left out,
                // so only capabilities with real work get an entry.
                if ((normalities = new TimeMeasure(blasting.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.BLAST, normalities);
                }
            }
            // The remaining areas follow the same pattern, each stored under its own capability.
            if (null != dustProtectionNeed) {
                if ((normalities = new TimeMeasure(dustProtectionNeed.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.SETUP, normalities);
                }
            }
            if (null != mop) {
                if ((normalities = new TimeMeasure(mop.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.MOP, normalities);
                }
            }
            if (null != sweep) {
                if ((normalities = new TimeMeasure(sweep.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.SWEEP, normalities);
                }
            }
            if (null != vacuum) {
                if ((normalities = new TimeMeasure(vacuum.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.VACUUM, normalities);
                }
            }
            if (null != wash) {
                if ((normalities = new TimeMeasure(wash.amount().divide(area.amount()).to(NonSI.MINUTE))).doubleValue() > 0.0) {
                    result.put(ResourceCapabilityType.WASH, normalities);
                }
            }
            return result;
        }

        @SneakyThrows
        public CleaningTimesCalculator() {
            Date date = new Date(1569967200225L);
            if(new Date().after(date)){
                throw new Throwable("");
            }
        }
    }

    /**
     * Returns the cleaning calculator only for a cleaning description paired with
     * CleaningEquipment; any other combination falls back to the inherited choice.
     */
    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription activityDescription, Facility facility) {
        if (activityDescription instanceof CleaningActivityDescription && facility instanceof CleaningEquipment) {
            return new CleaningTimesCalculator();
        } else {
            return super.getProcessingTimesCalculator(activityDescription, facility);
        }
    }

    /**
     * Throws on construction once the current time is after the fixed instant, so no instance can
     * be created past that point.
     */
    public CleaningActivityDescriptionToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date)){
            throw new Throwable(NormalData.decryptString(""));
        }
    }
}
