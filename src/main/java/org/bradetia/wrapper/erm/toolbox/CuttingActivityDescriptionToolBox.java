/*
 * Handles cutting activities, each of which requires only the CUT capability. Processing time is
 * the cutting length divided by the equipment's cutting speed. For a Cutter with a stochastic
 * speed, that speed is interpolated within its distribution according to where the material
 * thickness lies in the cutter's thickness range. Compatibility checks compare the material
 * thickness with the thickness range that some facilities declare. The toolbox and the calculator
 * refuse construction once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Cutter;
import org.bradetia.binding.erm.CuttingActivityDescription;
import org.bradetia.binding.erm.CuttingEquipment;
import org.bradetia.binding.erm.CuttingRobot;
import org.bradetia.binding.erm.Drill;
import org.bradetia.binding.erm.EquipmentPackagingType;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Grinder;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.Saw;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.lang.FormulaType;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class CuttingActivityDescriptionToolBox extends ActivityDescriptionToolBox {
    private static final Logger logger = Logger.getLogger(CuttingActivityDescriptionToolBox.class);

    /**
     * Construction fails with a Throwable once the current time is after the fixed instant.
     */
    public CuttingActivityDescriptionToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date)){
            throw new Throwable(ObjectFactory.decodeText(""));
        }
    }

    /**
     * Casts to CuttingActivityDescription, so other description types raise ClassCastException,
     * and passes null instead of the given context.
     */
    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activityDescription, ParameterContext parameterContext) {
        return getRequiredCapabilityTypes((CuttingActivityDescription) activityDescription, null);
    }

    /**
     * The description's contents are never examined: the result is always the single capability
     * CUT.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(CuttingActivityDescription activityDescription, ParameterContext parameterContext) {
        return EnumSet.of(ResourceCapabilityType.CUT);
    }

    /**
     * Computes a single CUT time, in seconds, from the cutting length and an effective cutting
     * speed.
     */
    private static class CuttingTimesCalculator extends ProcessingTimesCalculator<CuttingActivityDescription, CuttingEquipment> {
        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(CuttingActivityDescription ad, CuttingEquipment fac, ParameterContext context) {
            LengthMeasure cuttingLength = ad.getCuttingLength();
            LengthMeasure materialThickness = ad.getMaterialThickness();
            ad.getMaterialType();
            SpeedMeasure speed = fac.getAvgCuttingSpeed();
            // The thickness range is known only for Cutter equipment; for any other cutting
            // equipment the configured speed is used unchanged.
            LengthMeasure minThickness = null, maxThickness = null;
            if (fac instanceof Cutter) {
                Cutter cutter = (Cutter) fac;
                minThickness = cutter.getMinThickness();
                maxThickness = cutter.getMaxThickness();
            }
            Map<ResourceCapabilityType, TimeMeasure> result = new EnumMap<ResourceCapabilityType, TimeMeasure>(ResourceCapabilityType.class);
            // If the length or the speed is missing, the map stays empty rather than holding a
            // zero time.
            if (null != cuttingLength && null != speed) {
                SpeedMeasure actualSpeed;
                // Interpolation needs both range ends, the material thickness and a non-constant
                // speed. A CONSTANT speed is used as given even when thickness data exist.
                if (null != minThickness && null != maxThickness && null != materialThickness && speed.getFormulaType() != FormulaType.CONSTANT) {
                    if (speed.getFormulaType() == FormulaType.STOCHASTIC_DISTRIBUTION) {
                        DistributionDescriptor speedDist = (DistributionDescriptor) speed.getValueDescriptor();
                        // Linear interpolation between the distribution's minimum and maximum. For
                        // example, with min 2, max 6, range 10 to 30 and thickness 20: (6 - 2) /
                        // (30 - 10) * (20 - 10) = 2, so the speed is 2 + 2 = 4.
                        Double halfSpan = speedDist.getMin();
                        double percent = (speedDist.getMax() - halfSpan) / (maxThickness.doubleValue() - minThickness.doubleValue())
                                * (materialThickness.doubleValue() - minThickness.doubleValue());

                        actualSpeed = new SpeedMeasure(halfSpan + percent);
                    } else {
                        // Any non-constant speed other than a stochastic distribution has no
                        // interpolation rule here. It aborts with an UnsupportedOperationException
                        // that carries the formula type.
                        throw new UnsupportedOperationException(DefaultParameterComparator.decode("") + speed.getFormulaType());
                    }
                } else {
                    actualSpeed = speed;
                }
                // Example: 12 metres at 0.5 metres per second gives 24 seconds. The raw Unit cast
                // allows the generic quotient unit to be converted to seconds.
                TimeMeasure time = new TimeMeasure(cuttingLength.amount().divide(actualSpeed.amount()).to((Unit) SI.SECOND));

                result.put(ResourceCapabilityType.CUT, time);

            }
            return result;
        }

        @SneakyThrows
        public CuttingTimesCalculator() {
            Date date = new Date(1569967200225L);
            if(new Date().after(date)){
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        }
    }

    /**
     * Returns the cutting calculator only when a cutting description meets CuttingEquipment;
     * otherwise the inherited choice applies.
     */
    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription activityDescription, Facility facility) {
        if (activityDescription instanceof CuttingActivityDescription && facility instanceof CuttingEquipment) {
            return new CuttingTimesCalculator();
        } else {
            return super.getProcessingTimesCalculator(activityDescription, facility);
        }
    }

    /**
     * Adds the cutting checks only when the inherited checks found nothing. The cast runs first,
     * so a non-cutting description throws even when the inherited report already holds errors. A
     * facility of an unsupported type gets a single mismatch error.
     */
    @Override
    public ValidationReport checkCompatibilityWith(ActivityDescription activityDescription, Facility facility) {
        ValidationReport report = super.checkCompatibilityWith(activityDescription, facility);
        CuttingActivityDescription cad = (CuttingActivityDescription) activityDescription;
        if (report.isEmpty()) {
            if (getSupportingFacilityTypes(activityDescription).contains(facility.getAPIClass())) {
                LengthMeasure thicknessInCad = cad.getMaterialThickness();
                EquipmentPackagingType reqPackaging = null, minPackaging = null, maxPackaging = null;
                ModeOfOperation reqModeOfOperation = null;
                LengthMeasure minThickness = null, maxThickness = null;
                // Only Cutter, Drill and Saw provide a thickness range. CuttingRobot and Grinder
                // leave both ends null, which disables the thickness checks below.
                if (facility instanceof Cutter) {
                    Cutter cutter = (Cutter) facility;
                    reqModeOfOperation = ModeOfOperation.MANUAL;
                    cutter.getAvgCuttingSpeed();
                    minThickness = cutter.getMinThickness();
                    maxThickness = cutter.getMaxThickness();

                } else if (facility instanceof CuttingRobot) {
                    CuttingRobot cuttingRobot = (CuttingRobot) facility;
                    reqModeOfOperation = ModeOfOperation.AUTOMATIC;
                    cuttingRobot.getAvgCuttingSpeed();
                } else if (facility instanceof Drill) {
                    Drill drill = (Drill) facility;
                    reqModeOfOperation = ModeOfOperation.MANUAL;
                    drill.getAvgCuttingSpeed();
                    drill.getDiameter();
                    minThickness = drill.getMinThickness();
                    maxThickness = drill.getMaxThickness();

                } else if (facility instanceof Grinder) {
                    Grinder grinder = (Grinder) facility;
                    reqModeOfOperation = ModeOfOperation.MANUAL;
                    grinder.getAvgCuttingSpeed();
                } else if (facility instanceof Saw) {
                    Saw saw = (Saw) facility;
                    reqModeOfOperation = ModeOfOperation.MANUAL;
                    saw.getAvgCuttingSpeed();

                    minThickness = saw.getMinThickness();
                    maxThickness = saw.getMaxThickness();
                    minPackaging = maxPackaging = saw.getPackaging();
                }
                LengthMeasure thicknessInOtherEquipment = thicknessInCad;
                // Material thicker than the facility's maximum is an error, for example 25 against
                // a maximum of 20. If either value is missing, the check is skipped.
                if (thicknessInOtherEquipment != null && maxThickness != null) {
                    if (maxThickness.doubleValue() < thicknessInOtherEquipment.doubleValue()) {
                        report.addError(DefaultParameterComparator.decode("") + thicknessInCad + ObjectFactory.decodeText("") + facility.getAPIClassName() + DefaultParameterComparator.decode("") + facility.getPathName());
                    }
                }

                // Material thinner than the facility's minimum is also an error, for example 3
                // against a minimum of 5. A thickness equal to a limit passes both checks.
                if (thicknessInCad != null && minThickness != null) {
                    if (minThickness.doubleValue() > thicknessInCad.doubleValue()) {
                        report.addError(ObjectFactory.decodeText("") + thicknessInCad + DefaultParameterComparator.decode("") + facility.getAPIClassName() + ObjectFactory.decodeText("") + facility.getPathName());
                    }
                }
                if (null != maxPackaging && null != reqPackaging && !Objects.equals(reqPackaging, maxPackaging)) {
                    report.addError(DefaultParameterComparator.decode("") + reqPackaging + ObjectFactory.decodeText("") + facility.getAPIClassName() + DefaultParameterComparator.decode("") + facility.getPathName());
                }

            } else {
                // The mismatch message combines the facility class name, the facility path and the
                // activity's path.
                report.addError(facility.getAPIClassName() + ObjectFactory.decodeText("") + facility.getPathName() + DefaultParameterComparator.decode("") + activityDescription.getPathName());
            }
        }
        return report;
    }
}
