/*
 * Hands out a new processor for a language name and holds the only processor kind, which compiles
 * a formula with the ANTLR lexer and parser into a syntax tree, a result name and the units of the
 * parameters it reads. The base class then calls compute, which walks the tree recursively.
 * Identifiers are resolved through the variables function, which may evaluate another formula
 * first. Two-child nodes go to binary, and calls go to the added methods or builtIn. Runtime
 * failures come back as IllegalStateException naming the formula.
 */
package org.bradetia.component.formula;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.measure.Measurable;
import javax.measure.unit.Unit;
import javax.vecmath.Vector3d;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.bradetia.component.formula.expr.ExprLexer;
import org.bradetia.component.formula.expr.ExprParser;
import org.bradetia.component.formula.expr.ExprWalkerUtil;

/**
 * Hands out formula processors by the name of their formula language. The only language is the
 * expression language of the grammar Expr.g ("expr"; an empty or null name means it too).
 */
public final class FormulaProcessorFactory {

    /** name of the expression language of Expr.g */
    private static final String EXPR = "expr";

    private FormulaProcessorFactory() {
    }

    /**
     * @return a new processor for the language
     * @throws IllegalArgumentException for an unknown language
     */
    public static FormulaProcessor getProcessor(String language) {
        // The name is matched ignoring case, so "Expr" and "EXPR" work too. Each call builds a
        // fresh processor, so callers never share formulas, parameters or results.
        if (language == null || language.isEmpty() || language.equalsIgnoreCase(EXPR)) {
            return new ExprFormulaProcessor();
        }
        throw new IllegalArgumentException("unknown formula language " + language);
    }

    /**
     * Processor of the expression language: formulas are parsed by ExprParser and computed by
     * walking their tree. Numbers are computed as doubles; "+" joins texts; vectors (Vector3d) can
     * be added, subtracted, negated, scaled by a number and multiplied (dot product). Functions are
     * the added methods, then the functions of java.lang.Math listed in {@link #builtIn}.
     */
    static final class ExprFormulaProcessor extends AbstractFormulaProcessor {

        @Override
        protected Formula compile(String id, String text) throws ParseException {
            // Each compile uses its own lexer and parser. The result name and the parameter table
            // are read from that parser only after stmt() has parsed the text.
            ExprParser parser = new ExprParser(new CommonTokenStream(new ExprLexer(new ANTLRStringStream(text))));
            Tree tree;
            try {
                tree = (Tree) parser.stmt().getTree();
            } catch (RecognitionException ex) {
                // The offset handed to ParseException is the column in the line, clamped so that a
                // negative position becomes 0.
                ParseException pe = new ParseException("syntax error in formula " + id + " at " + ex.line + ":"
                        + ex.charPositionInLine + ": " + text, Math.max(ex.charPositionInLine, 0));
                pe.initCause(ex);
                throw pe;
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException raised while parsing is also reported as a
                // ParseException, at offset 0, so defineFormula has a single checked failure type.
                ParseException pe = new ParseException("formula " + id + ": " + ex.getMessage(), 0);
                pe.initCause(ex);
                throw pe;
            }
            // A plain expression without assignment is stored as DEFAULT_RESULT.
            String resultName = parser.getResultParameter() != null ? parser.getResultParameter() : DEFAULT_RESULT;
            return new Formula(id, text, resultName, tree, parser.getParameterTable());
        }

        @Override
        protected Object compute(Formula formula, Function<String, Object> variables) {
            try {
                return eval(formula.getTree(), formula, variables);
            } catch (IllegalStateException | ArithmeticException | ClassCastException ex) {
                String context = ExprWalkerUtil.getContextName();
                throw new IllegalStateException("evaluation of formula " + formula
                        + (context != null ? " (in " + context + ")" : "") + " failed: " + ex.getMessage(), ex);
            }
        }

        private Object eval(Tree t, Formula formula, Function<String, Object> variables) {
            switch (t.getType()) {
                case ExprParser.NUMBER:
                    // Every number literal becomes a Double, whatever its written form.
                    return Double.valueOf(t.getText());
                case ExprParser.STRING:
                    return unquote(t.getText());
                case ExprParser.TRUE:
                    return Boolean.TRUE;
                case ExprParser.FALSE:
                    return Boolean.FALSE;
                case ExprParser.ID:
                    // Reading an identifier may run another formula first, through the base
                    // class's valueOf.
                    return variable(t.getText(), formula, variables);
                case ExprParser.SET:
                    // Only the second child is evaluated; storing the value under the result name
                    // is done by the base class.
                    return eval(t.getChild(1), formula, variables);
                case ExprParser.QUESTION:
                    // Only the chosen branch is evaluated, so parameters read by the other branch
                    // are neither looked up nor computed.
                    return toBoolean("condition", eval(t.getChild(0), formula, variables))
                            ? eval(t.getChild(1), formula, variables) : eval(t.getChild(2), formula, variables);
                case ExprParser.LOGICAL_OR:
                    // Java's || short-circuits: when the left operand is true, the right one is
                    // never evaluated.
                    return toBoolean("operand of ||", eval(t.getChild(0), formula, variables))
                            || toBoolean("operand of ||", eval(t.getChild(1), formula, variables));
                case ExprParser.LOGICAL_AND:
                    return toBoolean("operand of &&", eval(t.getChild(0), formula, variables))
                            && toBoolean("operand of &&", eval(t.getChild(1), formula, variables));
                case ExprParser.LOGICAL_NOT:
                    return !toBoolean("operand of !", eval(t.getChild(0), formula, variables));
                case ExprParser.NEG: {
                    Object v = eval(t.getChild(0), formula, variables);
                    // The vector is copied, so the operand's own vector, possibly a parameter
                    // value, stays unchanged.
                    if (v instanceof Vector3d) {
                        Vector3d r = new Vector3d((Vector3d) v);
                        r.negate();
                        return r;
                    }
                    return -number(v);
                }
                case ExprParser.CALL: {
                    List<Object> args = new ArrayList<>();
                    // All arguments are evaluated left to right before the call, so if(c, a, b)
                    // evaluates both branches, unlike the ?: operator.
                    for (int i = 0; i < t.getChildCount(); i++) {
                        args.add(eval(t.getChild(i), formula, variables));
                    }
                    return call(t.getText(), args);
                }
                default:
                    // Any other node with two children is treated as an operator; binary rejects a
                    // node type it does not know.
                    if (t.getChildCount() == 2) {
                        return binary(t.getType(), t.getText(), eval(t.getChild(0), formula, variables),
                                eval(t.getChild(1), formula, variables));
                    }
                    throw new IllegalStateException("unexpected element " + t.getText());
            }
        }

        /** value of a parameter; a measure read with a unit in the formula is given in that unit */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Object variable(String name, Formula formula, Function<String, Object> variables) {
            Object value = variables.apply(name);
            Unit unit = formula.getParameterUnits().get(name);
            // A measure read with a written unit becomes a double in that unit, e.g. 2 km read as
            // m gives 2000.0. A value that is not Measurable keeps no unit and is returned
            // unchanged.
            if (unit != null && value instanceof Measurable) {
                return ((Measurable) value).doubleValue(unit);
            }
            return value;
        }

        private Object binary(int type, String op, Object a, Object b) {
            switch (type) {
                case ExprParser.PLUS:
                    // One text operand is enough to join as text; text prints whole doubles
                    // without ".0", so "n=" + 3 gives "n=3".
                    if (a instanceof String || b instanceof String) {
                        return text(a) + text(b);
                    }
                    if (a instanceof Vector3d && b instanceof Vector3d) {
                        Vector3d r = new Vector3d((Vector3d) a);
                        r.add((Vector3d) b);
                        return r;
                    }
                    return number(a) + number(b);
                case ExprParser.MINUS:
                    if (a instanceof Vector3d && b instanceof Vector3d) {
                        Vector3d r = new Vector3d((Vector3d) a);
                        r.sub((Vector3d) b);
                        return r;
                    }
                    return number(a) - number(b);
                case ExprParser.ASTERISK:
                    if (a instanceof Vector3d && b instanceof Vector3d) {
                        // Two vectors give their dot product, a Double and not a vector.
                        return ((Vector3d) a).dot((Vector3d) b);
                    }
                    // A vector and a number scale a copy in either order, e.g. 2 * (1,2,3) gives
                    // (2,4,6).
                    if (a instanceof Vector3d || b instanceof Vector3d) {
                        Vector3d r = new Vector3d((Vector3d) (a instanceof Vector3d ? a : b));
                        r.scale(number(a instanceof Vector3d ? b : a));
                        return r;
                    }
                    return number(a) * number(b);
                case ExprParser.DIV:
                    // Only the left operand may be a vector: a number divided by a vector reaches
                    // number(vector), which throws. Dividing by 0 follows double arithmetic and
                    // yields infinite or NaN components.
                    if (a instanceof Vector3d) {
                        Vector3d r = new Vector3d((Vector3d) a);
                        r.scale(1.0 / number(b));
                        return r;
                    }
                    return number(a) / number(b);
                case ExprParser.MOD:
                    // This is the double remainder, whose sign follows the dividend: -7 % 3 gives
                    // -1.0.
                    return number(a) % number(b);
                case ExprParser.POW:
                    return Math.pow(number(a), number(b));
                case ExprParser.EQ:
                    return same(a, b);
                case ExprParser.NE:
                    return !same(a, b);
                case ExprParser.LT:
                    // Texts compare alphabetically only when both sides are texts. Otherwise both
                    // are parsed as numbers, so "10" < 9 is false.
                    return compare(a, b) < 0;
                case ExprParser.LE:
                    return compare(a, b) <= 0;
                case ExprParser.GT:
                    return compare(a, b) > 0;
                case ExprParser.GE:
                    return compare(a, b) >= 0;
                default:
                    throw new IllegalStateException("unknown operator " + op);
            }
        }

        /** numbers (and measures) compare by value, anything else by its text */
        private boolean same(Object a, Object b) {
            if (a == null || b == null) {
                // null equals only null.
                return a == b;
            }
            if (isNumeric(a) && isNumeric(b)) {
                // Integer 2 and Double 2.0 are equal here. A numeric text is not numeric, so "2"
                // == 2 compares texts ("2" and "2", equal) while "2.0" == 2 is false.
                return number(a) == number(b);
            }
            if (a instanceof Vector3d || b instanceof Vector3d) {
                return a.equals(b);
            }
            // Booleans and texts compare by their text, so true == "true" holds.
            return text(a).equals(text(b));
        }

        private int compare(Object a, Object b) {
            if (a instanceof String && b instanceof String) {
                return ((String) a).compareTo((String) b);
            }
            return Double.compare(number(a), number(b));
        }

        private Object call(String name, List<Object> args) {
            // An added method hides a built-in of the same name. If none of its overloads has the
            // argument count, callMethod throws instead of falling back to builtIn.
            if (hasMethod(name)) {
                return callMethod(name, args);
            }
            return builtIn(name, args);
        }

        /**
         * The functions of java.lang.Math that formulas may use: abs, sqrt, exp, log, log10, sin,
         * cos, tan, asin, acos, atan, floor, ceil, round (one argument), atan2, pow (two), min, max
         * (one or more), and if(condition, then, else).
         */
        private Object builtIn(String name, List<Object> args) {
            // This switch takes the functions whose argument count is not one; every other name
            // must have exactly one argument.
            switch (name) {
                case "if":
                    arity(name, args, 3);
                    return toBoolean("condition of if", args.get(0)) ? args.get(1) : args.get(2);
                case "min":
                case "max": {
                    if (args.isEmpty()) {
                        throw new IllegalStateException(name + " needs at least one argument");
                    }
                    // min and max always return a double, e.g. max(1, "3", true) gives 3.0.
                    double r = number(args.get(0));
                    for (Object arg : args.subList(1, args.size())) {
                        r = name.equals("min") ? Math.min(r, number(arg)) : Math.max(r, number(arg));
                    }
                    return r;
                }
                case "atan2":
                    arity(name, args, 2);
                    return Math.atan2(number(args.get(0)), number(args.get(1)));
                case "pow":
                    arity(name, args, 2);
                    return Math.pow(number(args.get(0)), number(args.get(1)));
                default:
                    break;
            }
            // The count is checked before the name, so an unknown foo(1, 2) is reported as taking
            // 1 argument rather than as an unknown function.
            arity(name, args, 1);
            double x = number(args.get(0));
            switch (name) {
                case "abs": return Math.abs(x);
                case "sqrt": return Math.sqrt(x);
                case "exp": return Math.exp(x);
                case "log": return Math.log(x);
                case "log10": return Math.log10(x);
                case "sin": return Math.sin(x);
                case "cos": return Math.cos(x);
                case "tan": return Math.tan(x);
                case "asin": return Math.asin(x);
                case "acos": return Math.acos(x);
                case "atan": return Math.atan(x);
                case "floor": return Math.floor(x);
                case "ceil": return Math.ceil(x);
                // Math.round gives a long, cast back so results stay doubles; halves round up, so
                // round(-2.5) gives -2.0.
                case "round": return (double) Math.round(x);
                default:
                    throw new IllegalStateException("unknown function " + name);
            }
        }

        private static void arity(String name, List<Object> args, int count) {
            if (args.size() != count) {
                throw new IllegalStateException("function " + name + " takes " + count + " arguments, not " + args.size());
            }
        }

        private static boolean isNumeric(Object v) {
            // Only Number and Measure count as numeric; numeric texts and booleans do not, which
            // sends them to the text comparison in same.
            return v instanceof Number || v instanceof javax.measure.Measure;
        }

        private static double number(Object v) {
            if (v == null) {
                throw new IllegalStateException("operand without value");
            }
            return DefaultParameter.toDouble("operand", v);
        }

        private static String text(Object v) {
            // String.valueOf turns a null operand into "null", so joining texts never fails on
            // null.
            return String.valueOf(convert(v, String.class));
        }

        private static String unquote(String literal) {
            StringBuilder sb = new StringBuilder();
            // The literal includes its delimiters, so the first and last characters are skipped.
            for (int i = 1; i < literal.length() - 1; i++) {
                char c = literal.charAt(i);
                if (c == '\\' && i + 1 < literal.length() - 1) {
                    char n = literal.charAt(++i);
                    // Only \n and \t map to control characters; any other escaped character is
                    // kept without its backslash, so 'a\qb' gives aqb. A backslash right before
                    // the closing delimiter is kept as it is.
                    sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
