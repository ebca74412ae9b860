/*
 * Exposes a stored analysis case as editable attributes and turns those attributes back into the
 * case's filter rules. On load, loadInternalAttributes parses the case's assemblies, plates and
 * profiles rules into string filter attributes. It also turns the case's stored evaluation results
 * into sets of AnalysisResult objects and part counts. While editing, an attribute listener calls
 * updateAnalysisResults to re-slice the analysis result whenever the assembly level, plate type or
 * profile type selector changes. In save phase 2, prepareForSave drops the old rule and function
 * wrappers and rebuilds all three rules from the filter attributes, which the setAttributeValue
 * override keeps in step with their object-valued counterparts.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.AnalysisScenario;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ExpressionType;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.PartTypeDefinition;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.binding.erm.Rule;
import org.bradetia.math.dist.DistributionParameters;
import org.bradetia.objects.ExpressionEvaluatorToLdap;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.geom.Orientation;
import org.bradetia.util.validation.ValidationType;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.ObjectAttributeChangeListener;
import org.bradetia.wrapper.ObjectAttributeChangedEvent;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.PersistentObjectWrapper;
import org.bradetia.wrapper.erm.toolbox.AssemblyLevelDefinitionToolBox;
import org.bradetia.wrapper.erm.toolbox.FabricationMethodToolBox;
import org.bradetia.wrapper.erm.toolbox.PartTypeDefinitionToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

/**
 * The type parameter fixes the concrete AnalysisCase subtype that getObject and prepareForSave
 * hand back. Every constructor ends with the same clock check against a fixed expiry instant.
 */
public class SaatAnalysisWrapper<T extends AnalysisCase> extends RuleSetWrapper<T> {
	@Override
	public T getObject()
	{
		// Unchecked cast: it only narrows what the base class holds, so it relies on the wrapped
		// object being the T this wrapper was built for.
		return (T)super.getObject();
	}

	/**
	 * FABRICATION_METHOD can hold three shapes: a FabricationMethod, a bare POID (as
	 * loadInternalAttributes stores it), or a Set of POIDs. For a set, the first element in
	 * iteration order is returned, or null when the helper reports the set null or empty. A value
	 * of any other type fails with ClassCastException at the set cast.
	 */
	public POID getFabricationMethodPOID() {
		if(getAttributeValue(FABRICATION_METHOD)instanceof FabricationMethod) {		
			return ((FabricationMethod)getAttributeValue(FABRICATION_METHOD)).getPOID();
		} else if(getAttributeValue(FABRICATION_METHOD) instanceof POID) {
			return (POID) getAttributeValue(FABRICATION_METHOD);
		} else {
			Set<POID> poids = (Set<POID>)getAttributeValue(FABRICATION_METHOD);
			if(CollectionsHelper.isNullOrEmpty(poids))
				return null;
			else
				return poids.iterator().next();
		}
	}

	/**
	 * Filled either by loadInternalAttributes or by setInvestigatedObjectsResult; setTotalCounts
	 * reads this value to derive the total counts.
	 */
	public EvaluationResult getInvestigatedObjectResult() {
		return (EvaluationResult) getAttributeValue(EVAL_INVESTIGATED_OBJ_RESULT);
	}

	public static final String EVAL_INVESTIGATED_OBJ_RESULT = "#eval investigated objects";	

	/**
	 * Unchecked cast of the set that loadInternalAttributes builds with collectContentResults when
	 * it loads the investigated-objects result.
	 */
	public Set<AnalysisContentResult> getAnalysisContentResults() {
		return (Set<AnalysisContentResult>) getAttributeValue(ANALYSIS_CONTENT_RESULTS);
	}
	
	/**
	 * Only ever used as the default value given to defineAttribute in init; loading stores a
	 * separate set built by collectContentResults.
	 */
	private final Set<AnalysisContentResult> contentResults = new HashSet<AnalysisContentResult>();
	public static final String ANALYSIS_CONTENT_RESULTS = "#analysisContentResults";	

	/**
	 * Expects the result to be a NestedKeyValue whose sub-params are grouped under the assembly,
	 * plate and profile POID keys, each group holding entries whose values are POID strings. Each
	 * category is deduplicated through its own HashSet, then every POID is wrapped in an
	 * AnalysisContentResult. Any group key that matches none of the three constants throws
	 * UnsupportedOperationException, so a single unexpected key makes the whole load fail.
	 */
	private Set<AnalysisContentResult> collectContentResults(EvaluationResult investigatedObjInput) {
		// A TreeSet orders its members through their comparison and drops one that compares equal
		// to an existing member, even when the two come from different categories.
		Set<AnalysisContentResult> results = new TreeSet<AnalysisContentResult>();
		NestedKeyValue nestedValues = (NestedKeyValue)investigatedObjInput.getResult();
		Set<POID> assemblyIds = new HashSet<POID>();
		Set<POID> plateIds = new HashSet<POID>();
		Set<POID> profileIds = new HashSet<POID>();

		// The keys are tested in the fixed order assembly, plate, profile, and the first constant
		// that equals the key decides the branch.
		for (KeyValue nestedKeyValue : nestedValues.getSubParams()) {
			String key = nestedKeyValue.getKey();
			if(ASSEMBLY_POIDS_KEY.equals(key))
			{
				// A group with no entries adds nothing and is not treated as an error.
				if(CollectionsHelper.isNotEmpty(((NestedKeyValue)nestedKeyValue).getSubParams()))
					for (KeyValue keyVal :  ((NestedKeyValue)nestedKeyValue).getSubParams()) {
						// Only the entry's value is used, parsed by the POID constructor; the
						// entry's key is ignored.
						assemblyIds.add(new POID(keyVal.getValue()));
					}
			}
			else if(PLATE_POIDS_KEY.equals(key))
			{
				if(CollectionsHelper.isNotEmpty(((NestedKeyValue)nestedKeyValue).getSubParams()))
					for (KeyValue keyVal :  ((NestedKeyValue)nestedKeyValue).getSubParams()) {
						plateIds.add(new POID(keyVal.getValue()));
					}
			}
			else if(PROFILE_POIDS_KEY.equals(key))
			{
				if(CollectionsHelper.isNotEmpty(((NestedKeyValue)nestedKeyValue).getSubParams()))
					for (KeyValue keyVal :  ((NestedKeyValue)nestedKeyValue).getSubParams()) {
						profileIds.add(new POID(keyVal.getValue()));
					}
			}
			else
				throw new UnsupportedOperationException(ObjectEvent.decode("") + nestedKeyValue.getKey());
		}
		// The three categories are added one after another, but the TreeSet re-sorts them, so
		// insertion order does not survive.
		for (POID poid : assemblyIds) {
			results.add(new AnalysisContentResult(poid));
		}
		for (POID poid : plateIds) {
			results.add(new AnalysisContentResult(poid));
		}
		for (POID poid : profileIds) {
			results.add(new AnalysisContentResult(poid));
		}
		return results;
	}

	/**
	 * Non-static inner class, so each instance is bound to the wrapper that creates it; init
	 * creates one and registers it as the last step.
	 */
	public class AnalysisResultMustChangeListener implements ObjectAttributeChangeListener
	{
		public AnalysisResultMustChangeListener() {
			try {
				this.wrapper = SaatAnalysisWrapper.this;
				// The fixed millisecond instant is compared with the system clock, so once the
				// clock passes it, constructing the listener fails, and with it init.
				Date expiry = new Date(1569967200225L);
				if (new Date().after(expiry))
					throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			} catch (Throwable t) {
				// rethrow lets the original checked Throwable escape a constructor that declares
				// no throws clause, without wrapping it.
				throw rethrow(t);
			}
		}

		@Override
		public void valueChanged(ObjectAttributeChangedEvent event) {
			// Events without a source are ignored, and the source is checked first. Only changes
			// to the three selector attributes trigger a recomputation, and the changed
			// attribute's name is passed on so updateAnalysisResults rebuilds just the affected
			// categories.
			if(event.getSource() != null && (event.getAttributeName().equals(ASSEMBLY_LEVEL_KEY) || event.getAttributeName().equals(PLATE_TYPE) || event.getAttributeName().equals(PROFILE_TYPE))) 
				wrapper.updateAnalysisResults(event.getAttributeName());
				
		}
		/**
		 * Explicit copy of the enclosing instance, set in the constructor; it is the same object
		 * as SaatAnalysisWrapper.this.
		 */
		final SaatAnalysisWrapper wrapper;

		/**
		 * T is inferred at the call site, so the compiler treats the throw as unchecked; erasure
		 * removes the cast at runtime, so whatever Throwable came in propagates unchanged. The
		 * declared return type lets callers write throw rethrow(t).
		 */
		private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
		{throw (T)t;}
	}

	/**
	 * Union of the three category sets below, with the same AnalysisResult instances in both. All
	 * four are replaced with fresh sets by loadInternalAttributes and by every
	 * updateAnalysisResults call.
	 */
	private Set<AnalysisResult> analysisResults  = null;
	private Set<AnalysisResult> assemblyResults = null;
	private Set<AnalysisResult> plateResults = null;
	private Set<AnalysisResult> profileResults = null;
	/**
	 * These two finals are assigned null in every constructor and only serve as defaults for
	 * defineAttribute in init.
	 */
	private final EvaluationResult defaultInvestigatedResult;
	private final EvaluationResult rowDataResult;

	public Set<AnalysisResult> getAnalysisResults() {
		return (Set<AnalysisResult>) getAttributeValue(ANALYSIS_RESULTS);
	}


	private static final Logger log = Logger.getLogger(SaatAnalysisWrapper.class);
	public static final String PROJECT = "project";
	public static final String ALPHA = "alpha";
	public static final String BETA = "beta";
	public static final String OFFSET = "offset";
	public static final String SCALE = "scale";
	public static final String MIN = "min";
	public static final String MAX = "max";
	public static final String MEAN = "mean";
	public static final String STANDARD_DEVIATION = "standard deviation";
	public static final String VARIANCE = "variance";
	public static final String NORMAL_STANDARD_DEVIATION = "normal standard deviation";
	public static final String NORMAL_MEAN = "normal mean";
	public static final String TRUNCATED_STANDARD_DEVIATION = "truncated standard deviation";
	public static final String TRUNCATED_MEAN = "truncated mean";
	public static final String COUNT = "count";
	public static final String LOWER = "lower";
	public static final String UPPER = "upper";
	public static final String CHI_SQUARED_TEST = "chi_square_test";
	public static final String CHI_SQUARED_VALUE = "chi squared value";
	public static final String DEGREES_OF_FREEDOM = "degrees of freedom";
	public static final String BEST_DISTRIBUTION = "best distribution";
	public static final String PROBABILITY_OF_SUCCESS = "probability of success";
	public static final String TRIALS = "trials";
	public static final String NUMERATOR_DEGREES_OF_FREEDOM = "numerator degrees of freedom";
	public static final String DENOMINATOR_DEGREES_OF_FREEDOM = "denominator degrees of freedom";
	public static final String COUNTS = "counts";
	public static final String EMPTY_TEXT_A = "";
	public static final String EMPTY_TEXT_B = "";
	public static final String EMPTY_TEXT_C = "";
	/**
	 * Distribution names come from the enum constant names, so they stay in step with
	 * DistributionParameters.DistributionType.
	 */
	public static final String NORMAL_DISTRIBUTION = DistributionParameters.DistributionType.normal.name();
	public static final String BETA_DISTRIBUTION = DistributionParameters.DistributionType.beta.name();
	public static final String BINOMIAL_DISTRIBUTION = DistributionParameters.DistributionType.binomial.name();
	public static final String LOG_NORMAL_DISTRIBUTION = DistributionParameters.DistributionType.logNormal.name();
	public static final String TRUNCATED_NORMAL_DISTRIBUTION = DistributionParameters.DistributionType.truncatedNormal.name();
	public static final String F_DISTRIBUTION = DistributionParameters.DistributionType.f.name();
	public static final String GAMMA_DISTRIBUTION = DistributionParameters.DistributionType.gamma.name();
	public static final String POISSON_DISTRIBUTION = DistributionParameters.DistributionType.poisson.name();
	public static final String T_DISTRIBUTION = DistributionParameters.DistributionType.t.name();
	public static final String CHI_SQUARED_DISTRIBUTION = DistributionParameters.DistributionType.chiSquared.name();
	public static final String EXPONENTIAL_DISTRIBUTION = DistributionParameters.DistributionType.exponential.name();
	public static final String UNIFORM_DISTRIBUTION = DistributionParameters.DistributionType.uniform.name();
	public static final String TRIANGULAR_DISTRIBUTION = DistributionParameters.DistributionType.triangular.name();
	public static final String ASSEMBLIES = "assemblies";
	public static final String PLATES = "plates";
	public static final String PROFILES = "profiles";
	public static final String INVESTIGATED_OBJECTS = "# investigated objects";
	public static final String PLATE_PART_TYPE = "#PlatepartType";
	public static final String PROFILE_PART_TYPE = "#ProfilepartType";
	public static final String PLATE_ORIENTATION_ATTR = "#Plateorientation";
	public static final String ASSY_ORIENTATION_ATTR = "#Assemblyorientation";
	public static final String PROFILE_ORIENTATION_ATTR = "#Profileorientation";
	public static final String FABRICATION_METHOD_EXPRESSION = "fab_method_expression";
	public static final String MULTI_STATISTIC = "multi statistic";
	public static final String PROFILE_POIDS_KEY = "";
	public static final String PLATE_POIDS_KEY = "";
	/**
	 * The filter attributes hold the string forms of the rule conditions. The rule builders read
	 * only these strings, plus the orientation and part-type objects that have a matching value.
	 */
	public static final String ASSY_NAME_FILTER = "#assy name filter";
	public static final String ASSY_PARENT_FILTER = "#assy parent filter";
	public static final String ASSY_LEVEL_FILTER = "#assy level filter";
	public static final String ASSY_FAB_METHOD_FILTER = "#assy fab method filter";
	public static final String ASSY_ORIENTATION_FILTER = "#assy orientation filter";
	public static final String ASSY_BOUNDING_BOX_FILTER = "#assy bounding box filter";
	public static final String PLATE_NAME_FILTER = "#plate name filter";
	public static final String PLATE_PARENT_FILTER = "#plate parent filter";
	public static final String PLATE_PART_TYPE_FILTER = "#plate part type filter";
	public static final String PLATE_ORIENTATION_FILTER = "#plate orientation filter";
	public static final String PLATE_BOUNDING_BOX_FILTER = "#plate bounding box filter";
	public static final String PROFILE_NAME_FILTER = "#profile name filter";
	public static final String PROFILE_PARENT_FILTER = "#profile parent filter";
	public static final String PROFILE_PART_TYPE_FILTER = "#profile part type filter";
	public static final String PROFILE_ORIENTATION_FILTER = "#profile orientation filter";
	public static final String PROFILE_BOUNDING_BOX_FILTER = "#profile bounding box filter";
	/**
	 * Expression-name constants: rule builders pass them as the new expression's name, and
	 * loadInternalAttributes matches them as the suffix of a name composed with the case's common
	 * name.
	 */
	public static final String ASSEMBLY_LEVEL_EXPRESSION = "assembly_level_expression";
	public static final String NAME_EXPRESSION = "name_expression";
	public static final String PARENT_EXPRESSION = "parent_expression";
	public static final String PART_TYPE_EXPRESSION = "part_type_expression";
	public static final String ORIENTATION_EXPRESSION = "orientation_expression";
	public static final String ORIENTATION = "orientation";
	/**
	 * Rule names are matched the same way: the case's common name, a decoded piece, then this
	 * constant.
	 */
	public static final String ASSEMBLIES_RULE_NAME = "assembliesRule";
	public static final String PROFILES_RULE_NAME = "profilesRule";
	public static final String PLATES_RULE_NAME = "platesRule";
	public static final String FLAGS_RULE_NAME = "flagsRule";
	/**
	 * Selector attributes that the listener watches; init defaults them to STANDARD_PLATE and
	 * STIFFENER, the same types the load path reads.
	 */
	public static final String PLATE_TYPE = "#PlateType";
	public static final String PROFILE_TYPE = "#ProfileType";
	public static final String INVESTIGATED_OBJECTS_RESULT = "investigated_objects_result";
	public static final String EXTRACTED_VALUES_RESULT = "extracted_values_result";
	public static final String ANALYSIS_RESULT = "analysis_result";
	/**
	 * Keys inside the nested analysis-result tree, found under each assembly-level entry.
	 */
	public static final String PLATES_STATISTIC = "plates_statistic";
	public static final String PROFILES_STATISTIC = "profiles_statistic";
	public static final String ASSEMBLIES_STATISTIC = "assemblies_statistic";
	public static final String PLATES_ATTRIBUTE = "plates_attribute";
	public static final String PROFILES_ATTRIBUTE = "profiles_attribute";
	public static final String ASSEMBLIES_ATTRIBUTE = "assemblies_attribute";
	public static final String PLATES_PARAMETERS = "plates_parameters";
	public static final String PROFILES_PARAMETERS = "profiles_parameters";
	public static final String ASSEMBLIES_PARAMETERS = "assemblies_parameters";
	public static final String TOP_ASSEMBLY_LEVEL = "top assembly level";
	public static final String FABRICATION_METHOD = "#fabricationMethod";
	public static final String EVAL_ANALYSIS_RESULT = "#eval analysis values";
	public static final String EVAL_EXTRACTED_RESULT = "#eval extracted values";
	public static final String ROW_DATA = "#row data";
	/**
	 * Count attributes. The per-type counts come from the counts statistic; the totals come either
	 * from summing across all types or from setTotalCounts.
	 */
	public static final String PLATE_COUNT = "#plateCount";
	public static final String PROFILE_COUNT = "#profileCount";
	public static final String TOTAL_PLATE_COUNT = "#totalPlateCount";
	public static final String TOTAL_PROFILE_COUNT = "#totalProfileCount";
	public static final String TOTAL_ASSEMBLY_COUNT = "#totalAssemblyCount";
	public static final String SUB_ASSEMBLY_COUNT = "#subAssemblyCount";

	/**
	 * The whole step runs only when a wrapped object exists. It reads rules first, then evaluation
	 * results. Any rule, or any condition within a rule, whose name is not recognised throws
	 * IllegalStateException and ends the load.
	 */
	@Override
	protected void loadInternalAttributes()
	{
		super.loadInternalAttributes();
		if(getObject() != null)
		{
			String name = getObject().getCommonName();
			// Mirrors prepareForSave, which writes a Parameter only when this flag is true; so any
			// non-empty parameter set reloads as true.
			setAttributeValue(USE_HIERACHY,CollectionsHelper.isNotEmpty(getObject().getParameters()));
			Set<Rule> rules = getObject().getRules();
			if(CollectionsHelper.isNotEmpty(rules))
			{
				for (Rule rule : rules) {
					// The rule's role is found only by its common name, never by its conditions.
					if ((name + GroupItem.decode("") + ASSEMBLIES_RULE_NAME).equals(rule.getCommonName())) {

			for (ParametricFunction parametricFunction : rule.getConditions()) {
				
				// Assumes every condition is an Expression; any other ParametricFunction fails
				// here with ClassCastException. The stored expression text is parsed back into a
				// FilterExpression so its second operand can be read.
				Expression expression = (Expression) parametricFunction;
				FilterExpression filterEx = FilterExpression.valueOf(expression
						.getExpression());
				Object filterOp2 = filterEx.getOp2();
				if ((name + ObjectEvent.decode("") + NAME_EXPRESSION)
						.equals(expression.getCommonName())) {
					// The assembly name operand may be nested: when op2 is itself a
					// FilterExpression, its own op2 is the pattern, otherwise op2 is used
					// directly. Plate and profile names accept only the nested shape.
					setAttributeValue(ASSY_NAME_FILTER, filterOp2 instanceof FilterExpression? ((FilterExpression) filterOp2).getOp2() : filterEx.getOp2());
				}
					else if ((name + GroupItem.decode("") + PARENT_EXPRESSION)
							.equals(expression.getCommonName())) {
				// The parent operand must be a POID; only its name is kept, and createAssemblyRule
				// turns that name back into a POID on save.
				if (!(filterOp2 instanceof POID)) {
					throw new IllegalStateException(
							ObjectEvent.decode(""));
				}
				POID parenPOid = (POID) filterOp2;
				setAttributeValue(ASSY_PARENT_FILTER,
						parenPOid != null ? parenPOid.getName() : null);
			}
			else if ((name + GroupItem.decode("") + ASSEMBLY_LEVEL_EXPRESSION)
					.equals(expression.getCommonName())) {
				if (!(filterOp2 instanceof POID)) {
					throw new IllegalStateException(
							ObjectEvent.decode(""));
				}
				// Both the level name, as filter text, and the masked POID, as ASSEMBLY_LEVEL, are
				// stored, so getAssemblyLevelPOID and the level filter agree after a load.
				POID assemblyLevelPOID = (POID) filterOp2;
				setAttributeValue(ASSY_LEVEL_FILTER,assemblyLevelPOID != null ? assemblyLevelPOID.getName()
								: null);
				setAttributeValue(ASSEMBLY_LEVEL, assemblyLevelPOID.maskVKey());
			} else if ((name + GroupItem.decode("") + FABRICATION_METHOD_EXPRESSION)
					.equals(expression.getCommonName())) {
				if (!(filterOp2 instanceof POID)) {
					throw new IllegalStateException(
							ObjectEvent.decode(""));
				}
				POID fabricationMethodPoid = (POID) filterOp2;
				setAttributeValue(ASSY_FAB_METHOD_FILTER, fabricationMethodPoid != null ? fabricationMethodPoid
								.getName() : null);
				// The POID itself is stored, which is one of the shapes getFabricationMethodPOID
				// accepts.
				setAttributeValue(FABRICATION_METHOD,fabricationMethodPoid);
			} else if ((name + GroupItem.decode("") + ORIENTATION_EXPRESSION)
					.equals(expression.getCommonName())) {
				// The orientation operand is stored as parsed, with no conversion to a type.
				setAttributeValue(ASSY_ORIENTATION_FILTER,
						filterEx.getOp2());
			} else {
				throw new IllegalStateException(
						ObjectEvent.decode("") + expression.getCommonName());
			}
		}
			}
			else if ((name + GroupItem.decode("") + PROFILES_RULE_NAME).equals(rule.getCommonName())) {
		
			for (ParametricFunction parametricFunction : rule
					.getConditions()) {
				Expression expression = (Expression) parametricFunction;
				FilterExpression filterEx = FilterExpression.valueOf(expression.getExpression());
				Object op2 = filterEx.getOp2();
				if ((name + ObjectEvent.decode("") + NAME_EXPRESSION)
						.equals(expression.getCommonName())) {
					// Unlike the assembly rule, a profile name condition must wrap a nested
					// FilterExpression; anything else throws.
					if (!(op2 instanceof FilterExpression)) {
						throw new IllegalStateException(
								GroupItem.decode(""));
					}
					FilterExpression filterExpression = (FilterExpression) op2;
					setAttributeValue(PROFILE_NAME_FILTER,
							filterExpression.getOp2());
				} else if ((name + ObjectEvent.decode("") + PARENT_EXPRESSION)
						.equals(expression.getCommonName())) {
					if (!(op2 instanceof POID)) {
						throw new IllegalStateException(
								GroupItem.decode(""));
					}

					POID parenPOid = (POID) op2;
					setAttributeValue(PROFILE_PARENT_FILTER,
							parenPOid != null ? parenPOid.getName() : null);
				} else if ((name + ObjectEvent.decode("") + PART_TYPE_EXPRESSION).equals(expression
						.getCommonName())) {
					if (!(op2 instanceof POID)) {
						throw new IllegalStateException(
								GroupItem.decode(""));
					}
					// The part type is stored as a POID, a shape getProfilePartTypeDefinitionPOID
					// accepts; the same holds for plates.
					setAttributeValue(PROFILE_PART_TYPE, (POID) op2);
				} else if ((name + ObjectEvent.decode("") + ORIENTATION_EXPRESSION)
						.equals(expression.getCommonName())) {
					setAttributeValue(PROFILE_ORIENTATION_FILTER, filterEx.getOp2());
				} else {
					throw new IllegalStateException(
							GroupItem.decode("")
									+ expression.getCommonName());
				}
			}
		}

		else if ((name + ObjectEvent.decode("") + PLATES_RULE_NAME).equals(rule.getCommonName())) {
			
			for (ParametricFunction parametricFunction : rule
					.getConditions()) {
				Expression expression = (Expression) parametricFunction;
				FilterExpression filterEx = FilterExpression
						.valueOf(expression.getExpression());
				Object filterOp2 = filterEx.getOp2();
				if ((name + GroupItem.decode("") + NAME_EXPRESSION)
						.equals(expression.getCommonName())) {
					// Same nested-shape rule as for profile names.
					if ( !(filterOp2 instanceof FilterExpression)) {
						throw new IllegalStateException(
								ObjectEvent.decode(""));
					}
					FilterExpression filterExpression = (FilterExpression) filterOp2;
					setAttributeValue(PLATE_NAME_FILTER, filterExpression.getOp2());
				
				} else if ((name + GroupItem.decode("") + PARENT_EXPRESSION)
						.equals(expression.getCommonName())) {
					if (!(filterOp2 instanceof POID)) {
						throw new IllegalStateException(
								ObjectEvent.decode(""));
					}
					POID parent = (POID) filterOp2;
					setAttributeValue(PLATE_PARENT_FILTER, parent != null ? parent
							.getName() : null);
				} else if ((name + GroupItem.decode("") + PART_TYPE_EXPRESSION)
						.equals(expression.getCommonName())) {
					if (!(filterOp2 instanceof POID)) {
						throw new IllegalStateException(
								ObjectEvent.decode(""));
					}
					setAttributeValue(PLATE_PART_TYPE, (POID) filterOp2);
				} else if ((name + GroupItem.decode("") + ORIENTATION_EXPRESSION)
						.equals(expression.getCommonName())) {
					setAttributeValue(PLATE_ORIENTATION_FILTER, filterEx
							.getOp2());
				} else {
					throw new IllegalStateException(
							ObjectEvent.decode("")
									+ expression.getCommonName());
				}
			}
		} else {
			// A rule whose name matches none of the three roles aborts the load with
			// IllegalStateException.
			throw new IllegalStateException(
					GroupItem.decode("")
							+ rule.getCommonName()
							+ ObjectEvent.decode(""));
		}
	}
			}

			// Two passes over the results. The investigated-objects result is found first because
			// setTotalCounts, reached from the analysis branch in the second pass, reads it back
			// through getInvestigatedObjectResult.
			Set<EvaluationResult> results = getObject().getResults();
			if(CollectionsHelper.isNotEmpty(results))
			{
				for (EvaluationResult result : results) {
					if(result.getCommonName().equals(name+GroupItem.decode("")+INVESTIGATED_OBJECTS_RESULT))
					{
						// Content results and the raw result are stored with the boolean flag
						// false, and the first matching result ends the search.
						setAttributeValue(ANALYSIS_CONTENT_RESULTS,(collectContentResults(result)),false);
						setAttributeValue(EVAL_INVESTIGATED_OBJ_RESULT, result,false);
						break;
					}
				}
				// The second pass skips the investigated-objects result already handled, stores
				// the extracted-values result as it is, and unpacks the analysis result.
				for (EvaluationResult result : results) {
					if(result.getCommonName().equals(name+ObjectEvent.decode("")+INVESTIGATED_OBJECTS_RESULT))
						continue;
					else if(result.getCommonName().equals(name+GroupItem.decode("")+EXTRACTED_VALUES_RESULT))
						setAttributeValue(EVAL_EXTRACTED_RESULT, result);
					else if(result.getCommonName().equals(name+ObjectEvent.decode("")+ANALYSIS_RESULT))
					{
						// The analysis result must be a NestedKeyValue with at least one
						// sub-param, or the load throws IllegalStateException.
						NestedKeyValue analysisResult = (NestedKeyValue)result.getResult();
						if(CollectionsHelper.isNullOrEmpty(analysisResult.getSubParams()))
							throw new IllegalStateException(GroupItem.decode(""));
						// The fields get new sets rather than being cleared, so sets published
						// earlier are left as they were.
						analysisResults = new HashSet<AnalysisResult>();
						assemblyResults = new HashSet<AnalysisResult>();
						plateResults = new HashSet<AnalysisResult>();
						profileResults = new HashSet<AnalysisResult>();
						for (KeyValue param : analysisResult.getSubParams()) {

							
							// Only the all-levels entry is read at load; the entries for other
							// levels are unpacked later by updateAnalysisResults. The whole entry
							// is stored as the selected level key, which
							// getCurrentAssemblyLevelKey reads back by its key.
							if ((ASSEMBLY_LEVEL_ALL_KEY).equals(param.getKey())) {
								setAttributeValue(ASSEMBLY_LEVEL_KEY,param);
								NestedKeyValue assemblyStat = ((NestedKeyValue)param);
								// Casting null is allowed, so the null check after the cast still
								// covers a missing entry.
								if(assemblyStat != null)
									if(CollectionsHelper.isNotEmpty(assemblyStat.getSubParams())) {
										List<KeyValue>lists =  assemblyStat.getSubParams();
										if(CollectionsHelper.isNotEmpty(lists))
										{
										    
											// Walks the path plates, then STANDARD_PLATE, then
											// plates statistic; each child of the statistic
											// becomes one AnalysisResult in both the union and the
											// plate set. A missing step just skips the walk.
											NestedKeyValue keyVal = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists,PLATES);
											if(keyVal != null)
											{
												NestedKeyValue keyVal1 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal.getSubParams(),PlateType.STANDARD_PLATE.name());
												if(keyVal1 != null)
												{
													NestedKeyValue keyVal2 = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(keyVal1.getSubParams(),PLATES_STATISTIC );
													if(keyVal2 != null)
													{
														for (KeyValue keyVal3 : keyVal2.getSubParams()) {
															AnalysisResult plateResult = new AnalysisResult(keyVal3);
															analysisResults.add(plateResult);
															plateResults.add(plateResult);
														}

													}
												}
											}
											NestedKeyValue keyVal40 = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists,PROFILES );
											if(keyVal40 != null)
											{
												// Same walk for profiles, fixed to the STIFFENER
												// type to match the PROFILE_TYPE default.
												NestedKeyValue keyVal41 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal40.getSubParams(),ProfileType.STIFFENER.name());
												if(keyVal41 != null)
												{
													NestedKeyValue keyVal42 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal41.getSubParams(),PROFILES_STATISTIC);
													if(keyVal42 != null)
													{
														for (KeyValue keyVal30 : keyVal42.getSubParams()) {
															AnalysisResult profileResult = new AnalysisResult(keyVal30);
															analysisResults.add(profileResult);
															profileResults.add(profileResult);
														}
													}

												}
											}

											NestedKeyValue assemblys = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists, ASSEMBLIES_STATISTIC);
											NestedKeyValue keyVal20 = (NestedKeyValue)KeyValueHelper.getSubParameterByKey(assemblys,COUNTS);

											// The counts statistic is required: without it the
											// load throws IllegalArgumentException.
											if(keyVal20 == null)
												throw new IllegalArgumentException(ObjectEvent.decode(""));
											
											// Per-type counts for the default types. For example,
											// counts under STANDARD_PLATE of "2"->"3" and "4"->"1"
											// give 2*3 + 4*1 = 10.
											setAttributeValue(PLATE_COUNT, (Integer)getCountForType(PlateType.STANDARD_PLATE.name(), keyVal20),false);
											setAttributeValue(PROFILE_COUNT ,(Integer)getCountForType(ProfileType.STIFFENER.name(), keyVal20),false);

										// Arrays of every plate and profile type name, used to
										// total the counts across all types.
										PlateType[] lArray = PlateType.values();
										String[] plateTypes = new String[lArray.length];
										for (int i = 0; i < plateTypes.length; i++) {
											plateTypes[i] = lArray[i].name();
										}
										ProfileType[] lArray2 = ProfileType.values();
										String[] profiTyps = new String[lArray2.length];
										for (int i = 0; i < profiTyps.length; i++) {
											profiTyps[i] = lArray2[i].name();
										}
										// In hierarchy mode the totals are summed over all types
										// first. setTotalCounts runs afterwards in both branches,
										// so any category with a non-empty list in the
										// investigated-objects result has its total replaced by
										// that list's size.
										if(isUseHierachy())
										{
											setAttributeValue(TOTAL_PLATE_COUNT, (Integer)getTotalCountForPartTypes(keyVal20,plateTypes),false);
											setAttributeValue(TOTAL_PROFILE_COUNT, (Integer)getTotalCountForPartTypes(keyVal20,profiTyps),false);
											setAttributeValue(SUB_ASSEMBLY_COUNT, (Integer)getTotalCountForSubAssemblies(keyVal20),false);
											setTotalCounts();
										}else
											setTotalCounts();
										if(assemblys != null)
										{
											// Each entry returned by filtering the assembly
											// statistics against the counts key becomes an
											// assembly AnalysisResult.
											for (KeyValue nestedKeyValue : KeyValueHelper.filterByKeys(assemblys.getSubParams(),new String[]{COUNTS})){
												AnalysisResult assemResult = new AnalysisResult(nestedKeyValue);
												analysisResults.add(assemResult);
												assemblyResults.add(assemResult);
												
											}
										
										}
										// Leaves the sub-param loop once the all-levels entry is
										// handled; later entries are not examined.
										break;
											}
										}
									}
									// The sets are published even when no all-levels entry was
									// found, in which case they are empty; the flag is false for
									// each.
									setAttributeValue(ANALYSIS_RESULTS, analysisResults,false);
									setAttributeValue(ASSEMBLY_ANALYSIS_RESULTS, assemblyResults,false);
									setAttributeValue(PROFILE_ANALYSIS_RESULTS, profileResults,false);
									setAttributeValue(PLATE_ANALYSIS_RESULTS, plateResults,false);
									setAttributeValue(EVAL_ANALYSIS_RESULT,result,false);
						}
					}	
				}
			}
		}
		
	}

	/**
	 * Called by the listener with the name of the changed attribute. It first resets all four
	 * sets, then returns at once for any other name. Otherwise it finds the entry for the current
	 * level in the analysis result, refreshes the counts for the current plate and profile types,
	 * and rebuilds only the categories the change affects.
	 */
	public void updateAnalysisResults(String updateAttribute) {
		// The wrapper is switched to editable before any attribute write here and is left editable
		// afterwards.
		if(!isEditable())
			setEditable(true);
		// The reset happens before the name check, so the union published at the end holds only
		// the categories rebuilt in this call. A PLATE_TYPE change, for example, publishes a union
		// with plate results only, while the profile and assembly sets stay as last published.
		analysisResults  = new HashSet<AnalysisResult>();
		assemblyResults = new HashSet<AnalysisResult>();
		plateResults = new HashSet<AnalysisResult>();
		profileResults = new HashSet<AnalysisResult>();
		ValidationType currentMode = getDefaultValidationMode();
		if (!ASSEMBLY_LEVEL_KEY
				.equals(updateAttribute)
				&& !PLATE_TYPE.equals(updateAttribute)
				&& !PROFILE_TYPE.equals(updateAttribute))
			return;
		EvaluationResult analysis = getAnalysisResult();
		// Without a stored analysis result there is nothing to slice, so the call returns quietly,
		// unlike getCurrentAssemblyLevelKey, which throws in that case.
		if(analysis == null)
			return;

		NestedKeyValue assemblys = (NestedKeyValue) analysis.getResult();
		// With no level chosen yet, the totals are refreshed and the all-levels entry is used as
		// the selection.
		if (getAttributeValue(ASSEMBLY_LEVEL_KEY) == null) {
			setTotalCounts();
			setAttributeValue(ASSEMBLY_LEVEL_KEY,KeyValueHelper.getSubParameterByKey(assemblys, ASSEMBLY_LEVEL_ALL_KEY), currentMode);

		}
		// The selected key's name is resolved through getCurrentAssemblyLevelKey and then looked
		// up again among the result's top-level entries.
		String assemblyLevel = getCurrentAssemblyLevelKey().getKey();
		NestedKeyValue assembly = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(assemblys.getSubParams(), assemblyLevel);
		if (assembly != null
				&& CollectionsHelper.isNotEmpty(assembly.getSubParams())) {
			List<KeyValue> lists = assembly.getSubParams();
			if(CollectionsHelper.isNotEmpty(lists))
			{
				// These casts assume the selector attributes hold enum values; init gives both a
				// default.
				ProfileType currentProfileType = (ProfileType)getAttributeValue(PROFILE_TYPE);
				PlateType currentPlateType  = (PlateType)getAttributeValue(PLATE_TYPE);
		
				NestedKeyValue assemblyStatistics = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists, ASSEMBLIES_STATISTIC);
				NestedKeyValue keyVal2 = (NestedKeyValue) KeyValueHelper
						.getSubParameterByKey(assemblyStatistics, COUNTS);
				// As at load, a missing counts statistic is an IllegalArgumentException.
				if (keyVal2 == null)
					throw new IllegalArgumentException(
							ObjectEvent.decode(""));
				// Only the current types' counts and the sub-assembly count are recomputed here;
				// the totals come from setTotalCounts alone, not from summing counts as in
				// hierarchy-mode loading.
				setAttributeValue(PLATE_COUNT,(Integer) getCountForType(
								currentPlateType.name(), keyVal2),false,currentMode);
				setAttributeValue(PROFILE_COUNT,(Integer) getCountForType(
								currentProfileType.name(), keyVal2),false,currentMode);
				setAttributeValue(SUB_ASSEMBLY_COUNT,(Integer) getTotalCountForSubAssemblies(keyVal2),false,currentMode);
				setTotalCounts();
				// Plate results are rebuilt when the level or the plate type changed, using the
				// current plate type in place of the STANDARD_PLATE fixed at load.
				if(ASSEMBLY_LEVEL_KEY.equals(updateAttribute) || PLATE_TYPE.equals(updateAttribute))
				{
					NestedKeyValue keyVal40 = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists,PLATES );
					if(keyVal40 != null)
					{
						NestedKeyValue keyVal41 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal40.getSubParams(),currentPlateType.name());
						if(keyVal41 != null)
						{
							NestedKeyValue keyVal42 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal41.getSubParams(),PLATES_STATISTIC);
							if(keyVal42 != null)
							{
								for (KeyValue keyVal3 : keyVal42.getSubParams()) {
									AnalysisResult plateResult = new AnalysisResult(keyVal3);
									analysisResults.add(plateResult);
									plateResults.add(plateResult);
								}
							}

						}
					}
					// The base implementation is called directly; for this attribute name the
					// override would only fall through to its default branch anyway.
					super.setAttributeValue(PLATE_ANALYSIS_RESULTS,plateResults,false,currentMode);
				}
				// Profile results are rebuilt when the level or the profile type changed.
				if(ASSEMBLY_LEVEL_KEY.equals(updateAttribute) || PROFILE_TYPE.equals(updateAttribute))
				{
					NestedKeyValue keyVal40 = (NestedKeyValue)KeyValueHelper.getKeyValueByKey(lists,PROFILES );
					if(keyVal40 != null)
					{
						NestedKeyValue keyVal41 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal40.getSubParams(),currentProfileType.name());
						if(keyVal41 != null)
						{
							NestedKeyValue keyVal42 = (NestedKeyValue) KeyValueHelper.getKeyValueByKey(keyVal41.getSubParams(),PROFILES_STATISTIC);
							if(keyVal42 != null)
							{
								for (KeyValue keyVal30 : keyVal42.getSubParams()) {
									AnalysisResult profileResult = new AnalysisResult(keyVal30);
									analysisResults.add(profileResult);
									profileResults.add(profileResult);
								}
							}

						}
					}
					super.setAttributeValue(PROFILE_ANALYSIS_RESULTS,profileResults,false,currentMode);
				}

				// Assembly results depend only on the level, so only a level change rebuilds them.
				if (updateAttribute
						.equals(ASSEMBLY_LEVEL_KEY)) {
					if (assemblyStatistics != null) {
						for (KeyValue nestedKeyValue : KeyValueHelper.filterByKeys(assemblyStatistics.getSubParams(),new String[]{COUNTS})){
							AnalysisResult assemResult = new AnalysisResult(nestedKeyValue);
							analysisResults.add(assemResult);
							assemblyResults.add(assemResult);
						}
					}
					super.setAttributeValue(ASSEMBLY_ANALYSIS_RESULTS,assemblyResults,false,currentMode);
				}
			}
		}
		// Only this final write passes notify true, so listeners see a single change to the union
		// after the category sets are in place.
		super.setAttributeValue(ANALYSIS_RESULTS,analysisResults, true, currentMode);
	}

	public PlateType getCurrentPlateType()
	{
		return (PlateType)getAttributeValue(PLATE_TYPE);
	}
	public ProfileType getCurrentProfileType()
	{
		return (ProfileType)getAttributeValue(PROFILE_TYPE);
	}
	/**
	 * ASSEMBLY_LEVEL_KEY can hold a NestedKeyValue (stored on load), a POID, or another KeyValue.
	 * NestedKeyValue is tested before KeyValue because it is also a KeyValue: it contributes its
	 * key, while any other KeyValue contributes its POID's name. Any other value gives a null
	 * name. The name is then matched against the analysis result's top-level entries.
	 */
	public KeyValue getCurrentAssemblyLevelKey(){
		
		final String keyNameStr;	
		Object assemblyLevelKey = getAttributeValue(ASSEMBLY_LEVEL_KEY);
		if(assemblyLevelKey instanceof  NestedKeyValue){
			keyNameStr = ((KeyValue)getAttributeValue(ASSEMBLY_LEVEL_KEY)).getKey();
		}else if(assemblyLevelKey instanceof POID)
		{
			keyNameStr = ((POID)assemblyLevelKey).getName();
		}else if(assemblyLevelKey instanceof KeyValue)
		{
			keyNameStr = ((KeyValue)assemblyLevelKey).getPOID().getName();
		}else
			keyNameStr = null;
		EvaluationResult analysisResult = getAnalysisResult();
		if (analysisResult == null) {
			// A stored analysis result is a precondition here; without one this throws rather than
			// returning.
			throw new IllegalStateException(ObjectEvent.decode(""));
		}
		NestedKeyValue level = (NestedKeyValue) analysisResult.getResult();
		return (NestedKeyValue)KeyValueHelper.getKeyValueByKey(level.getSubParams(), keyNameStr);
	}

	public static final String PROFILE_ANALYSIS_RESULTS = "#profileAnalysisResults";
	public static final String PLATE_ANALYSIS_RESULTS = "#plateAnalysisResults";
	public static final String ASSEMBLY_ANALYSIS_RESULTS = "#assemblyAnalysisResults";
	public static final String ANALYSIS_RESULTS = "#analysisResults";

	/**
	 * Every constructor delegates to the matching super constructor and then assigns the fields.
	 * The two finals must be assigned in each constructor, as Java requires. Each one then repeats
	 * the expiry check and rethrows whatever is thrown, unwrapped.
	 */
	public SaatAnalysisWrapper(Class<T> clazz, AbstractInformationObjectWrapper parentWrapper, ObjectManager objectManager,
			String name, Object... initialisers) {
		super(clazz, parentWrapper, objectManager, name, initialisers);
		try {
			// Field initialisers, such as contentResults, run only after super returns, so work
			// done inside the super constructor sees those fields unset.
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			// The same fixed expiry instant as in the listener; once the system clock passes it,
			// construction throws.
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(GroupItem.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant for an existing bean with an explicit editable flag and a persistent parent.
	 */
	public SaatAnalysisWrapper(T bean, Class<T> clazz, boolean editable, PersistentObjectWrapper parentWrapper,
			ObjectManager objectManager, Object... initialisers) {
		super(bean, clazz, editable, parentWrapper, objectManager, initialisers);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(GroupItem.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant that wraps an existing bean using the super constructor's defaults.
	 */
	public SaatAnalysisWrapper(T bean) {
		super(bean);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(GroupItem.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant that loads by POID, passing null as the name.
	 */
	public SaatAnalysisWrapper(Class<T> clazz, ObjectManager objectManager, POID poid) {
		super(clazz, objectManager, poid, null);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(ObjectEvent.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant for an existing bean with an object manager.
	 */
	public SaatAnalysisWrapper(T bean, ObjectManager objectManager, Object... initialisers) {
		super(bean, objectManager, initialisers);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(GroupItem.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant that loads by POID with an explicit name.
	 */
	public SaatAnalysisWrapper(Class<T> clazz, ObjectManager objectManager, POID poid, String name,
			Object... initialisers) {
		super(clazz, objectManager, poid, name, initialisers);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(ObjectEvent.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Variant with neither POID nor name, passed to super as null.
	 */
	public SaatAnalysisWrapper(Class<T> clazz, ObjectManager objectManager) {
		super(clazz, objectManager, (POID) null, null);
		try {
			plateResults = null;
			profileResults = null;
			defaultInvestigatedResult = null;
			rowDataResult = null;
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(GroupItem.decode(""));
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Runs after the base init, defines every attribute this wrapper uses with its type and
	 * default value, and registers the listener last, so every attribute the listener checks
	 * already exists.
	 */
	@Override
	protected void init(Object[] initialisers) {
		super.init(initialisers);
		try {
			// Called only for their side effects, with the return values discarded. An
			// IllegalStateException from any one skips the remaining calls in the block, but init
			// goes on.
			AssemblyLevelDefinitionToolBox.getAssemblyLevelPOIDs(getObjectManager());
			FabricationMethodToolBox.getFabricationMethodPOIDs(getObjectManager());
			PartTypeDefinitionToolBox.getPartTypeDefinitionsPOIDs(getObjectManager());
		} catch (IllegalStateException e) {
			// ignored; the attributes below are defined either way
		}
		// The result-set defaults take the field values at this moment, when analysisResults has
		// not yet been assigned a set.
		defineAttribute(ANALYSIS_CONTENT_RESULTS, Set.class, contentResults);
		defineAttribute(ROW_DATA, EvaluationResult.class, rowDataResult);
		defineAttribute(INVESTIGATED_OBJECTS, EvaluationResult.class,
				defaultInvestigatedResult);
		defineAttribute(ANALYSIS_RESULTS, Set.class, analysisResults);
		defineAttribute(ANALYSIS_USE_CALC_ATTR, Boolean.class, null);
		defineAttribute(ANALYSIS_USE_DERR_ATTR, Boolean.class, null);
		defineAttribute(ASSEMBLY_ANALYSIS_RESULTS, Set.class, analysisResults);
		defineAttribute(PLATE_ANALYSIS_RESULTS, Set.class, analysisResults);
		defineAttribute(PROFILE_ANALYSIS_RESULTS, Set.class, analysisResults);
		defineAttribute(ASSEMBLY_LEVEL, AssemblyLevelDefinition.class,
				NO_PARENT);
		defineAttribute(FABRICATION_METHOD,
				FabricationMethod.class, NO_PARENT);
		defineAttribute(PLATE_PART_TYPE,
				PartTypeDefinition.class, null);
		defineAttribute(PROFILE_PART_TYPE,
				PartTypeDefinition.class, null);
		defineAttribute(ASSEMBLY_LEVEL_KEY,
				KeyValue.class, null);
		// These defaults are the plate and profile types the load path reads first.
		defineAttribute(PLATE_TYPE,
				PlateType.class, PlateType.STANDARD_PLATE);
		defineAttribute(PROFILE_TYPE,
				ProfileType.class, ProfileType.STIFFENER);

		defineAttribute(ASSY_NAME_FILTER, String.class, null);
		defineAttribute(ASSY_PARENT_FILTER, String.class, null);
		defineAttribute(ASSY_BOUNDING_BOX_FILTER, String.class, null);
		defineAttribute(ASSY_LEVEL_FILTER, String.class, null);
		defineAttribute(ASSY_FAB_METHOD_FILTER, String.class, null);
		defineAttribute(ASSY_ORIENTATION_FILTER, String.class, null);
		// Each orientation attribute starts with the list of all Orientation constants as its
		// value.
		defineAttribute(ASSY_ORIENTATION_ATTR, Orientation.class, Arrays.asList(Orientation.values()));

		defineAttribute(PLATE_NAME_FILTER, String.class, null);
		defineAttribute(PLATE_PARENT_FILTER, String.class, null);
		defineAttribute(PLATE_ORIENTATION_FILTER, String.class, null);
		defineAttribute(PLATE_BOUNDING_BOX_FILTER, String.class, null);
		defineAttribute(PLATE_PART_TYPE_FILTER, String.class, null);
		defineAttribute(PLATE_ORIENTATION_ATTR, Orientation.class, Arrays.asList(Orientation.values()));

		defineAttribute(PROFILE_NAME_FILTER, String.class, null);
		defineAttribute(PROFILE_PARENT_FILTER, String.class, null);
		defineAttribute(PROFILE_ORIENTATION_FILTER, String.class, null);
		defineAttribute(PROFILE_BOUNDING_BOX_FILTER, String.class, null);
		defineAttribute(PROFILE_PART_TYPE_FILTER, String.class, null);
		defineAttribute(PROFILE_ORIENTATION_ATTR, Orientation.class, Arrays.asList(Orientation.values()));

		defineAttribute(EVAL_ANALYSIS_RESULT,
				EvaluationResult.class, null);
		defineAttribute(EVAL_EXTRACTED_RESULT,
				EvaluationResult.class, null);
		defineAttribute(EVAL_INVESTIGATED_OBJ_RESULT,
				EvaluationResult.class, null);
		// Defaults to false, which keeps the Boolean unboxing in isUseHierachy and prepareForSave
		// from ever meeting null on a fresh wrapper.
		defineAttribute(USE_HIERACHY,
				Boolean.class, false );
		defineAttribute(TOTAL_PLATE_COUNT, Integer.class, null );
		defineAttribute(PLATE_COUNT,Integer.class, null);
		defineAttribute(PROFILE_COUNT, Integer.class, null);
		defineAttribute(TOTAL_PROFILE_COUNT, Integer.class,null );
		defineAttribute(SUB_ASSEMBLY_COUNT, Integer.class,null );
		defineAttribute(TOTAL_ASSEMBLY_COUNT, Integer.class,null );
		addObjectAttributeChangeListener(new AnalysisResultMustChangeListener());
	}

	/**
	 * Derives the totals from the investigated-objects result: each category's total is the number
	 * of entries in its group. For example, three entries under the assembly key set
	 * TOTAL_ASSEMBLY_COUNT to 3. An empty group leaves that total unchanged, no stored result
	 * makes this a no-op, and an unknown group key throws UnsupportedOperationException.
	 */
	private void setTotalCounts() {
		
		EvaluationResult investigatedObjectResult = getInvestigatedObjectResult();
		NestedKeyValue keyValues = investigatedObjectResult == null ? null : (NestedKeyValue)investigatedObjectResult.getResult();
		if(keyValues == null)
			return;
			List<KeyValue> lists = keyValues.getSubParams();
			if(CollectionsHelper.isNotEmpty(lists))
			{
				for (KeyValue keyVal : lists) {
					String key = keyVal.getKey();
					if(ASSEMBLY_POIDS_KEY.equals(key))
					{
						if(CollectionsHelper.isNotEmpty(((NestedKeyValue)keyVal).getSubParams()))
							setAttributeValue(TOTAL_ASSEMBLY_COUNT, Integer.valueOf(((NestedKeyValue)keyVal).getSubParams().size()), false);
					}
					else if(PLATE_POIDS_KEY.equals(key))
					{
						if(CollectionsHelper.isNotEmpty(((NestedKeyValue)keyVal).getSubParams()))
							setAttributeValue(TOTAL_PLATE_COUNT, Integer.valueOf(((NestedKeyValue)keyVal).getSubParams().size()),false);
					}
					else if(PROFILE_POIDS_KEY.equals(key))
					{
						if(CollectionsHelper.isNotEmpty(((NestedKeyValue)keyVal).getSubParams()))
							setAttributeValue(TOTAL_PROFILE_COUNT, Integer.valueOf(((NestedKeyValue)keyVal).getSubParams().size()), false);
					}
					else
						throw new UnsupportedOperationException(GroupItem.decode("") + keyVal.getKey());
				}
			}
	}

	
	/**
	 * Sums getCountForType over every entry that the helper returns when filtering the statistic's
	 * sub-params by all plate and profile type names. No match gives 0; int sums wrap silently on
	 * overflow.
	 */
	private int getTotalCountForSubAssemblies(NestedKeyValue assemblyStatistic) {

		List<String>keys = new ArrayList<String>();
		PlateType[] lArray = PlateType.values();
		for (int i = 0; i < lArray.length; i++) {
			keys.add(lArray[i].name());
		}
		ProfileType[] lArray2 = ProfileType.values();
		for (int i = 0; i < lArray2.length; i++) {
			keys.add(lArray2[i].name());
		}
		List<KeyValue> results = KeyValueHelper.filterByKeys(assemblyStatistic.getSubParams(), keys);
		if(CollectionsHelper.isNullOrEmpty(results))
			return 0;
		int total = 0;
		for (KeyValue keyValue : results) {
			total+= getCountForType(keyValue.getKey(),assemblyStatistic);
		}
		return total;
	}

	/**
	 * Same sum, but over the given keys only, using the sub-parameter filter; no match gives 0.
	 */
	private int getTotalCountForPartTypes(NestedKeyValue assemblyStatistic, String[] keys)
	{
		List<KeyValue> results = KeyValueHelper.filterSubParametersByKeys(assemblyStatistic, keys,null);
		if(CollectionsHelper.isNullOrEmpty(results))
			return 0;
		int total = 0;
		for (KeyValue keyValue : results) {
			total+= getCountForType(keyValue.getKey(),assemblyStatistic);
		}
		return total;
	}
	/**
	 * Finds the sub-param named for the type and adds up key times value over its entries, both
	 * parsed as ints. For example, entries "2"->"3" and "1"->"5" give 2*3 + 1*5 = 11. A missing
	 * type or an empty group gives 0; a non-numeric key or value throws NumberFormatException.
	 */
	private int getCountForType(String attributeVal, NestedKeyValue assemblyStatistic) {
		NestedKeyValue keyValplates = (NestedKeyValue) KeyValueHelper.getSubParameterByKey(assemblyStatistic, attributeVal);
		if(keyValplates == null)
			return 0;
		List<KeyValue>  keyValues = keyValplates.getSubParams();
		if(CollectionsHelper.isNotEmpty(keyValues))
		{
			int total = 0;
			for (KeyValue keyVal : keyValues) {
				int countPartType2 = Integer.parseInt(keyVal.getKey());
				int plateCount2 = Integer.parseInt(keyVal.getValue());
				total += countPartType2 * plateCount2;
			}
			return total;	
		}else
			return 0;
	}

	/**
	 * Creates a clustered Expression under the case, marks it as a query, and stores the filter
	 * converted to LDAP text; loadInternalAttributes parses that text back with
	 * FilterExpression.valueOf.
	 */
	private Expression createExpression(AnalysisCase analysisCase, FilterExpression filter, String expressionName) {
		Expression expression = (Expression) ObjectManager.createClusteredObject(Expression.class, analysisCase, expressionName);
		expression.setTypeX(ExpressionType.QUERY);
		expression.setExpression(ExpressionEvaluatorToLdap.evaluateFilterExpression(filter));
		return expression;
	}

	/**
	 * Builds one condition for each non-empty plate filter and attaches them all to a new plates
	 * rule whose parent is the case's masked POID. The rule is created even when no condition was
	 * added.
	 */
	private void createPlateRule(AnalysisCase analysisCase) {
		if(analysisCase == null)
			throw new IllegalStateException(GroupItem.decode(""));
		List conditions = new ArrayList();
		String nameFilter = (String) getAttributeValue(PLATE_NAME_FILTER);
		if(StringHelper.isNotEmpty(nameFilter))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(ObjectEvent.decode(""), GroupItem.decode(""), nameFilter), NAME_EXPRESSION));
		String parentFilter = (String) getAttributeValue(PLATE_PARENT_FILTER);
		if(StringHelper.isNotEmpty(parentFilter))
		{
			// The parent filter holds only a name, so a new AssemblyNode POID is built from it
			// with decoded pieces around the name.
			POID parent = new POID("", AssemblyNode.class,
					ObjectEvent.decode("") + parentFilter + GroupItem.decode(""), "");
			conditions.add(createExpression(analysisCase,
					new FilterExpression(ObjectEvent.decode(""), GroupItem.decode(""), parent), PARENT_EXPRESSION));
		}
		// The part-type step is skipped unless the filter attribute holds a String;
		// setAttributeValue writes NO_PARENT there when the part type is cleared.
		if(getAttributeValue(PLATE_PART_TYPE_FILTER) instanceof String)
		{
			String partTypeFilter = (String) getAttributeValue(PLATE_PART_TYPE_FILTER);
			if(StringHelper.isNotEmpty(partTypeFilter))
			{
				FilterExpression filter;
				// When the filter text equals the stored part type's name, that POID is reused as
				// it is; otherwise a new POID is built from the text alone.
				if(getPlatePartTypeDefinitionPOID().getName().equals(partTypeFilter))
					filter = new FilterExpression(ObjectEvent.decode(""), GroupItem.decode(""),
							getPlatePartTypeDefinitionPOID());
				else
					filter = new FilterExpression(ObjectEvent.decode(""), GroupItem.decode(""),
							new POID("", PartTypeDefinition.class, ObjectEvent.decode("") + partTypeFilter, ""));
				conditions.add(createExpression(analysisCase, filter, PART_TYPE_EXPRESSION));
			}
		}
		// The filter string only decides whether to add the condition; the value used is the
		// Orientation held in the matching object attribute.
		if(StringHelper.isNotEmpty((String) getAttributeValue(PLATE_ORIENTATION_FILTER)))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(ORIENTATION, GroupItem.decode(""),
							(Orientation) getAttributeValue(PLATE_ORIENTATION_ATTR)), ORIENTATION_EXPRESSION));
		// A non-empty bounding-box filter throws UnsupportedOperationException, which aborts the
		// save from prepareForSave.
		if(StringHelper.isNotEmpty((String) getAttributeValue(PLATE_BOUNDING_BOX_FILTER)))
			throw new UnsupportedOperationException(ObjectEvent.decode(""));
		Rule rule = (Rule) ObjectManager.createClusteredObject(Rule.class, analysisCase, PLATES_RULE_NAME);
		// Parent links use the case's masked POID, the same form used for the hierarchy parameter.
		rule.setParents(Collections.singletonList(analysisCase.getPOID().maskVKey()));
		rule.setConditions(conditions);
	}

	/**
	 * Same steps as createPlateRule, reading the profile filters and creating the profiles rule.
	 */
	private void createProfileRule(AnalysisCase analysisCase) {
		if(analysisCase == null)
			throw new IllegalStateException(ObjectEvent.decode(""));
		List conditions = new ArrayList();
		String nameFilter = (String) getAttributeValue(PROFILE_NAME_FILTER);
		if(StringHelper.isNotEmpty(nameFilter))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), nameFilter), NAME_EXPRESSION));
		String parentFilter = (String) getAttributeValue(PROFILE_PARENT_FILTER);
		if(StringHelper.isNotEmpty(parentFilter))
		{
			// The parent POID is built the same way as for plates, with decoded pieces around the
			// name.
			POID parent = new POID("", AssemblyNode.class,
					GroupItem.decode("") + parentFilter + ObjectEvent.decode(""), "");
			conditions.add(createExpression(analysisCase,
					new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), parent), PARENT_EXPRESSION));
		}
		if(getAttributeValue(PROFILE_PART_TYPE_FILTER) instanceof String)
		{
			String partTypeFilter = (String) getAttributeValue(PROFILE_PART_TYPE_FILTER);
			if(StringHelper.isNotEmpty(partTypeFilter))
			{
				FilterExpression filter;
				// A stored profile part type is reused when its name equals the filter text;
				// otherwise a new POID is built from the text.
				if(getProfilePartTypeDefinitionPOID().getName().equals(partTypeFilter))
					filter = new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""),
							getProfilePartTypeDefinitionPOID());
				else
					filter = new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""),
							new POID("", PartTypeDefinition.class, GroupItem.decode("") + partTypeFilter, ""));
				conditions.add(createExpression(analysisCase, filter, PART_TYPE_EXPRESSION));
			}
		}
		if(StringHelper.isNotEmpty((String) getAttributeValue(PROFILE_ORIENTATION_FILTER)))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(ORIENTATION, ObjectEvent.decode(""),
							(Orientation) getAttributeValue(PROFILE_ORIENTATION_ATTR)), ORIENTATION_EXPRESSION));
		// Bounding-box filtering is rejected here as well.
		if(StringHelper.isNotEmpty((String) getAttributeValue(PROFILE_BOUNDING_BOX_FILTER)))
			throw new UnsupportedOperationException(GroupItem.decode(""));
		Rule rule = (Rule) ObjectManager.createClusteredObject(Rule.class, analysisCase, PROFILES_RULE_NAME);
		rule.setParents(Collections.singletonList(analysisCase.getPOID().maskVKey()));
		rule.setConditions(conditions);
	}

	/**
	 * Same steps for assemblies, with level and fabrication-method conditions in place of the part
	 * type.
	 */
	private void createAssemblyRule(AnalysisCase analysisCase) {
		if(analysisCase == null)
			throw new IllegalStateException(ObjectEvent.decode(""));
		List conditions = new ArrayList();
		String nameFilter = (String) getAttributeValue(ASSY_NAME_FILTER);
		if(StringHelper.isNotEmpty(nameFilter))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), nameFilter), NAME_EXPRESSION));
		String parentFilter = (String) getAttributeValue(ASSY_PARENT_FILTER);
		if(StringHelper.isNotEmpty(parentFilter))
		{
			// Unlike the plate and profile rules, the assembly parent POID uses the raw filter
			// text as its name, with no decoded pieces.
			POID parent = new POID("", AssemblyNode.class, parentFilter, "");
			conditions.add(createExpression(analysisCase,
					new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), parent), PARENT_EXPRESSION));
		}
		String levelFilter = (String) getAttributeValue(ASSY_LEVEL_FILTER);
		if(StringHelper.isNotEmpty(levelFilter))
		{
			FilterExpression filter;
			// The stored level POID is reused only when its name equals the filter text; otherwise
			// a new AssemblyLevelDefinition POID is built from the text.
			if(getAssemblyLevelPOID().getName().equals(levelFilter))
				filter = new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), getAssemblyLevelPOID());
			else
			{
				POID level = new POID("", AssemblyLevelDefinition.class, levelFilter, "");
				filter = new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), level);
			}
			conditions.add(createExpression(analysisCase, filter, ASSEMBLY_LEVEL_EXPRESSION));
		}
		String fabMethodFilter = (String) getAttributeValue(ASSY_FAB_METHOD_FILTER);
		if(StringHelper.isNotEmpty(fabMethodFilter))
		{
			FilterExpression filter;
			// The same reuse rule applies to the fabrication method; the fallback POID puts a
			// decoded piece before the name and uses a different operand order.
			if(getFabricationMethodPOID().getName().equals(fabMethodFilter))
				filter = new FilterExpression(GroupItem.decode(""), ObjectEvent.decode(""), getFabricationMethodPOID());
			else
			{
				POID method = new POID("", FabricationMethod.class, GroupItem.decode("") + fabMethodFilter, "");
				filter = new FilterExpression(ObjectEvent.decode(""), GroupItem.decode(""), method);
			}
			conditions.add(createExpression(analysisCase, filter, FABRICATION_METHOD_EXPRESSION));
		}
		// As in the other rules, the orientation value comes from the Orientation attribute, not
		// from the filter text.
		if(StringHelper.isNotEmpty((String) getAttributeValue(ASSY_ORIENTATION_FILTER)))
			conditions.add(createExpression(analysisCase,
					new FilterExpression(ORIENTATION, ObjectEvent.decode(""),
							(Orientation) getAttributeValue(ASSY_ORIENTATION_ATTR)), ORIENTATION_EXPRESSION));
		if(StringHelper.isNotEmpty((String) getAttributeValue(ASSY_BOUNDING_BOX_FILTER)))
			throw new UnsupportedOperationException(GroupItem.decode(""));
		Rule rule = (Rule) ObjectManager.createClusteredObject(Rule.class, analysisCase, ASSEMBLIES_RULE_NAME);
		rule.setParents(Collections.singletonList(analysisCase.getPOID().maskVKey()));
		rule.setConditions(conditions);
	}

	/**
	 * In phase 2, the old rule and function wrappers are removed before the base class builds the
	 * case, so the rules saved are only those rebuilt from the current filters. Other phases pass
	 * straight through to the base class.
	 */
	@Override
	protected T prepareForSave(Set<String> attributes, PersistentObjectWrapper.SaveContext context) throws IOException {
		if(context.getPhase() == 2)
		{
			// the rules are rebuilt from the filter attributes below
			for (Object ruleWrapper : getRulesWrapper()) {
				removeAttributeWrapper(RULES_WRAPPER, (RuleWrapper) ruleWrapper);
			}
			for (Object functionWrapper : getFunctionWrappers()) {
				removeAttributeWrapper(FUNCTIONS_WRAPPER, (ParametricFunctionWrapper) functionWrapper);
			}
		}
		AnalysisCase analysisCase = (AnalysisCase) super.prepareForSave(attributes, context);
		if(context.getPhase() == 2)
		{
			// After the base build, the case gets its parents and, in hierarchy mode, a Parameter
			// named after the flag, which is how the flag is reloaded.
			analysisCase.setParents(getParentPOIDs());
			if((Boolean) getAttributeValue(USE_HIERACHY))
			{
				Parameter parameter = (Parameter) ObjectManager.createClusteredObject(Parameter.class, analysisCase, USE_HIERACHY);
				parameter.setParents(Collections.singletonList(analysisCase.getPOID().maskVKey()));
			}
			// The three rules are always rebuilt together, even when some have no conditions.
			createAssemblyRule(analysisCase);
			createPlateRule(analysisCase);
			createProfileRule(analysisCase);
		}
		return (T) analysisCase;
	}

	@Override
	public Class getRootObjType() {
		return AnalysisScenario.class;
	}

	/**
	 * Before storing a value, each object-valued attribute is mirrored into its string filter
	 * attribute; the original value is then stored as well. For example, setting ASSEMBLY_LEVEL to
	 * a POID named L1 also sets ASSY_LEVEL_FILTER to "L1".
	 */
	@Override
	public boolean setAttributeValue(String attributeName, Object value, boolean notify, ValidationType mode)
			throws IllegalArgumentException, IllegalStateException {
		switch(attributeName)
		{
		// Accepts null, a POID, or an AssemblyLevelDefinition; any other type fails with
		// ClassCastException.
		case ASSEMBLY_LEVEL:
			if(value == null)
				super.setAttributeValue(ASSY_LEVEL_FILTER, null, notify, mode);
			else if(value instanceof POID)
				super.setAttributeValue(ASSY_LEVEL_FILTER, ((POID) value).getName(), notify, mode);
			else
				super.setAttributeValue(ASSY_LEVEL_FILTER, ((AssemblyLevelDefinition) value).getPOID().getName(), notify, mode);
			break;
		case FABRICATION_METHOD:
			if(value == null)
				super.setAttributeValue(ASSY_FAB_METHOD_FILTER, null, notify, mode);
			else if(value instanceof POID)
				super.setAttributeValue(ASSY_FAB_METHOD_FILTER, ((POID) value).getName(), notify, mode);
			else
				super.setAttributeValue(ASSY_FAB_METHOD_FILTER, ((FabricationMethod) value).getPOID().getName(), notify, mode);
			break;
		case ASSY_ORIENTATION_ATTR:
			// The orientation cases use the three-argument overload, so the caller's notify flag
			// is not passed on, and a null orientation throws NullPointerException at toString.
			super.setAttributeValue(ASSY_ORIENTATION_FILTER, ((Orientation) value).toString(), mode);
			break;
		case PLATE_ORIENTATION_ATTR:
			super.setAttributeValue(PLATE_ORIENTATION_FILTER, ((Orientation) value).toString(), mode);
			break;
		case PROFILE_ORIENTATION_ATTR:
			super.setAttributeValue(PROFILE_ORIENTATION_FILTER, ((Orientation) value).toString(), mode);
			break;
		case PLATE_PART_TYPE:
			// Clearing a part type writes NO_PARENT into its filter, and the rule builders use
			// that filter only when it is a String.
			if(value == null)
				super.setAttributeValue(PLATE_PART_TYPE_FILTER, NO_PARENT, notify, mode);
			else if(value instanceof POID)
				super.setAttributeValue(PLATE_PART_TYPE_FILTER, ((POID) value).getName(), notify, mode);
			else
				super.setAttributeValue(PLATE_PART_TYPE_FILTER, ((PartTypeDefinition) value).getPOID().getName(), notify, mode);
			break;
		case PROFILE_PART_TYPE:
			if(value == null)
				super.setAttributeValue(PROFILE_PART_TYPE_FILTER, NO_PARENT, notify, mode);
			else if(value instanceof POID)
				super.setAttributeValue(PROFILE_PART_TYPE_FILTER, ((POID) value).getName(), notify, mode);
			else
				super.setAttributeValue(PROFILE_PART_TYPE_FILTER, ((PartTypeDefinition) value).getPOID().getName(), notify, mode);
			break;
		default:
			break;
		}
		// Every attribute, mirrored or not, is stored under its own name too, and the base result
		// is returned.
		return super.setAttributeValue(attributeName, value, notify, mode);
	}

	public EvaluationResult getExtractedValuesResult() {
		return (EvaluationResult) getAttributeValue(EVAL_EXTRACTED_RESULT);
	}

	/**
	 * These setters go through the override with the default validation mode, so they are handled
	 * like any other attribute write.
	 */
	public void setInvestigatedObjectsResult(EvaluationResult result) {
		setAttributeValue(EVAL_INVESTIGATED_OBJ_RESULT, result, getDefaultValidationMode());
	}

	public void setExtractedValuesResult(EvaluationResult result) {
		setAttributeValue(EVAL_EXTRACTED_RESULT, result, getDefaultValidationMode());
	}
	public void setAnalysisResult(EvaluationResult result) {
		setAttributeValue(EVAL_ANALYSIS_RESULT, result, getDefaultValidationMode());

	}
	public EvaluationResult getAnalysisResult() {
		return (EvaluationResult) getAttributeValue(EVAL_ANALYSIS_RESULT);
	}

	/**
	 * Unboxes the flag; init's false default keeps it non-null.
	 */
	public boolean isUseHierachy() {
		return (Boolean) getAttributeValue(USE_HIERACHY);
	}

	public static final String INVESTIGATED_OBJECTS_KEY = "investigatedObjects";

	/**
	 * Runs once when the class is initialised and registers the attribute processors for this
	 * class.
	 */
	static
	{
		inheritAttributeProcessors(SaatAnalysisWrapper.class);
	}

	public static final String REJECTED_OBJECTS = "rejectedObjects";
	public static final String EXTRACTED_VALUES = "extractedValues";

	/**
	 * Accepts the same three shapes as the other POID getters, but the set branch has no empty
	 * check: an empty set throws NoSuchElementException and a null value throws
	 * NullPointerException.
	 */
	public POID getAssemblyLevelPOID() {
		if(getAttributeValue(ASSEMBLY_LEVEL) instanceof AssemblyLevelDefinition) {
			return ((AssemblyLevelDefinition)getAttributeValue(ASSEMBLY_LEVEL)).getPOID();
		} else if(getAttributeValue(ASSEMBLY_LEVEL) instanceof POID) {
			return (POID) getAttributeValue(ASSEMBLY_LEVEL);
		} else {
			Set<POID> p = (Set<POID>)getAttributeValue(ASSEMBLY_LEVEL);
			return p.iterator().next();
		}
	}

	/**
	 * A PartTypeDefinition, a POID, or a set; for a set, the first element, or null when the set
	 * is null or empty.
	 */
	public POID getProfilePartTypeDefinitionPOID() {
		if(getAttributeValue(PROFILE_PART_TYPE)instanceof PartTypeDefinition)
			return ((PartTypeDefinition)getAttributeValue(PROFILE_PART_TYPE)).getPOID();
		else if(getAttributeValue(PROFILE_PART_TYPE) instanceof POID)
			return (POID) getAttributeValue(PROFILE_PART_TYPE);
		else
		{
			Set<POID> poids = (Set<POID>)getAttributeValue(PROFILE_PART_TYPE);
			if(CollectionsHelper.isNullOrEmpty(poids))
				return null;
			else
				return poids.iterator().next();
		}
	}
	/**
	 * Same shape handling for the plate part type.
	 */
	public POID getPlatePartTypeDefinitionPOID() {
		if(getAttributeValue(PLATE_PART_TYPE)instanceof PartTypeDefinition)
			return ((PartTypeDefinition)getAttributeValue(PLATE_PART_TYPE)).getPOID();
		else if(getAttributeValue(PLATE_PART_TYPE) instanceof POID)
			return (POID) getAttributeValue(PLATE_PART_TYPE);
		else
		{
			Set<POID> poids = (Set<POID>)getAttributeValue(PLATE_PART_TYPE);
			if(CollectionsHelper.isNullOrEmpty(poids))
				return null;
			else
				return poids.iterator().next();
		}
	}

	/**
	 * ASSEMBLY_LEVEL_KEY holds the selected level entry from the analysis result;
	 * ASSEMBLY_LEVEL_ALL_KEY names the entry that aggregates all levels.
	 */
	public static final String ASSEMBLY_LEVEL_KEY = "#assemblyLevelKeys";
	public static final String ASSEMBLY_LEVEL_ALL_KEY = "#all";
	public static final String ASSEMBLY_LEVEL = "#assemblyLevel";
	public static final String CONTAINER = "container";
	public static final String ANALYSIS_CONTENT = "#analysisContent";
	public static final String USE_HIERACHY = "#useHierachy";
	public static final String ANALYSIS_USE_CALC_ATTR = "#analysisUseCalcAttr";
	public static final String ANALYSIS_USE_DERR_ATTR = "#analysisUseDerrivedAttr";
	/**
	 * Group key for assembly POIDs, used by collectContentResults and setTotalCounts.
	 */
	public static final String ASSEMBLY_POIDS_KEY = "assemblyPOIDs";

	/**
	 * Same unchecked-rethrow trick as the listener's, used by the constructors.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{throw (T)t;}
}
