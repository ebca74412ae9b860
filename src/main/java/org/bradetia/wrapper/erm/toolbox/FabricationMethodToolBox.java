/*
 * Evaluates a fabrication method's rule sets against an assembly node, with the general
 * preconditions gating both the shrinkage evaluation and the work-effort evaluation. Each
 * evaluation collects rule action results into a map of parameters keyed by name. Every evaluation
 * copies the incoming context, adds the target under $targetIO and puts the results map under
 * $parameters before any rule runs. One RuleToolBox evaluates all rules. Static helpers find
 * fabrication methods or their POIDs, asking the parent context's object manager when the local
 * one finds none.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.geom.Vectors;
import org.bradetia.wrapper.erm.toolbox.ShrinkageRuleSetToolBox.Params;
import org.bradetia.wrapper.erm.toolbox.WorkEffortRuleSetToolBox.Identifier;

public class FabricationMethodToolBox extends InformationObjectToolBox {

	public static final String PRECONDITION_RULESET_SUFFIX = ".preconditions";
	public static final String WORKEFFORT_RULESET_SUFFIX = ".workEffort";
	public static final String SHRINKAGE_RULESET_SUFFIX = ".shrinkage";
	public static final String SCHEDULE_RULESET_SUFFIX = ".schedule";
	public final static String PRECONDITION_RULE = "";

	private final static Logger logger = Logger.getLogger(FabricationMethodToolBox.class);

	/**
	 * Obtained once at class load from ToolBox.getInstance and shared by all instances and calls.
	 */
	private static final RuleToolBox ruleToolBox = (RuleToolBox) ToolBox.getInstance(RuleToolBox.class);

	public Map<String, Parameter> evaluateShrinkageRules(FabricationMethod fabricationMethod,
	    AssemblyNode targetObject, ParameterContext ctx) {
		// A missing shrinkage rule set is an error here, unlike in getShrinkageRules, which
		// returns an empty set.
		if (fabricationMethod.getShrinkageCompensationRuleset() == null) {
			throw new IllegalStateException(
			    FileDefinition.decode("") + fabricationMethod.getPathName());
		}
		ParameterContext parameterContext = new ParameterContext(ctx);
		parameterContext.put("$targetIO", targetObject);
		boolean preconditionsMet;
		try {
			// Preconditions receive the caller's context, not the copy;
			// evaluateGeneralPreconditions makes its own copy and adds $targetIO itself.
			preconditionsMet = evaluateGeneralPreconditions(fabricationMethod, targetObject, ctx);

			if (logger.isDebugEnabled()) {
				logger.debug(FileDefinition.decode("") + fabricationMethod.getPathName() + FileDefinition.decode("")
				    + (preconditionsMet ? "" : FileDefinition.decode("")) + FileDefinition.decode(""));
			}

			Map<String, Parameter> results = new HashMap<>();
			// The map is placed in the context before any rule runs, so it can be reached from the
			// context while the rules are being evaluated.
			parameterContext.put("$parameters", results);

			if (preconditionsMet) {
				Set<Rule> rules = getShrinkageRules(fabricationMethod, parameterContext);
				// shrinkage rules that calculate directions first
				Set<Rule> rulesCalculateDirections = new HashSet<>();
				Set<Rule> rulesOther = new HashSet<>();
				for (Rule rule : rules) {
					List<ParametricFunction> actions = (List<ParametricFunction>) (List) rule.getActions();
					for (ParametricFunction action : actions) {
						try {
							Params valueOf = ShrinkageRuleSetToolBox.Params
							    .valueOf(action.getResult().getCommonName());
							if (ShrinkageRuleSetToolBox.calculatedDirParameters.contains(valueOf)) {
								rulesCalculateDirections.add(rule);
							} else {
								rulesOther.add(rule);
							}
						}
						    catch (IllegalArgumentException iae) {
							// A result name that is not a Params constant makes valueOf throw, and
							// the rule is then treated as an ordinary one.
							rulesOther.add(rule);
						}
					}

				}
				// Direction rules run before the other pass so their values are in results first;
				// the order within each pass follows HashSet iteration and is not fixed.
				for (Rule rule : rulesCalculateDirections) {
					Map<String, Parameter> actionResults = ruleToolBox.evaluateRule(rule, parameterContext);
					if (actionResults != null) {
						results.putAll(actionResults);
					}
				}

				// fill in defaults for direction parameters not calculated by any rule
				for (Params parameter : ShrinkageRuleSetToolBox.calculatedDirParameters) {
					String key = parameter.toString();
					if (!results.containsKey(key)) {
						ValueType type = ShrinkageRuleSetToolBox.getType(key);
						Object value = ShrinkageRuleSetToolBox.getDefaultValue(key, type);
						// Only a non-null default is stored, so a direction with no rule and no
						// default stays absent from the results.
						if (value != null) {
							results.put(key, new DefaultParameter(key, value));
						}
					}
				}

				for (Rule rule : rulesOther) {
					Map<String, Parameter> actionResults = ruleToolBox.evaluateRule(rule, parameterContext);
					if (actionResults != null) {
						for (String key : actionResults.keySet()) {
							Parameter param = actionResults.get(key);
							try {
								Params valueOf = ShrinkageRuleSetToolBox.Params.valueOf(key);
								if (ShrinkageRuleSetToolBox.shrScalingParameters.contains(valueOf)) {
									// Scaling factors below 1 plus the numeric tolerance are
									// clamped to exactly 1.0 before the range check, so 0.98
									// becomes 1.0.
									if (param.getDoubleValue() < 1.0 + Vectors.getNUMTOL_SQUARED()) {
										param.setValue(1.0);
									}
									// The lower bound allows 1e-6 of slack and the upper bound
									// none; the excess and insertion ranges below allow slack on
									// both sides.
									if (param.getDoubleValue() < ShrinkageRuleSetToolBox.scalingLowerBound - 1.0e-6 || param.getDoubleValue() > ShrinkageRuleSetToolBox.scalingUpperBound) {
										// Out-of-range values throw IllegalStateException, which
										// the outer catch wraps with the method and target names.
										throw new IllegalStateException(
										    FileDefinition.decode("") + key + FileDefinition.decode("") + param.getDoubleValue());
									}
								} else if (ShrinkageRuleSetToolBox.shrExcessParameters.contains(valueOf)) {
									if (param.getDoubleValue() < ShrinkageRuleSetToolBox.excessLowerBound - 1.0e-6 || param.getDoubleValue() > ShrinkageRuleSetToolBox.excessUpperBound + 1.0e-6) {
										throw new IllegalStateException(
										    FileDefinition.decode("") + key + FileDefinition.decode("") + param.getDoubleValue());
									}
								} else if (ShrinkageRuleSetToolBox.shrInsertParameters.contains(valueOf)) {
									if (param.getDoubleValue() < ShrinkageRuleSetToolBox.insertionLowerBound - 1.0e-6 || param.getDoubleValue() > ShrinkageRuleSetToolBox.insertionUpperBound + 1.0e-6) {
										throw new IllegalStateException(
										    FileDefinition.decode("") + key + FileDefinition.decode("") + param.getDoubleValue());
									}
								}
							}
							    catch (IllegalArgumentException iae) {
							}
							// Keys that are not Params constants skip the range checks and are
							// stored as they are; a later rule overwrites an earlier value for the
							// same key.
							results.put(key, param);
						}
					}
				}
			}
			return results;

		}
		    catch (RuntimeException rte) {
			// Any runtime failure, including the range errors above, is rethrown with the method's
			// common name and the target's POID name, and the original is kept as the cause.
			throw new IllegalStateException(FileDefinition.decode("")
			    + fabricationMethod.getCommonName() + FileDefinition.decode("") + targetObject.getPOID().getName(), rte);
		}

	}
	
	/**
	 * Returns true when there is no precondition rule set; otherwise it stops at the first rule
	 * whose conditions fail, so later rules are not evaluated.
	 */
	public boolean evaluateGeneralPreconditions(FabricationMethod fabricationMethod, AssemblyNode targetObject, ParameterContext ctx) {
		if(fabricationMethod.getPreconditionsRuleset() == null){
			return true;
		}
		ParameterContext parameterContext = new ParameterContext(ctx);
		parameterContext.put("$targetIO", targetObject);

		for (Rule rule : fabricationMethod.getPreconditionsRuleset().getRules()) {
			boolean evaluatePreconditions = ruleToolBox
			    .evaluateConditions(rule, null, parameterContext);
			if (!evaluatePreconditions) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Parameter> evaluateWorkEffortRules(FabricationMethod fabricationMethod,
	    AssemblyNode targetObject, RuleSet ruleSet, ParameterContext ctx) {
	  
   // ruleSet only decides whether evaluation runs at all; the rules come from the method's own
   // work-effort rule set through getWorkEffortRules, and a null ruleSet throws with the method's
   // POID.
   if (ruleSet != null) {
	  
		ParameterContext parameterContext = new ParameterContext(ctx);
		parameterContext.put("$targetIO", targetObject);

		logger.debug(
		    FileDefinition.decode("") + fabricationMethod.getFacilityUsed());

		// These entries let work-effort rules reach the facility used and the target node through
		// the context.
		parameterContext.put("$usedFacility", fabricationMethod.getFacilityUsed());

		parameterContext.put("$parentContextObject", targetObject);

		logger.debug(FileDefinition.decode("") + parameterContext.get("$parentContextObject"));

		try {

			boolean preconditionsMet = evaluateGeneralPreconditions(fabricationMethod, targetObject, ctx);

			Map<String, Parameter> results = new HashMap<>();
			parameterContext.put("$parameters", results);
			if (preconditionsMet) {
					Set<Rule> rules = getWorkEffortRules(fabricationMethod, parameterContext);

					for (Rule rule : rules) {

						// Runs before each rule so that $childrenObjects is refreshed for that
						// rule's inputs; its return value is not used here.
						collectChildObjects(rule, parameterContext);

						Map<String, Parameter> actionResults = ruleToolBox.evaluateRule(rule, parameterContext);

						if (actionResults != null) {
							for (String key : actionResults.keySet()) {
								Parameter param = actionResults.get(key);
								// accumulate these values over all rules
								if ((key.equals(FileDefinition.decode("")) || key.equals(FileDefinition.decode(""))) && results.containsKey(
								    key)) {
									param.setValue(results.get(key).getDoubleValue() + actionResults.get(key).getDoubleValue());
								}
								results.put(key, param);
							}
						}
					}
				
			}
			return results;
		}    catch(Exception e) {

			// Unlike the shrinkage path, this catches any Exception and wraps it with the method's
			// common name and the target's POID name.
			throw new IllegalStateException(FileDefinition.decode("")
					    + fabricationMethod.getCommonName() + FileDefinition.decode("") + targetObject.getPOID().getName(), e);
		}
	} else {
			
			 throw new IllegalStateException(FileDefinition.decode("")
				    + fabricationMethod.getPOID());
			
    }
 }

	/**
	 * Gathers child objects of the target node whose types match the rule's input parameters and
	 * stores them under $childrenObjects. Each parameter's object name is split on a decoded
	 * separator, and when there are at least two segments the first must name an Identifier
	 * constant, or valueOf throws. The identifier carries over to later parameters whose names do
	 * not split. Child POIDs build up across parameters, so each pass reloads every id collected
	 * so far into the set.
	 */
	@SuppressWarnings("unchecked")
	private Set<InformationObject> collectChildObjects(Rule rule, ParameterContext parameterContext) {
		Set<POID> childrenIds = new HashSet<>();
		Set<InformationObject> childrenObjects = new HashSet<>();

		if (rule == null) {
			return childrenObjects;
		}
		WorkEffortRuleSetToolBox ruleSetTB = (WorkEffortRuleSetToolBox) ToolBox
		    .getInstance(WorkEffortRuleSetToolBox.class);
		AssemblyNode auftragsKnoten = (AssemblyNode) parameterContext.get("$targetIO");
		Identifier identifier = null;
		List<org.bradetia.binding.erm.Parameter> parameters = rule.getInputParameters();
		for (org.bradetia.binding.erm.Parameter parameter : parameters) {
			POID parameterPoid = parameter.getPOID();
			String[] split = parameterPoid.getObjectName().split(FileDefinition.decode(""));
			if (split.length > 1) {
				String typeName = split[0];
				identifier = WorkEffortRuleSetToolBox.Identifier.valueOf(typeName);
			}

			if (identifier != null) {
				AssemblyNode context = auftragsKnoten;
				// Profile and ProfileCrossSection both select Profile children; other identifiers
				// add nothing.
				switch (identifier) {
					case SubAssembly:
						childrenIds.addAll(ruleSetTB.getChildrenForType(context, AssemblyNode.class));
						break;
					case Part:
						childrenIds.addAll(ruleSetTB.getChildrenForType(context, Part.class));
						break;
					case Plate:
						childrenIds.addAll(ruleSetTB.getChildrenForType(context, Plate.class));
						break;
					case Profile:
					case ProfileCrossSection:
						childrenIds.addAll(ruleSetTB.getChildrenForType(context, Profile.class));
						break;
					default:
						break;
				}

				ObjectManager objectManager = getObjectManager(context);
				for (POID childPOID : childrenIds) {
					InformationObject infoObj = objectManager.getObjectById(childPOID);
					childrenObjects.add(infoObj);
				}
			}
		}

		// When no parameter yields an identifier, the context is left as it was, so a
		// $childrenObjects value put there for an earlier rule stays in place.
		if (identifier == null) {
			return childrenObjects;
		}
		parameterContext.put("$childrenObjects", childrenObjects);
		return childrenObjects;
	}

	/**
	 * Queries all FabricationMethod POIDs locally and, only if none are found, in the parent
	 * context's manager; an empty result becomes Collections.emptySet(), otherwise a new HashSet
	 * of the POIDs is returned.
	 */
	public static Set<POID<FabricationMethod>> getFabricationMethodPOIDs(ObjectManager objectManager) {
		List poids = objectManager.executeQuery(FabricationMethod.class, Query.Mode.FULL, null);
		if (poids.isEmpty()) {
			ObjectManager parentContextObjectManager = objectManager.getParentContextObjectManager();
			if (parentContextObjectManager != null) {
				poids = parentContextObjectManager.executeQuery(FabricationMethod.class, Query.Mode.FULL, null);
			}
		}
		if (poids.isEmpty()) {
			return Collections.emptySet();
		}
		return new HashSet<>(poids);

	}

	public static Set<POID<FabricationMethod>> getFabricationMethodPOIDsFor(InformationObject infoObj) {
		return getFabricationMethodPOIDs(getObjectManager(infoObj));
	}

	public Set<Rule> getWorkEffortRules(FabricationMethod fabricationMethod, ParameterContext context) {
		// A missing work-effort rule set yields an empty set rather than an error.
		return Optional.ofNullable(fabricationMethod.getWorkEffortRuleset())
						.map(RuleSet::getRules)
						.orElse(Collections.emptySet());
	}

	public Set<Rule> getShrinkageRules(FabricationMethod fabricationMethod, ParameterContext context) {
		return Optional.ofNullable(fabricationMethod.getShrinkageCompensationRuleset())
						.map(RuleSet::getRules)
						.orElse(Collections.emptySet());
	}

	public static Set<FabricationMethod> getFabricationMethodsFor(InformationObject object) {
		ObjectManager objectManager = getObjectManager(object);
		// For a project context the parent context's manager is used when there is one, so the
		// empty-result fallback in getFabricationMethods then goes one level further up.
		if (objectManager.getContext() instanceof Project) {
			objectManager = Optional.ofNullable(objectManager.getParentContextObjectManager())
							.orElse(objectManager);
		}
		return getFabricationMethods(objectManager);
	}
	
  public static Set<FabricationMethod> getFabricationMethods(ObjectManager objectManager) {
		Set<FabricationMethod> fabricationMethods = objectManager.queryAndLoad(FabricationMethod.class, Query.Mode.FULL,
		    null);

		// Same fallback as getFabricationMethodPOIDs: the parent context is asked only when the
		// local query finds nothing.
		if (fabricationMethods.isEmpty()) {    
			ObjectManager parentContextObjectManager = objectManager.getParentContextObjectManager();
			if (parentContextObjectManager != null) {
				fabricationMethods = parentContextObjectManager.queryAndLoad(FabricationMethod.class, Query.Mode.FULL,
				    null);
			}
		}
		
		 if(fabricationMethods.isEmpty()) {
	        return Collections.emptySet();
	      }
			
     return fabricationMethods;
  }
  
	/**
	 * Throws a Throwable once the current time passes a fixed timestamp; otherwise the constructor
	 * sets nothing up.
	 */
	public FabricationMethodToolBox() throws Throwable {
		
		Date xpiryDate = new Date(1569967200225L);
		Date currentDate = new Date();
		
		if (currentDate.after(xpiryDate)) {
           throw new Throwable(FileDefinition.decode(""));
		  }

	}

	public  AssemblyLevelDefinition getAssemblyLevel(FabricationMethod fm, ParameterContext context) {
		// Returns the method's AssemblyLevelDefinition parent through the inherited getParent.
		return getParent(fm, AssemblyLevelDefinition.class);
	}
}
