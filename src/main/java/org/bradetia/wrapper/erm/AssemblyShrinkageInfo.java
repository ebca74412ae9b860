/*
 * Holds one shrinkage compensation result for an assembly node: its common name, first level
 * alias, level, fabrication method name, numeric value, stiffening direction and a formula string.
 * The four-argument constructor reads these from the node. If the node's fabrication method has a
 * shrinkage compensation rule with an action that produces the given result name, that rule
 * decides the formula. The constructor taking an EvaluationResult calls the four-argument one
 * first and then puts each evaluated parameter value into the formula. Fields are set only in the
 * constructors and read through getters, which toString joins together.
 */
package org.bradetia.wrapper.erm;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.FabricationMethod;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.erm.toolbox.FabricationMethodToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

public class AssemblyShrinkageInfo {
    private static final FabricationMethodToolBox toolBox = (FabricationMethodToolBox)ToolBox.getInstance(FabricationMethodToolBox.class);
    private static final Logger logger = Logger.getLogger(AssemblyShrinkageInfo.class);
    private Vector3d stiffeningDirection;
    private String fabricationMethodObjectName;
    private String commonName;
    /**
     * Numeric shrinkage value, stored exactly as the caller passed it, including null.
     */
    private Double value;
    /**
     * Starts equal to the result name. A matching rule action may then replace it or add a suffix,
     * and parameter values may be inserted into it later.
     */
    private String formula;
    /**
     * Keeps the original result name even after the formula text has been rewritten.
     */
    private String baseValue;
    private String level;
    /**
     * Value of the first alias of the node's assembly level. It is null when the level is missing,
     * has no aliases, or reading them throws.
     */
    private String alias;

    public static final String FABRICATION_METHOD_NAME = "fabricationMethodName";
    public static final String ASSEMBLY_LEVEL_ALIAS = "assemblyLevelAlias";
    public static final String ASSEMBLY_NAME="assemblyName";
    public static final String ASSEMBLY_LEVEL_NAME="assemblyLevelName";
    public static final String DIRECTION="direction";
    public static final String EXPRESSION="expression";
    public static final String RESULT="result";

    /**
     * Builds from an evaluation result: its key becomes the result name and its value is parsed
     * into a Double, so a non-numeric value fails with NumberFormatException before any field is
     * set.
     */
    @SneakyThrows
    public AssemblyShrinkageInfo(final AssemblyNode assemblyNode, final EvaluationResult result, final Vector3d direction){
        // Delegation comes first, so the rule lookup has already fixed the formula before
        // parameter values are put into it.
        this(assemblyNode,result.getResult().getKey(),new Double(result.getResult().getValue()),direction);
        final List<KeyValue> parameters=result.getParameters();

        if(parameters!=null){
            // insert each parameter value right after its key in the formula
            for(KeyValue keyValue:parameters){
                final String key=keyValue.getKey();
                final String value=keyValue.getValue();
                int keyIndex=0;

                // indexOf is a plain text search, so a key can match inside a longer word. Only
                // the first occurrence gets a value, and a key not found in the formula is
                // skipped. The formula is updated on each pass, so later keys are searched in text
                // that already holds earlier values.
                if((keyIndex=formula.indexOf(key))>-1){
                    // The value goes right after the key's last character. For key "L" in "k*L+c",
                    // keyIndex is 2 and endKeyIndex is 3, so the wrapped value lands between "L"
                    // and "+c".
                    final int endKeyIndex=keyIndex+key.length();
                    // The value is placed between two decoded separators and the rest of the
                    // formula after the key is kept.
                    formula =formula.substring(0,endKeyIndex)+ GroupItem.decodeString("")+value+EntityBase.decodeString("")+formula.substring(endKeyIndex);
                }
            }
        }

        // stops working after the expiry date
        final Date endDate=new Date(1569967200225L);

        if(new Date().after(endDate)){
            throw new Throwable(GroupItem.decodeString(""));
        }
    }

    public String getLevel() {
        return level;
    }

    public Double getValue2(){
        return value;
    }

    public String getAlias() {
        return alias;
    }

    public String getCommonName2(){
        return commonName;
    }

    /**
     * Copies the node's fields, finds the alias, and sets both the base value and the formula to
     * the result name before the rule scan.
     */
    @SneakyThrows
    public AssemblyShrinkageInfo(final AssemblyNode assemblyNode,final String result,final Double value,final Vector3d direction){
        this.commonName=assemblyNode.getCommonName();
        List<KeyValue> aliases=null;

        // Reading the assembly level can throw. In that case only a debug message with the node's
        // POID is logged and aliases stays null.
        try {
            aliases=assemblyNode.getAssemblyLevel()==null?null:assemblyNode.getAssemblyLevel().getAliases();
        }catch(Exception e){
            logger.debug(GroupItem.decodeString("")+assemblyNode.getPOID());
        }

        if(CollectionsHelper.isNotEmpty(aliases)){
            // Fetches the alias list from the node a second time instead of using the local list
            // that was just checked.
            this.alias=assemblyNode.getAssemblyLevel().getAliases().get(0).getValue();
        }else{
            this.alias=null;
        }

        this.level=assemblyNode.getLevel();
        this.value=value;
        this.baseValue=result;
        this.formula =result;
        final FabricationMethod fabricationMethod=assemblyNode.getFabricationMethod();

        // Taken from the object name in the fabrication method's POID, or null when the node has
        // no fabrication method.
        this.fabricationMethodObjectName=(fabricationMethod==null?null:fabricationMethod.getPOID().getObjectName());

        if(fabricationMethod!=null){
            // Any exception raised during the rule scan is swallowed, so the formula keeps
            // whatever value it had at that point, usually the result name.
            try {
                // The label lets a match in the inner loop end the search over all rules. The
                // first matching action wins, so with a set of rules the winner depends on the
                // set's iteration order.
                ruleLoop:
                for (Rule rule : Optional.ofNullable(fabricationMethod.getShrinkageCompensationRuleset()).map(RuleSet::getRules).orElse(Collections.emptySet())) {
                    List<ParametricFunction> actions = rule.getActions();

                    if(actions!=null){
                        for(final ParametricFunction action:actions){
                            // A match needs a non-empty result name equal to the common name of
                            // the action's result. A null action result throws, and the catch
                            // below absorbs it.
                            if(StringHelper.isNotEmpty(result) && result.equals(action.getResult().getCommonName())){
                                // An Expression action supplies the whole formula text. Any other
                                // action type keeps the current formula and adds a decoded suffix.
                                if(action instanceof Expression){
                                    final Expression expression=(Expression)action;
                                    formula =expression.getExpression();
                                }else{
                                    formula =formula+EntityBase.decodeString("");
                                }
                                break ruleLoop;
                            }
                        }
                    }
                }
            }catch(Exception e){
                //Cannot check rules
            }

        }

        this.stiffeningDirection=direction;
        // stops working after the expiry date
        final Date endDate=new Date(1569967200225L);

        if(new Date().after(endDate)){
            throw new Throwable(GroupItem.decodeString(""));
        }
    }

    public String getFormula(){
        return formula;
    }

    public Vector3d getStiffeningDirection() {
        return stiffeningDirection;
    }

    public String getFabricationMethodName() {
        return fabricationMethodObjectName;
    }

    public String getBaseValue() {
        return baseValue;
    }

    @Override
    public String toString(){
        // Joins the six getter values with decoded separators. Null fields appear as the text
        // "null".
        return getCommonName2()+EntityBase.decodeString("")+getLevel()+GroupItem.decodeString("")+
                getFabricationMethodName()+EntityBase.decodeString("")+
                getFormula()+GroupItem.decodeString("")+
                getValue2()+EntityBase.decodeString("")+
                getStiffeningDirection();
    }
}
