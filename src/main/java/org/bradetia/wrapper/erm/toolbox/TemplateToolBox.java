/*
 * Evaluates template rules by feeding a formula processor and collecting what it produces. The
 * working entry point is evaluateRule with a processor, which hands off to the matching
 * evaluateActions. That method registers methods and builds one formula per rule action. It then
 * pushes context parameters from "$parameters" and the rule's inputs (resolved by
 * evaluateParameter), adds default ship or assembly parameters through defineParameterFormula, and
 * evaluates. The overloads without a processor throw UnsupportedOperationException. The static
 * parameter sets are shared by all instances, and the constructor fails once the clock passes a
 * fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AssemblyTemplateRuleSet;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.PlateType;
import org.bradetia.binding.erm.ProfileType;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.ShipTemplateRuleSet;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.formula.AbstractFormulaProcessor;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.component.formula.FormulaProcessor;
import org.bradetia.component.formula.Parameter;
import org.bradetia.component.formula.ResultParameter;
import org.bradetia.component.formula.expr.ExprWalkerUtil;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.erm.ParametricFunctionFormulaTool;

/**
 * Rule toolbox for ship, assembly, plate and profile templates, built on the RuleToolBox
 * evaluation contract.
 */
public class TemplateToolBox extends RuleToolBox {

    private static final Logger logger = Logger.getLogger(TemplateToolBox.class);

    // formula processor invoker functions
    public static final String APPLY = "apply";
    public static final String INVOKE = "invoke";
    // rule set
    public static final String STOCKS_RULE = "Stocks";
    public static final String PARTS_RULE = "Parts";
    public static final String SUBASSEMBLIES_RULE = "Subassemblies";
    public static final String MATERIAL_SPECS_RULE = "MaterialSpecifications";
    public static final String ASSEMBLY_SPECS_RULE = "AssemblySpecifications";
    public static final String GENERAL_PARTICULARS_RULE = "GeneralParticulars";
    public static final String PARAMETERS_RULE = "Parameters";
    // parameter prefix
    public static final String MATERIAL_PREFIX = "";
    public static final String PLATE_PREFIX = "";
    public static final String PROFILE_PREFIX = "";
    public static final String ASSEMBLY_PREFIX = "";
    // action name
    public static final String PLATE_ACTION_NAME = "Plate";
    public static final String PROFILE_ACTION_NAME = "Profile";
    public static final String PLATE_STOCK_ACTION_NAME = "PlateStock";
    public static final String PROFILE_STOCK_ACTION_NAME = "ProfileStock";
    // stock prefix
    public static final String PROFILE_STOCK_PREFIX = "";
    public static final String PLATE_STOCK_PREFIX = "";

    /**
     * Copies the declared type of inputParameter onto the processor's own parameter of the same
     * name, so a value defined from a formula keeps its intended type. The cast means fp must be
     * an AbstractFormulaProcessor, or a ClassCastException follows. If the processor has no
     * parameter of that name, nothing changes.
     */
    private void applyParameterType(Parameter inputParameter, FormulaProcessor fp) {
         
        AbstractFormulaProcessor afp = (AbstractFormulaProcessor) fp;
        Parameter internal = afp.getParameters().get(inputParameter.getName());
        if(internal != null) {
            internal.setType(inputParameter.getType());
        }

    }

    /**
     * Default parameters every ship template gets: three typed String and four typed Double.
     * defineDefaultParameters gives each one a formula unless the processor or a rule action
     * already supplies it.
     */
    static final Set<Parameter> shipParameters = new HashSet<Parameter>();

    static {
        
         
        DefaultParameter template = new DefaultParameter(ShipToolBox.ShipParams.commonName.toString(), String.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.typeX.toString(), String.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.buildNumber.toString(), String.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.lpp.toString(), Double.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.b.toString(), Double.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.d.toString(), Double.class);
        shipParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ShipParams.deadweight.toString(), Double.class);
        shipParameters.add(template);
    }

     

    /**
     * Assembly templates get a single default, commonName.
     */
    static final Set<Parameter> assemblyParameters = new HashSet<Parameter>();

    static {
        
          
        DefaultParameter template = new DefaultParameter(ShipToolBox.AssemblyParams.commonName.toString(), String.class);
        assemblyParameters.add(template);

    }

    /**
     * Fallback definitions that evaluateParameter returns for plate rule sets when the context has
     * no value. Most entries pass a class as the second constructor argument, while typeX passes
     * the PlateType.STANDARD_PLATE constant.
     */
    static final Set<Parameter> plateParameters = new HashSet<Parameter>();

    static {
        
          
        DefaultParameter template = new DefaultParameter(ShipToolBox.PlateParams.commonName.toString(), String.class);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.typeX.toString(), PlateType.STANDARD_PLATE);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.materialTypeExpr.toString(), NormalData.decryptString(""));
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.materialThicknessExpr.toString(), Double.class);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.materialOffset.toString(), Double.class);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.lengthExpr.toString(), Double.class);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.widthExpr.toString(), Double.class);
        plateParameters.add(template);
        template = new DefaultParameter(ShipToolBox.PlateParams.perimeterLengthExpr.toString(), Double.class);
        plateParameters.add(template);

    }

    /**
     * Fallback definitions for profile rule sets, used by evaluateParameter in the same way as
     * plateParameters; typeX passes the ProfileType.STIFFENER constant.
     */
    static final Set<Parameter> profileParameters = new HashSet<Parameter>();

    static {
        
          
        DefaultParameter template = new DefaultParameter(ShipToolBox.ProfileParams.typeX.toString(), ProfileType.STIFFENER);
        profileParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ProfileParams.materialTypeExpr.toString(), FileDefinition.decodeText(""));
        profileParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ProfileParams.designation.toString(), NormalData.decryptString(""));
        profileParameters.add(template);
        template = new DefaultParameter(ShipToolBox.ProfileParams.lengthExpr.toString(), Double.class);
        profileParameters.add(template);

    }

    public TemplateToolBox() {
        super();

        // The check throws a plain Throwable, and sneakyThrow lets it leave the constructor
        // unchecked, so no throws clause is needed. After the instant, every attempt to create
        // this toolbox fails.
        try {
            // refuse to run after a fixed expiry date
            final Date curDate = new Date(1569967200225L);
            Date otiDate = new Date();

            if (otiDate.after(curDate)) {
                throw new Throwable(NormalData.decryptString(""));
            }
        } catch (Throwable t) {
            throw TemplateToolBox.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * This is the only evaluateRule overload that does work; it adds nothing beyond
     * evaluateActions with the processor.
     */
    @Override
    public Map<String, Parameter> evaluateRule(Rule rule, List<Method> methods,
            FormulaProcessor fp, ParameterContext ctx) {

        Map<String, Parameter> result = this.evaluateActions(rule, methods, fp, ctx);

        return result;
    }

    /**
     * Overloads that take no FormulaProcessor are not supported here, so callers must use the
     * variants that pass one.
     */
    @Override
    public Map<String, Parameter> evaluateActions(Rule rule, ParameterContext ctx)
            throws IllegalStateException {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));

    }

    /**
     * Resolves a rule input parameter in a fixed order. First comes the context map "$parameters",
     * keyed by the parameter's object name, but only when its value is non-null. Then, for rule
     * sets that are neither ship nor assembly, come the plate or profile defaults, chosen by a
     * keyword in the lowercased common name. Anything unresolved ends in
     * UnsupportedOperationException, which aborts evaluateActions.
     */
    public Parameter evaluateParameter(RuleSet ruleSet,
            org.bradetia.binding.erm.Parameter parameter, ParameterContext ctx)
            throws UnsupportedOperationException {

        Map<String, Parameter> parameters = (Map<String, Parameter>) ctx.get("$parameters");
        if (parameters != null) {
            Parameter param = parameters.get(parameter.getPOID().getObjectName());
            if (param != null && param.getValue() != null) {
                return param;
            }
        }

        // Ship and assembly rule sets have no fallback set here, so an input missing from the
        // context ends in the exception below.
        if (ruleSet instanceof ShipTemplateRuleSet
                || ruleSet instanceof AssemblyTemplateRuleSet) {
            // do nothing
        } else if ((ruleSet.getCommonName().toLowerCase().contains(NormalData.decryptString("")))) {
            for (Parameter param : TemplateToolBox.plateParameters) {
                if (param.getName().equals(parameter.getPOID().getObjectName())) {
                    return param;
                }
            }
        } else if ((ruleSet.getCommonName().toLowerCase().contains(FileDefinition.decodeText("")))) {
            for (Parameter param : TemplateToolBox.profileParameters) {
                if (param.getName().equals(parameter.getPOID().getObjectName())) {
                    return param;
                }
            }
        }

        throw new UnsupportedOperationException(
                NormalData.decryptString("") + parameter.getPOID().getName()
                + FileDefinition.decodeText(""));
    }

    @Override
    public Map<String, Parameter> evaluateRule(Rule rule, ParameterContext ctx) {
        throw new UnsupportedOperationException(NormalData.decryptString(""));
    }

    @Override
    public boolean evaluateConditions(Rule rule, ParameterContext ctx) {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }

    @Override
    public Map<String, Parameter> evaluateActions(Rule rule, List<Method> methods,
            ParameterContext ctx) throws IllegalStateException {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }

    /**
     * Ensures the processor can produce parameter. If it has no result yet and no rule action's
     * expression assigns this name, a formula is built from the name plus the parameter's value
     * text. For example, with name lpp and no action assigning it, the formula is lpp followed by
     * the text built from its value. If an action does assign it, only the type is copied.
     */
    private void defineParameterFormula(RuleSet ruleSet, Parameter parameter,
            FormulaProcessor fp) {

        String name = parameter.getName();
        Object value = null;
        // A NullPointerException from getResult is treated the same as a missing result.
        try {
            value = fp.getResult(name);
        } catch (NullPointerException npe) {
            // expected
        }

        if (value == null) {

            // check if any rule result has the parameter

            for (Rule r : ruleSet.getRules()) {
                for (ParametricFunction action : r.getActions()) {
                    // Each action is cast to Expression, so an action of another
                    // ParametricFunction kind raises ClassCastException here.
                    String expr = ((Expression) action).getExpression();

                    // An action counts as defining this parameter only if it starts with the name
                    // and the separator, has more than one character beyond the name, and lacks
                    // the rejected ending. A bare name or a match that only shares a prefix still
                    // gets a default formula.
                    if (expr.startsWith(name + NormalData.decryptString("")) && expr.length() > name.length() + 1 && !expr.endsWith(FileDefinition.decodeText(""))) {
                        applyParameterType(parameter, fp);
                        return;
                    }

                }

            }

            // we are here if no rule has to the parameter

            String value1 = parameter.getValue() != null ? NormalData.decryptString("") + parameter.getValue() : FileDefinition.decodeText("");

            String formula = name + value1;

            try {
                fp.defineFormula(name, formula);
            } catch (ParseException e) {
                // A formula that fails to parse becomes an IllegalArgumentException carrying the
                // full formula text.
                throw new IllegalArgumentException(
                        NormalData.decryptString("") + formula, e);
            }

            applyParameterType(parameter, fp);
        }
    }

    @Override
    public boolean evaluateConditions(Rule rule, FormulaProcessor fp,
            ParameterContext ctx) {
        return super.evaluateConditions(rule, fp, ctx);
    }

    /**
     * Only ship and assembly rule sets receive defaults; plate, profile and other rule sets get
     * none from this method.
     */
    private void defineDefaultParameters(RuleSet ruleSet,
            FormulaProcessor formulaProcessor) {
        if (ruleSet instanceof ShipTemplateRuleSet) {
            for (Parameter parameter : shipParameters) {
                defineParameterFormula(ruleSet, parameter, formulaProcessor);
            }

        } else if (ruleSet instanceof AssemblyTemplateRuleSet) {
            for (Parameter parameter : assemblyParameters) {
                defineParameterFormula(ruleSet, parameter, formulaProcessor);
            }

        }

    }

    /**
     * Order matters here. Methods are registered before formulas are built so expressions can
     * refer to them. Action formulas come before context parameters, so context values cannot
     * shadow a name the processor already reports as a result. Inputs and defaults come next, then
     * results are reset and everything is evaluated.
     */
    @Override
    public Map<String, Parameter> evaluateActions(Rule rule, List<Method> methods,
            FormulaProcessor fp, ParameterContext ctx) throws IllegalStateException {
        if (CollectionsHelper.isNotEmpty(methods)) {
            fp.addAllMethods(methods);
        }

        // getRuleSet is inherited; the rule set it returns picks the parameter fallbacks, the
        // defaults and the context name used below.
        RuleSet ruleSet = getRuleSet(rule, ctx);

        logger.debug(FileDefinition.decodeText("") + rule.getPathName() + NormalData.decryptString("") + ruleSet.getPathName());

        List<ParametricFunction> actions = rule.getActions();

        if (CollectionsHelper.isNotEmpty(actions)) {
            // define formulas
            for (ParametricFunction pf : actions) {
                ParametricFunctionFormulaTool.buildFormula(pf, fp, ctx);
            }

        }

        Map<String, Parameter> result = new HashMap<String, Parameter>();

        // update formula to replace recent values

        Map<String, Parameter> parameters = (Map<String, Parameter>) ctx.get("$parameters");

        // A context parameter is pushed only when no current processor result has the same name;
        // null entries in the map are skipped.
        if (CollectionsHelper.isNotEmpty(parameters)) {
            for (Parameter param : parameters.values()) {
                boolean found = false;

                for (Parameter res : fp.getResults()) {
                    if (param != null && param.getName().equals(res.getName())) {
                        found = true;
                        break;
                    }
                }

                if (!found && param != null) {
                    fp.setParameter(param);
                }
            }
        }

        // evaluate actions

        // rule input parameters

        for (org.bradetia.binding.erm.Parameter ruleParameter : rule.getInputParameters()) {

            // Each declared input is resolved; an unresolved input throws and stops the whole
            // evaluation before fp.evaluate runs.
            Parameter param = this.evaluateParameter(ruleSet, ruleParameter, ctx);

            // Inputs that are already ResultParameters are neither set nor returned. Others are
            // set on the processor and also returned wrapped as ResultParameters, unless an output
            // of the same name replaces them later.
            if (!(param instanceof ResultParameter)) {
                fp.setParameter(param);
                ResultParameter rs = new ResultParameter(param);
                result.put(rs.getName(), rs);
            }
        }

        // add default template parameters
        defineDefaultParameters(ruleSet, fp);

        // The rule set's name is set on ExprWalkerUtil before evaluating, so expressions walked
        // during evaluate use this rule set as their context.
        ExprWalkerUtil.setContextName(ruleSet.getPOID().getName());
        // Results are cleared before evaluate, so getResults below holds only what this run
        // produced.
        fp.resetResults();

        fp.evaluate();

        // return built-in parameters for formula persistence
        if (CollectionsHelper.isNotEmpty(actions)) {

            for (Parameter output : fp.getResults()) {
                result.put(output.getName(), output);
            }
        }

        return result;

    }

    @Override
    public Map<String, Parameter> evaluateRule(Rule rule, List<Method> methods,
            ParameterContext ctx) {
        throw new UnsupportedOperationException(FileDefinition.decodeText(""));
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
