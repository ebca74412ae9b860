/*
 * Defines the Shrinkage rule set: a fixed list of parameter names, how each name is typed,
 * classified and defaulted, how each is evaluated against a target object, and vector helpers for
 * combining shrinkage factors. createParameters turns every Params constant into a stored
 * Parameter. That parameter's type, characteristic, assignability and default string come from the
 * static name-based helpers getType, getCharacteristic, isAssignable and getDefaultValue.
 * Evaluation reads the target from the ParameterContext under "$targetIO", starts from the same
 * default value and overwrites it with geometry from the toolboxes held in static fields. Each
 * evaluation switches the global ToolBox calculation mode to useCalcValue and restores it
 * afterwards. transformScaling, multiplyVectorWithDirection, transformExcess and isSignChanged
 * work on Vector3d values in place and do not take part in evaluation.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterCharacteristic;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.geom.BoundingBoxes;
import org.bradetia.util.geom.Vectors;

/**
 * Rule set toolbox for the global Shrinkage rule set; it overrides evaluateParameter so that
 * stored Parameters are resolved by name to Params constants and computed from the target object's
 * geometry.
 */
public class ShrinkageRuleSetToolBox extends RuleSetToolBox {

    /**
     * Shared logger for debug traces of evaluated values and warnings about evaluations that
     * failed.
     */
    private static final Logger log = Logger.getLogger(ShrinkageRuleSetToolBox.class);

    /**
     * The special name for global Shrinkage ruleset name.
     */
	public static final String GLOBAL_SHRINKAGE_RULESET = "Shrinkage";

	/**
	 * The standard Shrinkage parameters
	 */
	public enum Params {
		/**
		 * Names starting with "is" are boolean by getType; evaluateParameter computes
		 * isTBeam/isTBar identically and isMicroPanel/isPanel identically from the parts under an
		 * assembly node.
		 */
		isTBeam,
		isTBar,
		isMicroPanel,
		isPanel,
		isWeldBoth,
		isWeldCont,
		isWeldSkip,
		isWeldOne,
		/**
		 * Corners of the target's global bounding box; as measures without a special default they
		 * start from the system default for T_MEASURE before evaluation replaces them.
		 */
		XMin, YMin, ZMin, XMax, YMax, ZMax,
		/**
		 * Length, Breadth and Height are extents: along the X, Y and Z axes for an assembly node,
		 * and as lengths of the box's primary, secondary and tertiary vectors for a part.
		 */
		Length,
		Breadth,
		Height,
		LengthRel,
		SpaceMean,
		/**
		 * ThicknessPla and ThicknessMean share one computation; ThicknessWeb is computed only for
		 * assembly nodes.
		 */
		ThicknessPla,
		ThicknessWeb,
		ThicknessMean,
		/**
		 * Every name ending in "Direction" is a vector parameter; LengthDirection and
		 * BreadthDirection are evaluated as unit vectors of the bounding box, and the stiffening
		 * directions are taken from the assembly-node toolbox.
		 */
		LengthDirection, BreadthDirection,
		PrimaryStiffeningDirection,
		SecondaryStiffeningDirection,
		/**
		 * The signed axes have no evaluation case, so their value is always the unit vector from
		 * getDefaultValue.
		 */
		PosXDirection, NegXDirection,
		PosYDirection, NegYDirection,
		PosZDirection, NegZDirection,
		/**
		 * These three have no evaluation case either and keep their X, Y and Z axis defaults.
		 */
		PrimaryDirection,
		SecondaryDirection,
		TertiaryDirection,
		/**
		 * The twelve names starting with "Shr" are the only assignable parameters; the scaling
		 * ones are FACTORs defaulting to 1, and the excess and insertion ones are TERMs with the
		 * measure system default.
		 */
		ShrscalingPrim,
		ShrscalingSecond,
		ShrscalingTert,
		ShrexcessPrim,
		ShrexcessSecond,
		ShrexcessTert,
		ShrexcessNegPrim,
		ShrexcessNegSecond,
		ShrexcessNegTert,
		ShrinsertPrim,
		ShrinsertSecond,
		ShrinsertTert
	}

	// groups of parameters to help specifying a ruleset completely...

	public static final EnumSet<Params> directionalParameters = EnumSet.of(Params.PosXDirection,
                Params.PosYDirection, Params.PosZDirection, Params.NegXDirection, Params.NegYDirection, Params.NegZDirection);

	/**
	 * Direction parameters that, unlike directionalParameters, are not fixed signed axes.
	 */
	public static final EnumSet<Params> calculatedDirParameters = EnumSet.of(
                Params.PrimaryStiffeningDirection,
		Params.PrimaryDirection,
		Params.SecondaryStiffeningDirection,
                Params.SecondaryDirection,
		Params.TertiaryDirection);

	/**
	 * Exactly the twelve names accepted by isAssignable.
	 */
	public static final EnumSet<Params> shrParameters =
            EnumSet.of(
                Params.ShrscalingPrim,
                Params.ShrscalingSecond,
                Params.ShrscalingTert,
                Params.ShrinsertPrim,
                Params.ShrinsertSecond,
                Params.ShrinsertTert,
                Params.ShrexcessPrim,
                Params.ShrexcessSecond,
                Params.ShrexcessTert,
                Params.ShrexcessNegPrim,
                Params.ShrexcessNegSecond,
                Params.ShrexcessNegTert);

	/**
	 * Union of shrPosExcessParameters and shrNegExcessParameters.
	 */
	public static final EnumSet<Params> shrExcessParameters =
            EnumSet.of(
                Params.ShrexcessPrim,
                Params.ShrexcessSecond,
                Params.ShrexcessTert,
                Params.ShrexcessNegPrim,
                Params.ShrexcessNegSecond,
                Params.ShrexcessNegTert);

	public static final EnumSet<Params> shrPosExcessParameters =
            EnumSet.of(
                Params.ShrexcessPrim,
                Params.ShrexcessSecond,
                Params.ShrexcessTert);

	public static final EnumSet<Params> shrNegExcessParameters =
            EnumSet.of(
                Params.ShrexcessNegPrim,
                Params.ShrexcessNegSecond,
                Params.ShrexcessNegTert);

	/**
	 * The three parameters that getCharacteristic classifies as FACTOR.
	 */
	public static final EnumSet<Params> shrScalingParameters =
            EnumSet.of(
                Params.ShrscalingPrim,
                Params.ShrscalingSecond,
                Params.ShrscalingTert);

	public static final EnumSet<Params> shrInsertParameters =
            EnumSet.of(
                Params.ShrinsertPrim,
                Params.ShrinsertSecond,
                Params.ShrinsertTert);

	/**
	 * Per-axis grouping of direction, excess, scaling and insertion parameters; the tertiary group
	 * has five members because Params has no tertiary stiffening direction.
	 */
	public static final EnumSet<Params> primaryParameters =
            EnumSet.of(
                Params.PrimaryStiffeningDirection,
                Params.PrimaryDirection,
                Params.ShrexcessPrim,
                Params.ShrexcessNegPrim,
                Params.ShrscalingPrim,
                Params.ShrinsertPrim);

	public static final EnumSet<Params> secondaryParameters =
            EnumSet.of(
                Params.SecondaryStiffeningDirection,
                Params.SecondaryDirection,
                Params.ShrexcessSecond,
                Params.ShrexcessNegSecond,
                Params.ShrscalingSecond,
                Params.ShrinsertSecond);

	public static final EnumSet<Params> tertiaryParameters =
            EnumSet.of(
                Params.TertiaryDirection,
                Params.ShrexcessTert,
                Params.ShrexcessNegTert,
                Params.ShrscalingTert,
                Params.ShrinsertTert);

	/**
	 * A scaling value of 1 leaves the product in transformScaling unchanged; 1.05 becomes a shrink
	 * amount of 0.05 once transformScaling subtracts the unit diagonal.
	 */
	public static final double scalingLowerBound = 1d;
	public static final double scalingUpperBound = 1.05d;

	/**
	 * Range symmetric around zero, unlike the scaling and insertion ranges, so excess values may
	 * carry either sign.
	 */
	public static final double excessLowerBound  = -0.200d;
	public static final double excessUpperBound  = 0.200d;

	public static final double insertionLowerBound = 0.000d;
	public static final double insertionUpperBound = 0.005d;

	/**
	 * The standard Shrinkage directions
	 */
	public enum ExcessDirection {
		/**
		 * Positive and negative sense of each axis, listed from Z to X.
		 */
		EXC_Z_POS, EXC_Z_NEG, EXC_Y_POS, EXC_Y_NEG, EXC_X_POS, EXC_X_NEG
	}

	/**
	 * Checks if the Shrinkage global RuleSet contains the XMin parameter.
	 * @param globalRuleSet the RuleSet to check
	 * @return true if <code>globalRuleSet</code> contains the XMin parameter, false if it is null
	 * @throws IllegalArgumentException if the RuleSet is not the global Shrinkage RuleSet
	 */
	public static boolean checkGlobalRuleSetVersion(RuleSet globalRuleSet) {
		// A null rule set yields false without any lookup.
		if (globalRuleSet != null) {
			// Only the rule set named exactly GLOBAL_SHRINKAGE_RULESET is checked; any other name
			// throws instead of returning false, so callers may pass only that rule set or null.
			if (globalRuleSet.getPOID().getName().equals(GLOBAL_SHRINKAGE_RULESET)) {
				RuleSetToolBox ruleSetTB = (RuleSetToolBox) ToolBox.getInstance(RuleSetToolBox.class);
				// createParameters creates XMin along with every other Params constant, so its
				// presence marks a rule set populated from the full list; the membership test
				// below relies on POID equality with a POID built from the Parameter class name
				// and the XMin name.
				Set<POID<Parameter>> parameters = ruleSetTB.getParameterPOIDs(globalRuleSet, null);
				return parameters.contains(new POID("", Parameter.class.getName(), Params.XMin.toString(), ""));
			}
            else throw new IllegalArgumentException("unknown RuleSet type " + globalRuleSet.getPOID().getName());
		}
		return false;
	}

	/**
	 * Creates all standard Shrinkage parameters as children of the given RuleSet.
	 * @param ruleSet the RuleSet to create the parameters for
	 * @param context the parameter context
	 */
	public void createParameters(RuleSet ruleSet, ParameterContext context) {
		// One immutable single-element parent list is handed to every created parameter, making
		// the rule set the sole parent of each.
		List<POID> parents = Collections.singletonList(ruleSet.getPOID());
		// Iterates all Params constants in declaration order, so every constant gets a parameter,
		// including the fixed axis directions and the weld flags.
		for (Params param : EnumSet.allOf(Params.class)) {
			String parameterName = param.toString();
			Parameter parameter = createParameter(ruleSet, parameterName);
			parameter.setParents(parents);
		}
	}

	private static Parameter createParameter(RuleSet ruleSet, String parameterName) {
		ObjectSet os = ruleSet.getObjectSet();
		// The parameter is created in the rule set's ObjectSet under the rule set's RCID, with a
		// version string taken from the current time.
		Parameter parameter = ErmFactory.newParameter(os, ruleSet.getPOID().getRCID(),
				parameterName, TimeStamp.currentTimeVersionString());
		parameter.setCommonName(parameterName);
		ValueType type = getType(parameterName);
		parameter.setTypeX(type);
		parameter.setCharacteristic(getCharacteristic(parameterName));
		parameter.setAssignable(isAssignable(parameterName));
		// Defaults are stored as strings: PosXDirection's Vector3d(1,0,0) becomes "(1.0, 0.0,
		// 0.0)" through Tuple3d.toString and ShrscalingPrim's 1d becomes "1.0"; a null default
		// stays null rather than becoming "null".
		Object defaultValue = getDefaultValue(parameterName, type);
		parameter.setDefaultValue(defaultValue == null ? null : defaultValue.toString());
		return parameter;
	}

	  /**
	   * Determines the parameter type of a Shrinkage parameter by its name.
	   * @param parameterName the name of the parameter
	   * @return the parameter type, either boolean, measure, or vector
	   */
	  public static ValueType getType(String parameterName) {
	    // The "is" prefix is tested first, so such a name is boolean even if it also ends in
	    // "Direction". Examples: isPanel gives T_BOOLEAN, PrimaryStiffeningDirection gives
	    // T_VECTOR, and XMin, ShrscalingPrim or LengthRel give T_MEASURE. Both tests are
	    // case-sensitive.
	    return parameterName.startsWith("is") ? ValueType.T_BOOLEAN :
              parameterName.endsWith("Direction") ? ValueType.T_VECTOR : ValueType.T_MEASURE;
	  }

	  /**
	   * Determines if a Shrinkage parameter is assignable by its name.
	   * @param parameterName the name of the parameter
	   * @return true for parameters starting with "Shr"
	   */
	  public static boolean isAssignable(String parameterName) {
	    // Among the Params constants exactly the twelve in shrParameters start with "Shr"; every
	    // other parameter is computed or fixed.
	    return parameterName.startsWith("Shr");
	  }

	  /**
	   * Determines the parameter characteristic of a Shrinkage parameter by its name.
	   * @param parameterName the name of a Shrinkage parameter
	   * @return FACTOR for ShrscalingPrim, ShrscalingSecond and ShrscalingTert, TERM for other "Shr" parameters, ANY else
	   */
	  public static ParameterCharacteristic getCharacteristic(String parameterName) {
	    // The three scaling names must be matched before the generic "Shr" prefix, or they would
	    // be classified as TERM. The remaining nine Shr names (excess, negative excess, insertion)
	    // become TERM, and everything else becomes ANY.
	    if (Params.ShrscalingPrim.name().equals(parameterName)
                || Params.ShrscalingSecond.name().equals(parameterName)
                || Params.ShrscalingTert.name().equals(parameterName))
                return ParameterCharacteristic.FACTOR;
	    else
                if (parameterName.startsWith("Shr"))
	          return ParameterCharacteristic.TERM;
                else
                      return ParameterCharacteristic.ANY;
	  }

	  /**
	   * Calculates the systems' default value by a Shrinkage parameter name.
	   * @param parameterName the name of a Shrinkage parameter
	   * @param type either T_BOOLEAN, T_MEASURE, or T_VECTOR
	   * @return the systems' default value
	   */
	  public static Object getDefaultValue(String parameterName, ValueType type) {
		// The six signed axes map to unit vectors along +/-X, Y and Z, and Primary, Secondary and
		// Tertiary directions to the X, Y and Z axes. Any other name ending in "direction" in any
		// letter case, such as LengthDirection or PrimaryStiffeningDirection, defaults to (1,0,0).
		// The three scaling factors default to 1, and the rest fall back to the toolbox's system
		// default for the given type.
		if (Params.PosXDirection.toString().equals(parameterName))
			return new Vector3d(1,0,0);
	    else if (Params.PosYDirection.toString().equals(parameterName))
			return new Vector3d(0,1,0);
		else if (Params.PosZDirection.toString().equals(parameterName))
			return new Vector3d(0,0,1);
	    else if (Params.NegXDirection.toString().equals(parameterName))
			return new Vector3d(-1,0,0);
	    else if (Params.NegYDirection.toString().equals(parameterName))
			return new Vector3d(0,-1,0);
		else if (Params.NegZDirection.toString().equals(parameterName))
			return new Vector3d(0,0,-1);
	    else if (Params.PrimaryDirection.toString().equals(parameterName))
			return new Vector3d(1,0,0);
	    else if (Params.SecondaryDirection.toString().equals(parameterName))
			return new Vector3d(0,1,0);
		else if (Params.TertiaryDirection.toString().equals(parameterName))
			return new Vector3d(0,0,1);
	    else if (parameterName.toUpperCase().endsWith("DIRECTION"))
			return new Vector3d(1,0,0);
		else if (Params.ShrscalingPrim.toString().equals(parameterName))
			return 1d;
		else if (Params.ShrscalingSecond.toString().equals(parameterName))
			return 1d;
		else if (Params.ShrscalingTert.toString().equals(parameterName))
			return 1d;
	    else
	          return ParameterToolBox.getParameterSystemDefaultValue(type);
	  }

	/**
	 * Stored parameters are identified by their object name; valid names are delegated to the
	 * Params overload below.
	 */
	@Override
	public org.bradetia.component.formula.Parameter
	evaluateParameter(RuleSet ruleSet, Parameter parameter, ParameterContext context) {
		String parameterName = parameter.getPOID().getObjectName();
		Params buildIn;
		try {
			// valueOf needs the exact constant name, e.g. "XMin" but not "xmin"; any other name is
			// rethrown as an IllegalArgumentException naming the parameter.
			buildIn = Params.valueOf(parameterName);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("unknown Parameter " + parameterName + " is not supported");
		}
		return evaluateParameter(ruleSet, buildIn, context);
	}

    // Instantiate the toolboxes needed...
    private static final AssemblyNodeToolBox asnTB = (AssemblyNodeToolBox) ToolBox.getInstance(AssemblyNodeToolBox.class);
    /**
     * Toolboxes are fetched once at class initialisation and shared by all instances: the
     * assembly-node one supplies local boxes and stiffening directions, the product-structure one
     * supplies global boxes, part sets and thickness aggregates.
     */
    private static final ProductStructureNodeToolBox psnTB = (ProductStructureNodeToolBox) ToolBox.getInstance(ProductStructureNodeToolBox.class);
    private static final PartToolBox partTB = (PartToolBox) ToolBox.getInstance(PartToolBox.class);
    private static final ProfileToolBox profTB = (ProfileToolBox) ToolBox.getInstance(ProfileToolBox.class);


	/**
	 * Computes one Shrinkage parameter for the target object. The result starts with the name's
	 * default value, and each case overwrites it on success. Parameters without a case keep the
	 * default. Any RuntimeException, including the IllegalArgumentException thrown for an
	 * unsupported or null target, is logged as a warning, and the parameter is returned instead of
	 * the exception propagating.
	 */
	public org.bradetia.component.formula.Parameter evaluateParameter(RuleSet ruleSet, Params parameter, ParameterContext context) {
                // A null context gives a null target, so each case that inspects the target throws
                // and the call ends with the default value.
                InformationObject targetObject = context == null ? null : (InformationObject) context.get("$targetIO");
		DefaultParameter formulaParameter =  new DefaultParameter(parameter.toString(), getDefaultValue(parameter.toString(), getType(parameter.toString())));
                // The calculation mode is global ToolBox state; it is saved here and restored in
                // the finally block, so callers get their own mode back whether evaluation
                // succeeds, fails or returns from the catch.
                ToolBox.ValueCalculationMode savedCalcMode = ToolBox.getCalculationMode();
                ToolBox.setCalculationMode(ToolBox.ValueCalculationMode.useCalcValue);
                try {
                    switch (parameter) {
                            case XMin:
                            case YMin:
                            case ZMin:
                            case XMax:
                            case YMax:
                            case ZMax:
                                {
                                    BoundingBox bBox;
                                    // Assembly nodes go through the product-structure toolbox and
                                    // parts through the part toolbox; both request the global
                                    // bounding box, unlike Length, Breadth and Height, which use
                                    // getBoundingBox.
                                    if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                        bBox = psnTB.getGlobalBoundingBox((org.bradetia.binding.erm.AssemblyNode)
                                                           targetObject, true, context);
                                    } else if (targetObject instanceof Part) {
                                        bBox = partTB.getGlobalBoundingBox((Part) targetObject, true, context);
                                    } else throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                    double value;
                                    Point3d point = new Point3d();
                                    // Min values come from the box's lower corner and Max values
                                    // from its upper corner; e.g. a box from (0,2,-1) to (10,5,3)
                                    // gives YMin 2 and ZMax 3.
                                    switch (parameter) {
                                        case XMin: bBox.getLower(point); value = point.getX(); break;
                                        case YMin: bBox.getLower(point); value = point.getY(); break;
                                        case ZMin: bBox.getLower(point); value = point.getZ(); break;
                                        case XMax: bBox.getUpper(point); value = point.getX(); break;
                                        case YMax: bBox.getUpper(point); value = point.getY(); break;
                                        case ZMax: bBox.getUpper(point); value = point.getZ(); break;
                                        default: throw new IllegalArgumentException(
                                            "unknown parameter " + parameter + " for a " + targetObject.getPOID());
                                    }
                                    formulaParameter.setValue(value);
                                }
                                break;
                            case isTBeam:
                            case isTBar:
                                // isTBeam and isTBar get the same value: true when the
                                // product-structure toolbox finds at least one T-beam part under
                                // the node.
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    Set<SteelPart> tBeamParts = psnTB.getTBeamParts(
                                            (org.bradetia.binding.erm.AssemblyNode) targetObject, 3, false, context);
                                    formulaParameter.setValue(CollectionsHelper.isNotEmpty(tBeamParts));
                                } else throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                                (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                break;
                            case isMicroPanel:
                            case isPanel:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    Set<SteelPart> panelParts = psnTB.getPanelParts(
                                                (org.bradetia.binding.erm.AssemblyNode) targetObject, false, context);
                                        // At least two panel parts are required, so a node with
                                        // exactly one panel part yields false for both
                                        // isMicroPanel and isPanel.
                                        formulaParameter.setValue(CollectionsHelper.isNotEmpty(panelParts) && panelParts.size() > 1);
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case isWeldBoth:
                            case isWeldCont:
                            case isWeldSkip:
                            case isWeldOne:
                                // FIXME enable evaluation of these Weld parameters...
                                log.warn("parameter " + parameter + " evaluation is not supported");
                                formulaParameter.setValue(Boolean.TRUE);
                                break;
                            case Length:
                                // For an assembly node Length is the X component of the box
                                // diagonal, i.e. the X extent; for a part it is the length of the
                                // vector returned by getPrimaryDirection, so parts are not tied to
                                // the X axis.
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    BoundingBox bBox = asnTB.getBoundingBox((org.bradetia.binding.erm.AssemblyNode)
                                            targetObject, true, context);
                                        formulaParameter.setValue(BoundingBoxes.getDiagonal(bBox).getX());
                                } else if (targetObject instanceof Part) {
                                    BoundingBox bBox = partTB.getBoundingBox((Part) targetObject, true, context);
                                    formulaParameter.setValue(BoundingBoxes.getPrimaryDirection(bBox).length());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case Breadth:
                                // Same scheme as Length, using the diagonal's Y component or the
                                // secondary direction vector.
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    BoundingBox bBox = asnTB.getBoundingBox((org.bradetia.binding.erm.AssemblyNode) targetObject, true, context);
                                    formulaParameter.setValue(BoundingBoxes.getDiagonal(bBox).getY());
                                } else if (targetObject instanceof Part) {
                                    BoundingBox bBox = partTB.getBoundingBox((Part) targetObject, true, context);
                                    formulaParameter.setValue(BoundingBoxes.getSecondaryDirection(bBox).length());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case Height:
                                // Same scheme as Length, using the diagonal's Z component or the
                                // tertiary direction vector.
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    BoundingBox bBox = asnTB.getBoundingBox((org.bradetia.binding.erm.AssemblyNode) targetObject, true, context);
                                    formulaParameter.setValue(BoundingBoxes.getDiagonal(bBox).getZ());
                                } else if (targetObject instanceof Part) {
                                    BoundingBox bBox = partTB.getBoundingBox((Part) targetObject, true, context);
                                    formulaParameter.setValue(BoundingBoxes.getTertiaryDirection(bBox).length());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a "
                                        + (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case LengthRel:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {

                                    // The 0.8 limit is passed to the child query and rechecked in
                                    // the loop below, and the same value goes to
                                    // getStiffeningDirections.
                                    double minLength = 0.8;
                                    double totalStiffenerLength = 0;

                                    List<POID<? extends Profile>> rawProfilePOIDs = ProductStructureNodeToolBox.getAllChildrenOfType(
                                                (org.bradetia.binding.erm.AssemblyNode) targetObject, Profile.class,
                                                true, null, minLength, null, context
                                                );
                                        Set<POID<? extends Profile>> profilePOIDs = new HashSet<POID<? extends Profile>>();
                                    // sum up the lengths of all distinct profiles that are not shorter than minLength
                                    for (POID<? extends Profile> poid : rawProfilePOIDs) {
                                        // A profile is kept when its length is null or not below
                                        // minLength. A POID already collected is skipped, so
                                        // repeats in the raw list count once. A null length adds
                                        // nothing to the total but still counts in the divisor.
                                        Profile profile = InformationObjectToolBox.getObjectManager(poid).getObjectById(poid);
                                        if (profile.getLength() == null || !(profile.getLength().doubleValue() < minLength)) {
                                            if (profilePOIDs.contains(poid)) continue;
                                            if (profile.getLength() != null) totalStiffenerLength += profile.getLength().doubleValue();
                                            profilePOIDs.add(poid);
                                        }
                                    }

                                    // Only the first element of the returned array is used, and
                                    // only its length enters the ratio.
                                    Vector3d primaryDir = psnTB.getStiffeningDirections(
                                                (org.bradetia.binding.erm.AssemblyNode) targetObject, profilePOIDs, minLength, context)[0];
                                    double length = primaryDir.length();

                                    // Mean kept profile length relative to the primary vector's
                                    // length. Example: distinct profiles of 4.0 and 3.0 plus one
                                    // of 0.5 that is dropped, with a primary vector of length 5,
                                    // give 7.0 / (2 * 5) = 0.7.
                                    double lengthRel = totalStiffenerLength / (((double) profilePOIDs.size()) * length);
                                    formulaParameter.setValue(lengthRel);
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case SpaceMean:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    // Mean stiffener spacing from the product-structure toolbox,
                                    // called with null as its second argument.
                                    LengthMeasure meanStiffenerSpacing = psnTB.getMeanStiffenerSpacing(
                                                (org.bradetia.binding.erm.AssemblyNode) targetObject, null, context);
                                    formulaParameter.setValue(meanStiffenerSpacing.doubleValue());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate SpaceMean for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case ThicknessPla:
                            case ThicknessMean:
                                // A node uses its mean thickness, a plate its material thickness,
                                // and a profile the thickness from the profile toolbox; Plate is
                                // tested before Profile, so an object that is both is treated as a
                                // plate.
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    LengthMeasure meanThickness = psnTB.getMeanThickness((org.bradetia.binding.erm.AssemblyNode) targetObject, context);
                                    formulaParameter.setValue(meanThickness.doubleValue());
                                } else if (targetObject instanceof Plate) {
                                    LengthMeasure thickness = ((Plate) targetObject).getMaterialThickness();
                                    formulaParameter.setValue(thickness.doubleValue());
                                } else if (targetObject instanceof Profile) {
                                    LengthMeasure thickness = profTB.getProfileThickness((Profile) targetObject, context);
                                    formulaParameter.setValue(thickness.doubleValue());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case ThicknessWeb:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    // Web thickness is only computed for assembly nodes.
                                    LengthMeasure meanThickness = psnTB.getThicknessweb(
                                            (org.bradetia.binding.erm.AssemblyNode) targetObject, 3, false, context);
                                    formulaParameter.setValue(meanThickness.doubleValue());
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case LengthDirection:
                                // bBox is declared at switch scope and reused by the
                                // BreadthDirection case below; that case must assign it again
                                // because Java does not carry a definite assignment across case
                                // labels.
                                BoundingBox bBox;
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    bBox = asnTB.getBoundingBox((org.bradetia.binding.erm.AssemblyNode) targetObject, true, context);
                                } else if (targetObject instanceof Part) {
                                    bBox = partTB.getBoundingBox((Part) targetObject, true, context);
                                } else throw new IllegalArgumentException("cannot calculate " +
                                            parameter + " for a " + (targetObject == null ? "(null object)" : targetObject.getPOID()));

                                // Normalised only when longer than 1e-6, so a degenerate box keeps
                                // its near-zero vector instead of having its components divided by
                                // a near-zero length, which for an exactly zero vector would give
                                // NaN.
                                Vector3d lenDir = BoundingBoxes.getPrimaryDirection(bBox);
                                if (lenDir.length() > 1.E-6d)
                                    lenDir.normalize();
                                formulaParameter.setValue(lenDir);
                                break;
                            case BreadthDirection:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    bBox = asnTB.getBoundingBox((org.bradetia.binding.erm.AssemblyNode) targetObject, true, context);
                                } else if (targetObject instanceof Part) {
                                    bBox = partTB.getBoundingBox((Part) targetObject, true, context);
                                } else throw new IllegalArgumentException("cannot calculate " +
                                            parameter + " for a " + (targetObject == null ? "(null object)" : targetObject.getPOID()));

                                // Same as LengthDirection, using the secondary direction vector.
                                Vector3d breadthDir = BoundingBoxes.getSecondaryDirection(bBox);
                                if (breadthDir.length() > 1.E-6d)
                                    breadthDir.normalize();
                                formulaParameter.setValue(breadthDir);
                                break;
                            case PrimaryStiffeningDirection:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    // Uses the same 0.8 minimum stiffener length as LengthRel.
                                    Vector3d primStiffDir = asnTB.getPrimaryStiffeningDirection((org.bradetia.binding.erm.AssemblyNode) targetObject, 0.8, context);
                                    formulaParameter.setValue(primStiffDir);
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            case SecondaryStiffeningDirection:
                                if (targetObject instanceof org.bradetia.binding.erm.AssemblyNode) {
                                    Vector3d secondStiffDir = asnTB.getSecondaryStiffeningDirection((org.bradetia.binding.erm.AssemblyNode) targetObject, 0.8, context);
                                    formulaParameter.setValue(secondStiffDir);
                                } else {
                                    throw new IllegalArgumentException("cannot calculate " + parameter + " for a " +
                                            (targetObject == null ? "(null object)" : targetObject.getPOID()));
                                }
                                break;
                            // Parameters without a case keep the default value set when
                            // formulaParameter was created.
                            default:
                                break;
                    }
                    // Guarded so that the message string is only built when debug logging is
                    // enabled.
                    if (log.isDebugEnabled())
                        log.debug("evaluated parameter " + parameter +
                                (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName()) +
                                (targetObject == null ? "" : " with target " +
                                targetObject.getPOID().getName()) + " to: " + formulaParameter);
                } catch (RuntimeException ex) {
                    // The returned parameter holds the default value, or the value a case had
                    // already set if the failure came after it.
                    log.warn( "failure evaluating parameter " + parameter +
                                (ruleSet == null ? "" : " in RuleSet " + ruleSet.getPOID().getName()) +
                                (targetObject == null ? "" : " with target " +
                                targetObject.getPOID().getName()));
                        return formulaParameter;
                } finally {
                ToolBox.setCalculationMode(savedCalcMode);
            }
            return formulaParameter;
	}

    // unit diagonal used to convert between scale factors and shrink amounts
    private static final Vector3d unitDiagVec = new Vector3d(1,1,1);

    /**
     * Multiplies the total shrinkage component-wise with the given shrinkage scale
     * factors (rule set parameters ShrscalingPrim, ShrscalingSecond, and ShrscalingTert),
     * transformed with <code>l2gTrf</code> if given. The <code>totalShrinkage</code>
     * vector is overwritten and returned; a new unit vector is used if it is null
     * or the same object as <code>shrinkage</code>.
     *
     * @param totalShrinkage the accumulated shrinkage scale factors
     * @param shrinkage the shrinkage scale factors to apply
     * @param l2gTrf the local to global transformation, or null
     * @return the updated total shrinkage scale factors
     */
    public Vector3d transformScaling(Vector3d totalShrinkage, Vector3d shrinkage, Transform3D l2gTrf) {
        // A fresh (1,1,1) total is used when none is given or when it is the shrinkage vector
        // itself, so factors are never multiplied into the vector being read.
        if (totalShrinkage == null || totalShrinkage == shrinkage)
            totalShrinkage = new Vector3d(1,1,1);
        Vector3d trfdScaling = new Vector3d(shrinkage); // i.e. shrscalPrim, shrscalSecond, shrscalTert
        if (l2gTrf != null) {
            Vector3d shrFactors = new Vector3d(shrinkage); // begin with a copy
            // Subtracting the unit diagonal turns factors into shrink amounts, e.g. (1.02, 1,
            // 1.01) becomes (0.02, 0, 0.01); Transform3D.transform on a Vector3d applies rotation
            // and scale but not translation.
            shrFactors.sub(unitDiagVec);
            l2gTrf.transform(shrFactors); // transform the vector of shrink factors into global coordinates
            // Absolute values keep the amounts non-negative when a rotation flips an axis: a 90
            // degree turn about Z in either sense maps the example to (0, 0.02, 0.01), and adding
            // the unit diagonal gives (1, 1.02, 1.01). That add overwrites trfdScaling, so the
            // plain copy made above survives only when l2gTrf is null.
            shrFactors.absolute();
            // scale factors in global coordinates: 1 plus the absolute transformed shrink amount
            trfdScaling.add(shrFactors, unitDiagVec);
        }
        // Factors accumulate by component-wise product: a total of (1.01, 1, 1) times (1, 1.02,
        // 1.01) becomes (1.01, 1.02, 1.01).
        totalShrinkage.x *= trfdScaling.x;
        totalShrinkage.y *= trfdScaling.y;
        totalShrinkage.z *= trfdScaling.z;
        return totalShrinkage;
    }

    /**
     * Scales the shrinkage vector component-wise by 1 plus the direction scaled with
     * (shrinkageValue - 1), if shrinkageValue is greater than 1. The direction vector is modified.
     * @param direction the direction to apply
     * @param shrinkage the shrinkage vector, overwritten and returned
     * @param shrinkageValue the shrinkage scale factor
     * @return the direction applied
     */
    public Vector3d multiplyVectorWithDirection(
                    Vector3d direction, Vector3d shrinkage, double shrinkageValue) {
        // The direction is scaled in place before the threshold test, so the caller's vector
        // changes even when shrinkage is left untouched.
        direction.scale(shrinkageValue-1);
        // Only factors above 1 by more than 1e-6 are applied. Direction (1,0,0) with 1.03
        // multiplies shrinkage.x by 1.03, while (-1,0,0) multiplies it by 0.97. Values at or below
        // 1 leave shrinkage unchanged. The method returns shrinkage, not direction.
        if (shrinkageValue-1 > 1.E-6d) {
            shrinkage.x *= (1 + direction.x);
            shrinkage.y *= (1 + direction.y);
            shrinkage.z *= (1 + direction.z);
        }
        return shrinkage;
    }

    /**
     * Sets the absolute components of <code>shr</code> to the signs of
     * shrPrim, shrSecond and shrTert (a zero counts as positive).
     * @param shrPrim
     * @param shrSecond
     * @param shrTert
     * @param shr the vector, overwritten and returned
     * @return the direction applied
     */
    public Vector3d transformExcess(double shrPrim, double shrSecond, double shrTert, Vector3d shr) {
        // Math.signum returns zero for a zero value, which would wipe out that component below, so
        // zero is mapped to +1.
        double prefixPrim = Math.signum(shrPrim) == 0 ? 1 : Math.signum(shrPrim);
        double prefixSecond = Math.signum(shrSecond) == 0 ? 1 : Math.signum(shrSecond);
        double prefixTert = Math.signum(shrTert) == 0 ? 1 : Math.signum(shrTert);
        Vector3d prefixVector = new Vector3d(prefixPrim, prefixSecond, prefixTert);
        // Magnitudes are kept and only the signs replaced: shrPrim -0.1, shrSecond 0 and shrTert
        // 0.2 turn shr (0.3, -0.4, -0.5) into (-0.3, 0.4, 0.5).
        shr.absolute();
        shr.x *= prefixVector.x;
        shr.y *= prefixVector.y;
        shr.z *= prefixVector.z;
        return shr;
    }

    // true unless all given values and all components of shr are non-negative
    public boolean isSignChanged(double shrPrim, double shrSecond, double shrTert, Vector3d shr) {
        // The six rounded sign tests are joined with &&, so false is returned only when every one
        // of them is at least zero, and the first negative one decides true.
        if (Vectors.round(Math.signum(shrPrim)) >= 0 && Vectors.round(Math.signum(shr.x)) >= 0
           && Vectors.round(Math.signum(shrSecond)) >= 0 && Vectors.round(Math.signum(shr.y)) >= 0
           && Vectors.round(Math.signum(shrTert)) >= 0 && Vectors.round(Math.signum(shr.z)) >= 0) {
            return false;
        }
        return true;
    }



}
