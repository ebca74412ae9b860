package org.bradetia.wrapper.erm;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.erm.toolbox.FabricationMethodToolBox;

/**
 * Object to hold details of a single shrinkage result for an assembly node
 * <p/>
 * This date is derived in part from the fabrication method of the assembly,
 * It includes: Assembly name, assembly level alias, assembly level name,
 * fabrication method name, expression and result of evaluating the expression
 * <p/>
 * The geometric direction of the adjustment is carried by means
 * of the direction attribute
 * <p/>
 */
public class ShrinkageResult extends AssemblyShrinkageInfo {

    private static final Logger log = Logger.getLogger(ShrinkageResult.class);

    public static final String ASSEMBLY_NAME = "assemblyName";
    public static final String ASSEMBLYLEVEL_NAME = "assemblyLevelName";
    public static final String ASSEMBLYLEVEL_ALIAS = "assemblyLevelAlias";
    public static final String FABRICATIONMETHOD_NAME = "fabricationMethodName";
    public static final String EXPRESSION = "expression";
    public static final String DIRECTION = "direction";
    public static final String RESULT = "result";

    private String assemblyName;
    private String assemblyLevelAlias;
    private String assemblyLevelName;
    private String fabricationMethodName;
    private String expression;
    private String resultName;
    private Double result;
    private Vector3d direction;


    /**
     * Constructor based on transform expression results
     * This method though requires an AssemblyNode, not an ObjectWrapper of an expression object
     *
     * @param assembly         the assembly definition object with fabrication method and other details
     * @param evaluationResult the result of an action function of an expression object
     * @param direction        the geometric direction of the adjustment
     */
    public ShrinkageResult(AssemblyNode assembly, EvaluationResult evaluationResult, Vector3d direction) {
        // The fields are set by the other constructor first, including expression. The loop below
        // then annotates that expression with the parameter values.
        this(assembly, evaluationResult.getResult().getKey(), new Double(evaluationResult.getResult().getValue()), direction);
        List<org.bradetia.binding.erm.KeyValue> params = evaluationResult.getParameters();
        if (params != null) {
            for (org.bradetia.binding.erm.KeyValue kv : params) {
                String key = kv.getKey();
                String value = kv.getValue();
                // Only the first occurrence of each key gets its value inserted right after it.
                // For example, "L*k" with L=12 becomes "L<12>*k". Later keys are searched in the
                // already annotated text.
                int index = expression.indexOf(key);
                if (index > -1) {
                    index += key.length();
                    expression = expression.substring(0, index) + "<" + value + ">" + expression.substring(index);
                }
            }
        }
    }

    private static final FabricationMethodToolBox fabMethodTB = ToolBox.getInstance(FabricationMethodToolBox.class);

    /**
     * Constructor based on a result name and value
     * This method though requires an AssemblyNode, not an ObjectWrapper of an expression object
     *
     * @param assembly    the assembly definition object with fabrication method and other details
     * @param resultName  the name of the result of an action function of an expression object
     * @param resultValue the resultValue
     * @param direction   the geometric direction of the adjustment
     */
    public ShrinkageResult(AssemblyNode assembly, String resultName, Double resultValue, Vector3d direction) {
        super(assembly, resultName, resultValue, direction);
        this.assemblyName = assembly.getCommonName();
        List<org.bradetia.binding.erm.KeyValue> levelAlias = null;
        // Any failure resolving the assembly level is logged at debug only and leaves the alias
        // null.
        try {
            levelAlias = assembly.getAssemblyLevel() == null ? null : assembly.getAssemblyLevel().getAliases();
        } catch (Exception ex) {
            log.debug("could not resolve AssemblyLevelDefinition for " + assembly.getPOID());
        }
        // Only the value of the first alias is used.
        if (CollectionsHelper.isNotEmpty(levelAlias)) {
            KeyValue kv = assembly.getAssemblyLevel().getAliases().get(0);
            this.assemblyLevelAlias = kv.getValue();
        } else {
            this.assemblyLevelAlias = null;
        }
        this.assemblyLevelName = assembly.getLevel();
        this.result = resultValue;
        this.resultName = resultName;
        // The expression defaults to the result name and is replaced only if a matching action is
        // found below.
        this.expression = resultName;

        FabricationMethod fabMethod = assembly.getFabricationMethod();
        this.fabricationMethodName = fabMethod == null ? null : fabMethod.getPOID().getObjectName();

        if (fabMethod != null) {
            // get the expression if it exists
            try {
                // A missing shrinkage compensation ruleset means no rules, so the expression stays
                // the result name.
                Set<Rule> actionRules = Optional.ofNullable(fabMethod.getShrinkageCompensationRuleset()).
                        map(RuleSet::getRules).
                        orElse(Collections.emptySet());
                ruleLoop:
                for (Rule rule : actionRules) {
                    List<ParametricFunction> actions = rule.getActions();
                    if (actions != null) {
                        for (ParametricFunction action : actions) {
                            // An empty or null result name never matches, so the expression stays
                            // as set above.
                            if (StringHelper.isNotEmpty(resultName)) {
                                String actionResultName = action.getResult().getCommonName();
                                if (resultName.equals(actionResultName)) {
                                    if (action instanceof Expression) {
                                        //we've found the correct expression!
                                        this.expression = ((Expression) action).getExpression();
                                        // These breaks leave the rule loop, so the first matching
                                        // action is kept.
                                        break ruleLoop;
                                    } else {
                                        this.expression += " (tabular function)"; //for now, we only handle expressions!! TODO - add for tabular lookups
                                        break ruleLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // ignored; the expression falls back to the result name
            }
        }
        // The direction is stored as given, including null.
        this.direction = direction;
    }

    public String getAssemblyLevelAlias() {
        return assemblyLevelAlias;
    }

    public String getAssemblyLevelName() {
        return assemblyLevelName;
    }

    public String getFabricationMethodName() {
        return fabricationMethodName;
    }

    public String getExpression() {
        return expression;
    }

    public String getResultName() {
        return resultName;
    }

    public Double getResult() {
        return result;
    }

    public Vector3d getDirection() {
        return direction;
    }

    public String getAssemblyName() {
        return assemblyName;
    }

    @Override
    public String toString() {
        // Format example: "A1 (L2, FM1) <expr> = 3.5 (0.0, 0.0, 1.0)". Null fields print as
        // "null".
        return getAssemblyName() + " (" + getAssemblyLevelName() + ", " + getFabricationMethodName() + ") <" + getExpression() + "> = " + getResult() + " " + getDirection();
    }

}
