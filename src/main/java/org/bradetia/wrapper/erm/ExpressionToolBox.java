/*
 * Turns expression text into formulas and reports the parameters an expression uses. getFormula
 * hands an Expression's text to a FormulaProcessor under the function's POID name.
 * getExpressionParameters parses the text with the generated ANTLR lexer and parser. It returns
 * the result parameter name together with a name-sorted map of parameter units.
 */
package org.bradetia.wrapper.erm;

import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.measure.unit.Unit;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Expression;
import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.component.formula.Formula;
import org.bradetia.component.formula.FormulaProcessor;
import org.bradetia.component.formula.expr.ExprLexer;
import org.bradetia.component.formula.expr.ExprParser;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.erm.toolbox.ParametricFunctionToolBox;

public class ExpressionToolBox extends ParametricFunctionToolBox {

    private static final Logger log = Logger.getLogger(ExpressionToolBox.class);

    /**
     * The tool box is made by {@link org.bradetia.component.toolbox.ToolBox#getInstance(Class)}; like
     * its superclass it refuses to work after the expiry date.
     */
    public ExpressionToolBox() throws Throwable {
        super();
    }

    /**
     * get formula for the specified parametric function
     */
    public static Formula getFormula(ParametricFunction parametricFunction, FormulaProcessor formulaProcessor, ParameterContext context) {
        Formula formula = null;
        if (parametricFunction instanceof Expression) {
            String expr = ((Expression)parametricFunction).getExpression();
            try {
                // The formula is registered under the function's POID name, and a syntax error is
                // rethrown as IllegalArgumentException carrying the text.
                formula = formulaProcessor.defineFormula(parametricFunction.getPOID().getName(), expr);
            } catch (ParseException ex) {
                throw new IllegalArgumentException("syntax error in specified expression " + expr, ex);
            }
        } else {
            // Any parametric function that is not an Expression is rejected, so a non-null return
            // always comes from defineFormula.
            throw new UnsupportedOperationException("ParametricFunction of type " + parametricFunction.getPOID().getTypeName());
        }
        return formula;
    }

    public static Pair<String, Map<String, Unit>> getExpressionParameters(String expr) {
        // Only null is rejected here; other input goes straight to parsing.
        String expression = Objects.requireNonNull(expr, "need non-empty expression");
        if (expression.indexOf('=') < 0) //result parameter missing
        {
            // Text without an assignment gets a result name prepended, so "a*b" is parsed as
            // "result$=a*b" and "result$" is reported as the result parameter.
            expression = "result$=" + expression;
        }
        ExprLexer lexer = new ExprLexer(new ANTLRStringStream(expression));
        ExprParser parser = new ExprParser(new CommonTokenStream(lexer));
        try {
            // Parsing the statement fills the parser's parameter table and result name, so it must
            // run before they are read below.
            parser.stmt();
        } catch (RecognitionException ex) {
            throw new IllegalArgumentException("invalid expression", ex);
        }
        // Copying into a TreeMap orders the parameters by name, whatever order the parser
        // collected them in.
        Map<String, Unit> parsedParameterTable = new TreeMap<>(parser.getParameterTable());
        String parsedResultParameterName = parser.getResultParameter();


        return Pair.of(parsedResultParameterName, parsedParameterTable);

    }
}
