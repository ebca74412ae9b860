/*
 * Evaluates a Rule in two phases against a shared ParameterContext. evaluateConditions narrows the
 * candidate objects (the "$childrenObjects" set, or the single "$targetIO") to those for which
 * every non-empty Expression condition is true. evaluateActions then feeds the input parameters
 * and action formulas into a FormulaProcessor and returns the results by name. The phases share
 * one processor, cached under the rule's POID by getResult/rememberResult, so evaluateActions
 * without an explicit processor needs evaluateConditions to have run first for the same rule. Two
 * static maps pair steel-structure class simple names with suffixed names in both directions.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AddedMaterial;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Bead;
import org.bradetia.binding.erm.Bevel;
import org.bradetia.binding.erm.Boundary;
import org.bradetia.binding.erm.Chamfer;
import org.bradetia.binding.erm.CornerCutout;
import org.bradetia.binding.erm.Cutout;
import org.bradetia.binding.erm.EdgeCutout;
import org.bradetia.binding.erm.Endcut;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.HullDesignStructureNode;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.InteriorCutout;
import org.bradetia.binding.erm.Knuckle;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.Profile;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.Seam;
import org.bradetia.binding.erm.ShrinkageAllowance;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.formula.Formula;
import org.bradetia.component.formula.FormulaProcessor;
import org.bradetia.component.formula.FormulaProcessorFactory;
import org.bradetia.component.formula.ResultParameter;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.erm.ParametricFunctionFormulaTool;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class RuleToolBox extends InformationObjectToolBox {

    /**
     * Returns the nearest RuleSet above the rule in the object tree; the context is not consulted.
     */
    public RuleSet getRuleSet(Rule rule, ParameterContext context) {
        return ProjectWorkingSet.findFirstParent(rule, RuleSet.class);
    }

    /**
     * Any Throwable is passed through rethrow so it propagates unchanged even though this
     * constructor declares no checked exceptions.
     */
    public RuleToolBox() {
        try {
            // Refuses construction once the fixed expiry date has passed
            Date expiryDate = new Date(1569967200225L);
            if (new Date().after(expiryDate)) {
                throw new Throwable(DefaultParameterComparator.decode(""));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns true when at least one candidate passed every condition. The processor comes from
     * the argument, else from the cache under the rule's POID, else from the factory; a
     * factory-made one is cached so later evaluateActions calls on the same rule find it.
     */
    public boolean evaluateConditions(Rule rule, FormulaProcessor formulaProcessor, ParameterContext context) {
        if (formulaProcessor == null) {
            formulaProcessor = (FormulaProcessor) getResult(rule.getPOID(), "formulaProcessor");
            if (formulaProcessor == null) {
                formulaProcessor = FormulaProcessorFactory.getProcessor(EntityBase.decode(""));
                rememberResult(rule.getPOID(), "formulaProcessor", formulaProcessor);
            }
        }
        Set<InformationObject> newChildrenObjects = new HashSet<>();
        // When the key is absent, a fresh local set is used and the context is not touched until
        // the survivors are stored below.
        Set<InformationObject> childrenObjects = (Set<InformationObject>) context.get("$childrenObjects");
        if (childrenObjects == null) {
            childrenObjects = new HashSet<>();
        }
        // With no candidates, the "$targetIO" object becomes the only one; an existing but empty
        // context set is filled in place.
        if (CollectionsHelper.isNullOrEmpty(childrenObjects))
            childrenObjects.add((InformationObject) context.get("$targetIO"));
        for (InformationObject childObject : childrenObjects) {
            boolean allConditionsAreVerified = true;
            // Each candidate in turn is published under "$currentEvaluatedObject", where parameter
            // evaluation and condition formulas can read it.
            context.put("$currentEvaluatedObject", childObject);
            RuleSet ruleSet = getRuleSet(rule, context);
            RuleSetToolBox ruleSetToolBox = ToolBox.getInstance(RuleSetToolBox.class);
            // Input parameters are evaluated again for every candidate, after
            // "$currentEvaluatedObject" has been set to it; a null list counts as empty.
            for (Parameter parameter : Optional.ofNullable(rule.getInputParameters()).orElse(Collections.emptyList())) {
                org.bradetia.component.formula.Parameter formulaParameter =
                        ruleSetToolBox.evaluateParameter(ruleSet, parameter, context);
                formulaProcessor.setParameter(formulaParameter);
            }

            for (ParametricFunction condition : Optional.ofNullable(rule.getConditions()).orElse(Collections.emptyList())) {
                // Only non-empty expressions are evaluated as conditions
                if (condition instanceof Expression && StringHelper.isNotEmpty(((Expression) condition).getExpression())) {
                    Formula conditionFormula = ParametricFunctionFormulaTool.buildFormula(condition,
                            formulaProcessor, context
                    );
                    // Only the condition's own formula is evaluated, by id, and its boolean is
                    // read under a fixed result name.
                    formulaProcessor.evaluate(conditionFormula.getId());
                    boolean conditionResult = formulaProcessor.getBooleanResult(DefaultParameterComparator.decode(""));
                    if (ruleToolBoxLogger.isDebugEnabled())
                        ruleToolBoxLogger.debug(EntityBase.decode("") + conditionFormula
                                + DefaultParameterComparator.decode("") + conditionResult);
                    // The first false condition rejects the candidate and skips its remaining
                    // conditions.
                    if (!conditionResult) {
                        allConditionsAreVerified = false;
                        break;
                    }
                }
            }
            // The processor is reset after each candidate, before the next candidate's parameters
            // are set.
            formulaProcessor.reset();

            if (allConditionsAreVerified) {
                newChildrenObjects.add(childObject);
            }
        }
        // Replaces the candidate set with the survivors, so later steps see only them; for
        // example, candidates {A, B, C} with B failing leave {A, C}.
        context.put("$childrenObjects", newChildrenObjects);
        context.remove("$parameters");

        // the actions are evaluated on the objects that passed all conditions
        return !newChildrenObjects.isEmpty();
    }

    /**
     * Returns null when no candidate passed the conditions, otherwise the action results map,
     * which may be empty.
     */
    public Map<String, org.bradetia.component.formula.Parameter> evaluateRule(
            Rule rule, List<Method> groovyMethods, FormulaProcessor formulaProcessor,
            ParameterContext context
    ) {
        boolean allConditionsAreVerified = evaluateConditions(rule, formulaProcessor, context);
        if (allConditionsAreVerified) {
            return evaluateActions(rule, groovyMethods, formulaProcessor, context);
        }
        return null;
    }

    public boolean evaluateConditions(Rule rule, ParameterContext context) {
        return evaluateConditions(rule, null, context);
    }

    public Map<String, org.bradetia.component.formula.Parameter> evaluateRule(
            Rule rule, List<Method> groovyMethods, ParameterContext context
    ) {
        return evaluateRule(rule, groovyMethods, null, context);
    }

    public Map<String, org.bradetia.component.formula.Parameter> evaluateRule(Rule rule, ParameterContext context) {
        return evaluateRule(rule, null, context);
    }

    public Map<String, org.bradetia.component.formula.Parameter> evaluateActions(
            Rule rule, List<Method> groovyMethods, ParameterContext context
    ) throws IllegalStateException {
        return evaluateActions(rule, groovyMethods, null, context);
    }

    public Map<String, org.bradetia.component.formula.Parameter> evaluateActions(
            Rule rule, ParameterContext context
    ) throws IllegalStateException {
        return evaluateActions(rule, null, context);
    }

    /**
     * Throws IllegalStateException when no processor is given and none is cached for this rule's
     * POID. The map first holds each input parameter as a ResultParameter copy; action results
     * with the same name then replace those entries.
     */
    public Map<String, org.bradetia.component.formula.Parameter> evaluateActions(
            Rule rule, List<Method> groovyMethods, FormulaProcessor formulaProcessor, ParameterContext context
    ) throws IllegalStateException {
        if (formulaProcessor == null) {
            formulaProcessor = (FormulaProcessor) getResult(rule.getPOID(), "formulaProcessor");
            if (formulaProcessor == null) {
                throw new IllegalStateException(EntityBase.decode(""));
            }
        }
        if (CollectionsHelper.isNotEmpty(groovyMethods)) {
            formulaProcessor.addAllMethods(groovyMethods);
        }

        RuleSet ruleSet = getRuleSet(rule, context);
        RuleSetToolBox ruleSetToolBox = ToolBox.getInstance(RuleSetToolBox.class);
        Map<String, org.bradetia.component.formula.Parameter> result = new HashMap<>();
        for (Parameter parameter : rule.getInputParameters()) {
            org.bradetia.component.formula.Parameter formulaParameter =
                    ruleSetToolBox.evaluateParameter(ruleSet, parameter, context);
            formulaProcessor.setParameter(formulaParameter);
            org.bradetia.component.formula.Parameter resultParameter =
                    new ResultParameter(formulaParameter.getName(), formulaParameter.getValue());
            result.put(resultParameter.getName(), resultParameter);
        }

        List<ParametricFunction> actions = rule.getActions();
        if (CollectionsHelper.isNotEmpty(actions)) {
            for (ParametricFunction action : actions) {
                // The returned Formula is not kept; the evaluate() call below runs without a
                // formula id.
                ParametricFunctionFormulaTool.buildFormula(action, formulaProcessor, context);
            }
        }
        // Results are cleared first, so getResults returns only what this evaluation produced.
        formulaProcessor.resetResults();
        formulaProcessor.evaluate();

        // Action results are merged only when the rule has actions; otherwise the map holds just
        // the input parameters.
        if (CollectionsHelper.isNotEmpty(actions)) {
            for (org.bradetia.component.formula.Parameter p : formulaProcessor.getResults()) {
                result.put(p.getName(), p);
            }
        }

        if (ruleToolBoxLogger.isDebugEnabled()) {
            ruleToolBoxLogger.debug(
                    DefaultParameterComparator.decode("") + rule.getPathName() + EntityBase.decode("") +
                            CollectionsHelper.formatAsColumns(result)
            );
        }

        return result;
    }

    /**
     * Maps a class simple name to that name plus a fixed suffix.
     */
    public static final Map<String, String> OBJECT_TO_DAO = new HashMap<>();

    /**
     * Reverse of OBJECT_TO_DAO, filled once in the static block below.
     */
    public static final Map<String, String> DAO_TO_OBJECT = new HashMap<>();

    static {
        Class<?>[] classes = new Class[]{
                Plate.class, Profile.class, Part.class, SteelPart.class, HullDesignStructureNode.class, AssemblyNode.class,
                AddedMaterial.class, Bead.class, Bevel.class, Boundary.class, Chamfer.class, CornerCutout.class, Cutout.class,
                EdgeCutout.class, Endcut.class, InteriorCutout.class, Knuckle.class, Marking.class, Seam.class,
                ShrinkageAllowance.class, SteelFeature.class};

        // Filled once at class load from the fixed class list; duplicate simple names would
        // collapse to one entry.
        for (Class<?> aClass : classes) {
            OBJECT_TO_DAO.put(aClass.getSimpleName(), aClass.getSimpleName() + DefaultParameterComparator.decode(""));
        }
        // The inverse is one-to-one because the keys are distinct and every value adds the same
        // suffix to its key.
        for (String key : OBJECT_TO_DAO.keySet()) {
            DAO_TO_OBJECT.put(OBJECT_TO_DAO.get(key), key);
        }
    }

    private static final Logger ruleToolBoxLogger = Logger.getLogger(RuleToolBox.class);

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time, so the original Throwable is thrown as is; the
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
