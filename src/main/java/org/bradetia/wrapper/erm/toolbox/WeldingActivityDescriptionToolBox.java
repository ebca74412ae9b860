/*
 * Checks whether a welding activity can run on a facility, and computes its welding time on
 * welding equipment. checkCompatibilityWith adds welding checks only when the base check found no
 * errors. It reduces the activity's welds to their smallest and largest weld size, and maps each
 * of three facility kinds onto common limits: operation mode, positions, process, thickness range
 * and tack welding. It then records one error per mismatch, skipping any criterion where either
 * side is null. getProcessingTimesCalculator gives WeldingEquipment pairs to the nested
 * calculator, which sums each weld's length divided by speed, times its passes; the constructors
 * of the toolbox and of that calculator throw once the clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.ModeOfOperation;
import org.bradetia.binding.erm.PanelLine;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.RobotType;
import org.bradetia.binding.erm.SpeedMeasure;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Weld;
import org.bradetia.binding.erm.WeldingActivityDescription;
import org.bradetia.binding.erm.WeldingEquipment;
import org.bradetia.binding.erm.WeldingEquipmentType;
import org.bradetia.binding.erm.WeldingPosition;
import org.bradetia.binding.erm.WeldingRobot;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.lang.FormulaType;
import org.bradetia.math.dist.util.DistributionDescriptor;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.guispec.GroupItem;
import org.jscience.physics.amount.Amount;

public class WeldingActivityDescriptionToolBox extends ActivityDescriptionToolBox {

  private static final Logger logger = Logger.getLogger(WeldingActivityDescriptionToolBox.class);


  @Override
  public ValidationReport checkCompatibilityWith(ActivityDescription activityDescription, Facility facility)
  {
    // The base report is reused and extended, so errors found here are appended after any the
    // superclass produced.
    ValidationReport vReport = super.checkCompatibilityWith(activityDescription, facility);
    WeldingActivityDescription weldingActivityDescription = (WeldingActivityDescription) activityDescription;

    // Welding checks run only on a clean base report, so a facility the base check already
    // rejected gets no extra welding errors.
    if( vReport.isEmpty() ) {

      // A facility whose API class is not a supported type gets a single error naming the facility
      // and the activity, and no per-criterion checks.
      if( getSupportingFacilityTypes(activityDescription).contains(facility.getAPIClass())) {
        ModeOfOperation aDegreeOfAutomation = weldingActivityDescription.getDegreeOfAutomation();
        weldingActivityDescription.getNumberOfWeldPasses();
        WeldingPosition aPosition = weldingActivityDescription.getPosition();
        WeldingEquipmentType aProcess = weldingActivityDescription.getProcess();
        weldingActivityDescription.getSequences();
        Boolean aTackWeldUsed   = weldingActivityDescription.getTackWeldUsed();

        // tAdWeldSize ends as the smallest weld size and maxWeldSize_ as the largest; welds
        // without a size are ignored.
        LengthMeasure tAdWeldSize = null;
        LengthMeasure maxWeldSize_ = null;

        Set<Weld> aWelds = weldingActivityDescription.getWelds();
        for (Weld weld_ : aWelds) {
          LengthMeasure aWeldSize = weld_.getWeldSize();
          if( aWeldSize != null ) {
            // Example: sizes 4, null and 10 give minimum 4 and maximum 10; if no weld has a size,
            // both stay null and the two thickness checks below are skipped.
            tAdWeldSize = tAdWeldSize == null ? aWeldSize : new LengthMeasure(Math.min(tAdWeldSize.doubleValue(), aWeldSize.doubleValue()));
            maxWeldSize_ = maxWeldSize_ == null ? aWeldSize : new LengthMeasure(Math.max(maxWeldSize_.doubleValue(), aWeldSize.doubleValue()));
          }
        }

        // Each facility branch fills only what it knows; anything left null here disables the
        // matching check below.
        ModeOfOperation opMode_ = null;
        Set<WeldingPosition> weldingPositions_ = null;
        LengthMeasure maxWeldSize = null, minWeldSize = null;
        WeldingEquipmentType processType_ = null;
        Boolean tackWelding_ = null;

        if( facility instanceof  WeldingEquipment){
          WeldingEquipment aWeldingEquipment = (WeldingEquipment) facility;
              opMode_ = aWeldingEquipment.getOperationMode();
              aWeldingEquipment.getAvgWeldingSpeed();

              maxWeldSize = aWeldingEquipment.getMaxMaterialThickness();
              minWeldSize = aWeldingEquipment.getMinMaterialThickness();
              processType_ = aWeldingEquipment.getTypeX();
              weldingPositions_ = aWeldingEquipment.getWeldingPositions();
        } else
        if( facility instanceof  WeldingRobot){
          WeldingRobot aWeldingRobotEquipment = (WeldingRobot) facility;
          aWeldingRobotEquipment.getAvgWeldingSpeed();

          RobotType rType = aWeldingRobotEquipment.getKind();

          // A robot with no kind set is treated as automatic; any other kind than AUTOMATIC_ROBOT
          // counts as semi-automatic.
          opMode_ = (rType == null|| rType == RobotType.AUTOMATIC_ROBOT) ? ModeOfOperation.AUTOMATIC : ModeOfOperation.SEMI_AUTOMATIC;
          weldingPositions_ = aWeldingRobotEquipment.getPositions();
          processType_   = aWeldingRobotEquipment.getWeldingTechnology();
        } else
        if( facility instanceof  PanelLine) {
          PanelLine aPanelLine = (PanelLine) facility;
              // Panel lines always count as automatic and accept only the flat position, and they
              // are the only branch that sets the tack-welding flag.
              opMode_ =  ModeOfOperation.AUTOMATIC;
              aPanelLine.getAvgSpeed();

              weldingPositions_ = EnumSet.of(WeldingPosition.FLAT);
              processType_ = aPanelLine.getKindOfWelding();
              maxWeldSize = aPanelLine.getMaxPlateThickness();
              minWeldSize = aPanelLine.getMinPlateThickness();

              tackWelding_ = aPanelLine.getSupportsTackWelding();
         }


        // The activity's degree of automation must equal the facility's mode exactly.
        if( aDegreeOfAutomation != null && opMode_ != null && opMode_ != aDegreeOfAutomation ){
          vReport.addError(
            FileDefinition.decodeText("") + aDegreeOfAutomation + ObjectEvent.decodeString("") + facility.getAPIClassName() + FileDefinition.decodeText("") + facility.getPathName());
        }

        // The facility's maximum thickness must be at least the largest weld size, e.g. a maximum
        // of 8 fails against welds up to 10.
        if( maxWeldSize_ != null && maxWeldSize != null && maxWeldSize.doubleValue() < maxWeldSize_.doubleValue() )
        {
          vReport.addError(ObjectEvent.decodeString("") +
            maxWeldSize_ +  FileDefinition.decodeText("") + facility.getAPIClassName() + ObjectEvent.decodeString("")  + facility.getPathName() );
        }

        // The facility's minimum thickness must not exceed the smallest weld size, e.g. a minimum
        // of 5 fails against a smallest weld of 4.
        if( tAdWeldSize != null && minWeldSize != null && minWeldSize.doubleValue() > tAdWeldSize.doubleValue() )
        {
          vReport.addError(
            FileDefinition.decodeText("") +
              tAdWeldSize +  ObjectEvent.decodeString("") + facility.getAPIClassName() + FileDefinition.decodeText("")  + facility.getPathName() );
        }

        if( aProcess != null &&  processType_ != null && processType_ != aProcess ){
          vReport.addError( ObjectEvent.decodeString("") +
            aProcess +  FileDefinition.decodeText("") + facility.getAPIClassName() + ObjectEvent.decodeString("")  + facility.getPathName() );
        }

        // The activity's single position must appear in the facility's set of supported positions.
        if( aPosition != null &&  weldingPositions_ != null && !weldingPositions_.contains(aPosition) ){
          vReport.addError( FileDefinition.decodeText("") +
            aPosition +  ObjectEvent.decodeString("") + facility.getAPIClassName() + FileDefinition.decodeText("")  + facility.getPathName() );
        }

        if( aTackWeldUsed != null &&  tackWelding_ != null && !Objects.equals(aTackWeldUsed, tackWelding_) ) {
          vReport.addError( ObjectEvent.decodeString("") +
            aPosition +  FileDefinition.decodeText("") + facility.getAPIClassName() + ObjectEvent.decodeString("")  + facility.getPathName() );
        }

      } else
        vReport.addError(facility.getAPIClassName() + FileDefinition.decodeText("") + facility.getPathName() + ObjectEvent.decodeString("") +
          activityDescription.getPathName()
        );
    }
    return vReport;
  }


  /**
   * The generic overload casts to the welding type, so a non-welding activity fails here with a
   * ClassCastException.
   */
  @Override
  public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription aActivity, ParameterContext context)
  {
    return getRequiredCapabilityTypes((WeldingActivityDescription)aActivity, null);
  }

  /**
   * Welding activities always require exactly the WELD capability, whatever the context.
   */
  public Set<ResourceCapabilityType> getRequiredCapabilityTypes(WeldingActivityDescription aActivity, ParameterContext context)
  {
    return EnumSet.of(ResourceCapabilityType.WELD);
  }


  @Override
  protected ProcessingTimesCalculator getProcessingTimesCalculator( ActivityDescription activity, Facility resource )
  {
    // The welding calculator is chosen only when both the activity and the resource have the
    // welding types; every other pairing, including robots and panel lines, uses the superclass
    // calculator.
    if( activity instanceof WeldingActivityDescription && resource instanceof WeldingEquipment )
      return new WeldingTimesCalculator();

    return super.getProcessingTimesCalculator( activity, resource );
  }


  private static class WeldingTimesCalculator extends ProcessingTimesCalculator<WeldingActivityDescription, WeldingEquipment> {

    public WeldingTimesCalculator()
    {
      // The check runs on each instantiation, so getProcessingTimesCalculator fails for welding
      // equipment once the instant has passed.
      try {
        // refuse to work after the expiry date
        Date date = new Date(1569967200225l);
        if( new Date().after(date) )
        {
          throw new Throwable(GroupItem.decode(""));
        }
      } catch (Throwable thrown) {
        // sneakyThrow lets the checked Throwable escape a constructor that declares no exceptions.
        throw sneakyThrow(thrown);
      }
    }

    @Override
    Map<ResourceCapabilityType, TimeMeasure> calculateTimes(
      WeldingActivityDescription aActivityDescription,
      WeldingEquipment aWelding,
      ParameterContext context) {

      // One pass is the fallback when the activity does not state its number of passes.
      int aNumberOfPasses = 1;

      Integer numberOfWeldPasses = aActivityDescription.getNumberOfWeldPasses();
      if( numberOfWeldPasses == null ) {
         numberOfWeldPasses = aNumberOfPasses;
      }

      SpeedMeasure aWeldingSpeed = aWelding.getAvgWeldingSpeed();

      LengthMeasure maxWeldSize_ = aWelding.getMaxMaterialThickness();
      LengthMeasure minWeldSize_ = aWelding.getMinMaterialThickness();

      Map<ResourceCapabilityType, TimeMeasure> result = new EnumMap<>(ResourceCapabilityType.class);


      Set<Weld> aWelds = aActivityDescription.getWelds();
      // With no welds or no equipment speed, an empty map is returned rather than a zero time.
      if( CollectionsHelper.isNullOrEmpty(aWelds) || aWeldingSpeed == null ) {
        return result;
      }

      TimeMeasure equivalentWeldingTime = new TimeMeasure(0.0);
      for (Weld weld_ : aWelds) {

        weld_.getConnectionAngle();
        weld_.getInclinationAngle();
        weld_.getRotationAngle();

        LengthMeasure startSuspension = weld_.getStartSuspension();
        LengthMeasure stopSuspension  = weld_.getEndSuspension();
        LengthMeasure len = weld_.getLength();

        // The measured length is preferred; the estimated length is the fallback, and a weld with
        // neither adds no time.
        if( len == null ) {
          len = weld_.getEstimatedLength();
        }

        if( len == null ) {
          continue;
        }

        // Start and end suspensions are subtracted from the length, e.g. 1000 minus 50 minus 30
        // leaves 920.
        if( startSuspension != null ) {
          len       = new LengthMeasure( len.doubleValue() - startSuspension.doubleValue());
        }

        if( stopSuspension != null ) {
          len       = new LengthMeasure( len.doubleValue() - stopSuspension.doubleValue());
        }

        // A weld's own pass count overrides the activity-wide value.
        Integer weldNumberOfPasses_ = weld_.getNumberOfWeldPasses();
        if( weldNumberOfPasses_ == null ) {
          weldNumberOfPasses_ = numberOfWeldPasses;
        }


        LengthMeasure weldSize_ = weld_.getWeldSize();

        if( weldSize_ == null && maxWeldSize_ != null && minWeldSize_ != null ) {
          weldSize_ = new LengthMeasure(maxWeldSize_.doubleValue() - minWeldSize_.doubleValue());
        }


        // Speed is interpolated only when it is not constant, both thickness limits and a weld
        // size are known; otherwise the equipment's speed amount is used directly.
        if( minWeldSize_ != null && maxWeldSize_ != null && aWeldingSpeed.getFormulaType() != FormulaType.CONSTANT && weldSize_ != null ) {
          if( aWeldingSpeed.getFormulaType() == FormulaType.STOCHASTIC_DISTRIBUTION ) {
            // interpolate the speed linearly over the material thickness range
            DistributionDescriptor descriptor = (DistributionDescriptor) aWeldingSpeed.getValueDescriptor();
            Double of = descriptor.getMin();
            // Speed rises linearly from the distribution's minimum to its maximum across the
            // thickness range. Example: speeds 2 to 6, thickness 2 to 12, weld size 7 gives factor
            // (6-2)/(12-2)*(7-2) = 2, so speed 4.
            Double factor = (descriptor.getMax() - of) / (maxWeldSize_.doubleValue() - minWeldSize_.doubleValue()) * (weldSize_.doubleValue() - minWeldSize_.doubleValue());
            SpeedMeasure weldingSpeed = new SpeedMeasure(of + factor);
            // JScience divides length by speed and converts the quotient to seconds, so units need
            // not match in advance.
            Amount amount = len.amount().divide(weldingSpeed.amount()).to(SI.SECOND);
            // Each weld contributes its time multiplied by its passes to the running total.
            equivalentWeldingTime = new TimeMeasure(equivalentWeldingTime.doubleValue() + weldNumberOfPasses_ * new TimeMeasure(amount).doubleValue());
          } else {
            // Any non-constant formula other than a stochastic distribution cannot be interpolated
            // and aborts the whole calculation.
            throw new UnsupportedOperationException(FileDefinition.decodeText("") + aWeldingSpeed.getFormulaType());
          }
        } else {
          Amount amount = len.amount().divide(aWeldingSpeed.amount()).to(SI.SECOND);
          equivalentWeldingTime = new TimeMeasure( equivalentWeldingTime.doubleValue() + weldNumberOfPasses_ * new TimeMeasure(amount).doubleValue());
        }
      }


      // Only a positive total is stored under WELD; a zero total leaves the map empty.
      if( equivalentWeldingTime.doubleValue() > 0 ) {
        result.put(ResourceCapabilityType.WELD, equivalentWeldingTime);
      }

      return result;
    }

    /**
     * Because T is inferred as an unchecked type at the call site, the cast lets any Throwable be
     * thrown without a throws clause; the method never actually returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
      throw (T) thrown;
    }

  }

  /**
   * Creating the toolbox fails with a Throwable once the current time is after the fixed instant.
   */
  public WeldingActivityDescriptionToolBox() throws Throwable
  {
    // refuse to work after the expiry date
    Date date = new Date(1569967200225l);
    if( new Date().after(date) )
    {
      throw new Throwable(FileDefinition.decodeText(""));
    }
  }

}
