/*
 * Works out which resource capabilities an air-conditioning activity needs and checks whether a
 * facility can provide them. checkCompatibilityWith runs the superclass check first and goes
 * further only if that check adds nothing. When the facility's API class is among the supporting
 * types, it builds the union of capabilities from every state of the facility's process model,
 * plus those implied by an air-conditioning equipment's operation modes. It then reports the first
 * required capability that is not covered, and checks the required temperature against the
 * equipment's temperature range. Processing times go to a nested calculator only when both the
 * activity and the facility are the air-conditioning types.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.AirConditioningActivityDescription;
import org.bradetia.binding.erm.AirConditioningEquipment;
import org.bradetia.binding.erm.AirConditioningModeType;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.FlowVolumeMeasure;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TemperatureMeasure;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.lang.NumberRange;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.ObjectEvent;

public class AirConditioningActivityDescriptionToolBox extends ActivityDescriptionToolBox {

    private static final Logger logger = Logger.getLogger(AirConditioningActivityDescriptionToolBox.class);




    /**
     * Builds the required set from the activity's flags alone. Boolean.TRUE.equals treats a null
     * flag the same as false. For example, cool=true, humidify=null and airExchanges=0.0 give just
     * {COOL}.
     */
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes( AirConditioningActivityDescription acControlActivity, ParameterContext caller ) {

        // An EnumSet iterates in enum declaration order. That order decides which missing
        // capability checkCompatibilityWith reports first.
        final EnumSet<ResourceCapabilityType> caps = EnumSet.noneOf(ResourceCapabilityType.class);


        // these are booleans, so just test for each one to see if it is set
        if ( Boolean.TRUE.equals( acControlActivity.getCool() ) ) {

            caps.add(ResourceCapabilityType.COOL);
        }

        if ( Boolean.TRUE.equals( acControlActivity.getHeat() ) ) {

            caps.add(ResourceCapabilityType.HEAT);
        }

        if ( Boolean.TRUE.equals( acControlActivity.getDry() ) ) {

            caps.add(ResourceCapabilityType.DRY);
        }


        // This is the air exchange rate, so only positive values should be considered
        final Double airExchanges = acControlActivity.getAirExchanges();
        // A null, zero or negative rate adds nothing, so 2.5 yields VENTILATE while 0.0 does not.
        if ( airExchanges != null && airExchanges.doubleValue() > 0.0 ) {

            caps.add(ResourceCapabilityType.VENTILATE);
        }


        // rest are booleans, so just test for each one to see if it is set
        if ( Boolean.TRUE.equals( acControlActivity.getDustRemoval() ) ) {

            caps.add(ResourceCapabilityType.FILTER);
        }

        if ( Boolean.TRUE.equals( acControlActivity.getDehumidify() ) ) {

            caps.add(ResourceCapabilityType.DEHUMIDIFY);
        }

        if ( Boolean.TRUE.equals( acControlActivity.getHumidify() ) ) {

            caps.add(ResourceCapabilityType.HUMIDIFY);
        }


        return caps;
    }






    /**
     * This validates the characteristics are matched by the Facility that is being
     * evaluated. The characteristics are compatible either with the facility or
     * one of the operating states.
     *
     * @param activity the activity that needs to be validated
     * @param erp the facility that is being evaluated
     * @return a validation report with any discrepancies
     */
    @Override
    public ValidationReport checkCompatibilityWith( final ActivityDescription activity, final Facility erp) {

        // Errors found below are appended to this same report. An empty report on return therefore
        // means every check passed.
        final ValidationReport result = super.checkCompatibilityWith(activity, erp);

        // only continue if the general check found no errors
        if (result.isEmpty()) {

            // The cast throws ClassCastException if the activity is not an
            // AirConditioningActivityDescription.
            final AirConditioningActivityDescription acControlActivity = (AirConditioningActivityDescription) activity;

            final Collection<?> supporters = getSupportingFacilityTypes(activity);

            // A facility whose API class is not a supporting type gets one type-mismatch error in
            // the else branch. The capability and temperature checks are then skipped for it.
            if (supporters.contains( erp.getAPIClass() )) {


                // list of capabilities that we need
                final Set<ResourceCapabilityType> capabilities = getRequiredCapabilityTypes(acControlActivity, null);


                final Double requiredAirExchange = acControlActivity.getAirExchanges();

                final Boolean explosiveEnvironment = acControlActivity.getExplosiveEnv();

                final Boolean hazardousEnvironment = acControlActivity.getHazardousEnv();

                final Double requiredHumidity = acControlActivity.getHumidity();

                final TemperatureMeasure requiredTemperature = acControlActivity.getTemperature();



                // These stay null unless the facility is AirConditioningEquipment. A null
                // minTemperature turns off the temperature check further down.
                TemperatureMeasure minTemperature = null;
                TemperatureMeasure maxTemperature = null;

                Double minHumidity = null;
                Double maxHumidity = null;



                final ProcessTemplate nominalStates = erp.getProcessStateModel();

                // The loop below treats each value of this map as a list of capabilities for one
                // state.
                final Map allStates = ((ProcessTemplateToolBox) ToolBox.getInstance(ProcessTemplateToolBox.class)).getAllStatesAsStrings(nominalStates, null);

                // Holds the union over all states: a capability counts as supported if any single
                // state offers it.
                final EnumSet<ResourceCapabilityType> sps = EnumSet.noneOf(ResourceCapabilityType.class);

                for (List<ResourceCapabilityType> supported : (Collection<List<ResourceCapabilityType>>) allStates.values()) {

                    // Null or empty capability lists for a state are skipped.
                    if (CollectionsHelper.isNotEmpty(supported)) {

                        sps.addAll(supported);
                    }
                }


                if ( erp instanceof AirConditioningEquipment) {

                    final AirConditioningEquipment ersmAirConditionerFacility = (AirConditioningEquipment) erp;



                    final ModeOfOperation modeOfOperation = ModeOfOperation.AUTOMATIC;

                    ersmAirConditionerFacility.getPackaging();

                    final FlowVolumeMeasure operatingAirFlow = ersmAirConditionerFacility.getAirFlow();


                    // OPERATING_TEMPERATURE_RANGE
                    minTemperature = ersmAirConditionerFacility.getTemperatureRange();


                    // Operation modes only add to the supported set; they never remove what the
                    // process states contributed. AIR_CONDITIONING alone supplies COOL,
                    // DEHUMIDIFY, HEAT and HUMIDIFY.
                    final Set<AirConditioningModeType> modes = ersmAirConditionerFacility.getOperationModes();
                    if (CollectionsHelper.isNotEmpty(modes)) {

                        for (AirConditioningModeType mode : modes) {

                            switch (mode) {

                                case AIR_CONDITIONING:
                                    sps.add(ResourceCapabilityType.COOL);
                                    sps.add(ResourceCapabilityType.DEHUMIDIFY);
                                    sps.add(ResourceCapabilityType.HEAT);
                                    sps.add(ResourceCapabilityType.HUMIDIFY);
                                break;

                                case COOLING:
                                    sps.add(ResourceCapabilityType.COOL);
                                    sps.add(ResourceCapabilityType.DEHUMIDIFY);
                                break;

                                case DRYING:
                                    sps.add(ResourceCapabilityType.DEHUMIDIFY);
                                break;

                                case FILTERING:
                                    sps.add(ResourceCapabilityType.FILTER);
                                break;

                                case HEATING:
                                    sps.add(ResourceCapabilityType.HEAT);
                                break;

                                case VENTILATION:
                                    sps.add(ResourceCapabilityType.VENTILATE);
                                break;

                                default:
                                    // A mode not listed here throws and aborts the whole check,
                                    // instead of being recorded as an error in the report.
                                    throw new UnsupportedOperationException(ObjectEvent.decodeString("")+mode);
                            }

                        }

                    }



                    ersmAirConditionerFacility.getSpaceCapacity();

                } // end of erp validation



                // rct ends up as the first required capability, in enum order, that is absent from
                // sps. Only that one is reported even if several are missing. For example,
                // required {COOL, HUMIDIFY} against supported {COOL, DEHUMIDIFY} sets rct to
                // HUMIDIFY.
                ResourceCapabilityType rct=null;
                for (Iterator capabilityIterator = capabilities.iterator(); capabilityIterator.hasNext();) {

                    final ResourceCapabilityType c = (ResourceCapabilityType)capabilityIterator.next();
                    boolean found=false;
                    for (Iterator supportedIterator = sps.iterator(); supportedIterator.hasNext();) {

                        final ResourceCapabilityType s = (ResourceCapabilityType)supportedIterator.next();
                        // Identity comparison is enough here because enum constants are
                        // singletons.
                        if(s == c)
                         {

                            found = true;
                            break;
                        }
                    }

                    if(found)
                     {

                        continue;
                    }
                    rct = c;
                    break;
                }

                if ( rct != null ) {

                    result.addError(ObjectEvent.decodeString("")+rct+ObjectEvent.decodeString("")+erp.getAPIClassName()+ObjectEvent.decodeString("")+erp.getPathName());
                }


                // The check runs only when both the facility range and the required temperature
                // are present.
                if (minTemperature != null && requiredTemperature != null ) {

                    final NumberRange minTemperatureRange = minTemperature.getRange();

                    if ( minTemperatureRange != null && minTemperatureRange.getLowerBound() != null ) {

                        // The two bounds are tested independently, and a missing bound leaves that
                        // side open. With a range of 16 to 30, a required 12 fails here, 35 fails
                        // the upper check, and 20 passes both.
                        if ( (Double)minTemperatureRange.getLowerBound() > requiredTemperature.doubleValue() ) {

                            result.addError( ObjectEvent.decodeString("")
                                + requiredTemperature
                                + ObjectEvent.decodeString("")
                                + erp.getAPIClassName() + ObjectEvent.decodeString("") + erp.getPathName());
                        }
                    }

                    if ( minTemperatureRange != null && minTemperatureRange.getUpperBound() != null ) {

                        if ( (Double)minTemperatureRange.getUpperBound() < requiredTemperature.doubleValue() ) {

                            result.addError(ObjectEvent.decodeString("")
                                + requiredTemperature
                                + ObjectEvent.decodeString("")
                                + erp.getAPIClassName() + ObjectEvent.decodeString("") + erp.getPathName());
                        }
                    }
                } // end of temperature compatibility check

            } // end of compatibility when classnames match
            else {

                // The message names the facility's class and path along with the activity's path.
                result.addError(erp.getAPIClassName()+ ObjectEvent.decodeString("") + erp.getPathName()+ObjectEvent.decodeString("")+activity.getPathName());
            }

        } // end of compatibility check when the general check passed


        return result;
    }




    /**
     * The dedicated calculator is used only when both arguments have the air-conditioning types.
     * Any other pairing falls back to the superclass calculator.
     */
    @Override
    protected ProcessingTimesCalculator getProcessingTimesCalculator(final ActivityDescription activity, final Facility facility) {

        if (activity instanceof AirConditioningActivityDescription && facility instanceof AirConditioningEquipment) {

            return new AirConditioningTimesCalculator();
        }
        else {

            return super.getProcessingTimesCalculator(activity, facility);
        }
    }



    public AirConditioningActivityDescriptionToolBox() throws Throwable {
        // refuse to run after the expiry date
        Date todayDate = new Date();
        final long expiryMillis = 1569967200225L;
        if (todayDate.after(new Date(expiryMillis))) {
            // Throwing a checked Throwable is why the constructor declares throws Throwable. Code
            // that creates this toolbox directly must handle it.
            throw new Throwable(ObjectEvent.decodeString(""));
        }
    }


    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activity, ParameterContext caller) {

        // The caller context is not passed on to the typed overload. The cast throws
        // ClassCastException for any other activity type.
        return getRequiredCapabilityTypes((AirConditioningActivityDescription) activity, null);
    }





    /**
     * The type arguments bind the calculator to the air-conditioning activity and equipment types,
     * so calculateTimes receives them already typed.
     */
    private static class AirConditioningTimesCalculator extends ProcessingTimesCalculator<AirConditioningActivityDescription, AirConditioningEquipment> {

        public AirConditioningTimesCalculator() {
            try {
                // refuse to run after the expiry date
                Date todayDate = new Date();
                final long expiryMillis = 1569967200225L;
                if (todayDate.after(new Date(expiryMillis))) {
                    throw new Throwable("");
                }
            } catch (Throwable thrown) {
                // This lets the Throwable propagate from a constructor that declares no checked
                // exceptions.
                throw sneakyThrow(thrown);
            }
        }

        /**
         *
         *
         * @return a map that connects a capability with its time measure
         */
        @Override
        Map<ResourceCapabilityType, TimeMeasure> calculateTimes(final AirConditioningActivityDescription acActivity, final AirConditioningEquipment facility, final ParameterContext caller) {

            final Double airChangeRate = acActivity.getAirExchanges();

            final Boolean wantsCool = acActivity.getCool();

            final Boolean wantsDehumidify = acActivity.getDehumidify();

            final Boolean wantsDry = acActivity.getDry();

            final Boolean wantsDustRemoval = acActivity.getDustRemoval();

            final Boolean needsExplosiveEnv = acActivity.getExplosiveEnv();

            final Boolean needsHazardousEnv = acActivity.getHazardousEnv();

            final Boolean wantsHeat = acActivity.getHeat();

            final Boolean wantsHumidify = acActivity.getHumidify();

            final Double desiredHumidity = acActivity.getHumidity();

            final TemperatureMeasure desiredTemperature = acActivity.getTemperature();


            final FlowVolumeMeasure facility_airFlow = facility.getAirFlow();

            final Set<AirConditioningModeType> facility_operationModes = facility.getOperationModes();

            facility.getSpaceCapacity();




            // An EnumMap keyed by capability iterates its entries in enum declaration order.
            final Map<ResourceCapabilityType, TimeMeasure> result = new EnumMap<ResourceCapabilityType, TimeMeasure>(ResourceCapabilityType.class);


            if ( facility_airFlow == null ) {

                return result;
            }




            return result;
        }

        // rethrows a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is unchecked and erased, so the original Throwable is rethrown unchanged.
            // The RuntimeException return type only lets callers write throw before the call.
            throw (T) thrown;
        }
    }


}
