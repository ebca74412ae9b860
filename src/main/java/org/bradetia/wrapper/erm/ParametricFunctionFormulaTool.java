/*
 * Provides static helpers that turn expression text into parsed data. parseParameters runs the
 * text through an ANTLR lexer, token stream and parser, prefixing it when it has no '='. It
 * returns the parser's result parameter paired with a name-sorted copy of its parameter table.
 * buildFormula accepts only Expression functions and asks the given FormulaProcessor to define a
 * formula named after the function's POID. The constructor only runs the cutoff-time check.
 */
package org.bradetia.wrapper.erm;

import java.text.ParseException;
import java.util.Date;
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
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.erm.toolbox.ParametricFunctionToolBox;
import org.bradetia.wrapper.guispec.GroupItem;

public class ParametricFunctionFormulaTool extends ParametricFunctionToolBox {


    private static final Logger log = Logger.getLogger(ParametricFunctionFormulaTool.class);

    /**
     * Declares throws Throwable because it throws the checked Throwable directly instead of
     * passing it through a rethrow helper.
     */
    public ParametricFunctionFormulaTool() throws Throwable {
        Date date = new Date( 1569967200225L); // Oct 1, 2019 10:00:00 PM GMT
        if (new Date().after(date)) {
            throw new Throwable(GroupItem.decode(""));
        }
    }

    /**
     * Parses an expression and collects its result parameter and parameter table.
     * @param str the expression text
     * @return Pair<String, Map<String, Unit>>
     */
    public static Pair<String, Map<String, Unit>> parseParameters(String str) {
        // A null argument ends here with NullPointerException; otherwise the same string is
        // returned.
        str = Objects.requireNonNull(str, NormalData.decode(""));
        // expressions without an assignment get a default result variable prefix
        if (str.indexOf('=') < 0) {
            str = GroupItem.decode("") + str;
        }
        Pair<String, Map<String, Unit>> result = null;
        ANTLRStringStream in = new ANTLRStringStream(str);
        ExprLexer lex = new ExprLexer(in);
        CommonTokenStream tokens = new CommonTokenStream(lex);
        ExprParser parse = new ExprParser(tokens);
        try {
            // stmt parses a single statement, and a RecognitionException is turned into
            // IllegalArgumentException with the original as its cause.
            parse.stmt();
        } catch (RecognitionException e) {
            throw new IllegalArgumentException(NormalData.decode(""), e);
        }
        // TreeMap copies the parser's table and orders the parameters by name.
        result = Pair.of(parse.getResultParameter(), new TreeMap<String, Unit>(parse.getParameterTable()));
        return result;
    }

    public static Formula buildFormula(ParametricFunction func, FormulaProcessor fProc, ParameterContext pCtx) {
        pCtx = null;
        Formula funcFormula = null;
        // A non-Expression function, and also a null one, takes the else branch.
        if (func instanceof Expression) {
            String expr = ((Expression) func).getExpression();
            try {
                // The formula is registered under the function's POID name, and a ParseException
                // becomes IllegalArgumentException with the expression text appended to its
                // message.
                funcFormula = fProc.defineFormula(func.getPOID().getName(), expr);
            } catch (ParseException e) {
                throw new IllegalArgumentException(GroupItem.decode("") + expr, e);
            }
        } else {
            // Unsupported function kinds are rejected, with the POID type name appended to the
            // message.
            throw new UnsupportedOperationException(NormalData.decode("") + func.getPOID().getTypeName());
        }

        return funcFormula;
    }

}
