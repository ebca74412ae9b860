package org.bradetia.component.formula.expr;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;

/**
 * Helpers around the syntax trees of the formula expressions (grammar Expr.g): parsing a statement
 * into its tree, writing a tree back as text, and the name of the context (rule set) whose
 * formulas are being evaluated, which the formula processor puts into its error messages.
 */
public final class ExprWalkerUtil {

    private static final ThreadLocal<String> contextName = new ThreadLocal<>();

    private ExprWalkerUtil() {
    }

    public static void setContextName(String name) {
        contextName.set(name);
    }

    /** @return the context name set last by this thread, or null */
    public static String getContextName() {
        return contextName.get();
    }

    /**
     * Parses a statement ("name = expression" or an expression).
     *
     * @throws IllegalArgumentException if the text is not a valid statement
     */
    public static Tree getTreeFromExpression(String expression) {
        ExprParser parser = new ExprParser(new CommonTokenStream(new ExprLexer(new ANTLRStringStream(expression))));
        try {
            return (Tree) parser.stmt().getTree();
        } catch (RecognitionException ex) {
            throw new IllegalArgumentException("syntax error at " + ex.line + ":" + ex.charPositionInLine
                    + " in expression " + expression, ex);
        }
    }

    /**
     * Writes a tree as expression text, with blanks around the binary operators and parentheses
     * only where the precedence of the operators needs them. Literals keep their text (strings
     * their quotes).
     */
    public static String getStringFromTree(Tree tree) {
        StringBuilder sb = new StringBuilder();
        write(tree, sb);
        return sb.toString();
    }

    private static void write(Tree tree, StringBuilder sb) {
        switch (tree.getType()) {
            case ExprParser.CALL:
                sb.append(tree.getText()).append('(');
                for (int i = 0; i < tree.getChildCount(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    write(tree.getChild(i), sb);
                }
                sb.append(')');
                return;
            case ExprParser.NEG:
                sb.append('-');
                writeOperand(tree.getChild(0), precedence(tree), false, sb);
                return;
            case ExprParser.LOGICAL_NOT:
                sb.append('!');
                writeOperand(tree.getChild(0), precedence(tree), false, sb);
                return;
            case ExprParser.QUESTION:
                writeOperand(tree.getChild(0), precedence(tree), true, sb);
                sb.append(" ? ");
                write(tree.getChild(1), sb);
                sb.append(" : ");
                writeOperand(tree.getChild(2), precedence(tree), false, sb);
                return;
            default:
                if (tree.getChildCount() == 2) {
                    boolean rightAssociative = tree.getType() == ExprParser.POW || tree.getType() == ExprParser.SET;
                    writeOperand(tree.getChild(0), precedence(tree), rightAssociative, sb);
                    sb.append(' ').append(tree.getText()).append(' ');
                    writeOperand(tree.getChild(1), precedence(tree), !rightAssociative, sb);
                } else {
                    sb.append(tree.getText());
                }
        }
    }

    /**
     * Writes an operand, in parentheses if it binds less than its operator (or as much, on the
     * side where the operator does not associate).
     */
    private static void writeOperand(Tree operand, int outer, boolean parenthesizeEqual, StringBuilder sb) {
        int inner = precedence(operand);
        boolean parens = inner < outer || (parenthesizeEqual && inner == outer);
        if (parens) {
            sb.append('(');
        }
        write(operand, sb);
        if (parens) {
            sb.append(')');
        }
    }

    private static int precedence(Tree tree) {
        switch (tree.getType()) {
            case ExprParser.SET:
                return 0;
            case ExprParser.QUESTION:
                return 1;
            case ExprParser.LOGICAL_OR:
                return 2;
            case ExprParser.LOGICAL_AND:
                return 3;
            case ExprParser.EQ:
            case ExprParser.NE:
                return 4;
            case ExprParser.LT:
            case ExprParser.LE:
            case ExprParser.GT:
            case ExprParser.GE:
                return 5;
            case ExprParser.PLUS:
            case ExprParser.MINUS:
                return 6;
            case ExprParser.ASTERISK:
            case ExprParser.DIV:
            case ExprParser.MOD:
                return 7;
            case ExprParser.NEG:
            case ExprParser.LOGICAL_NOT:
                return 8;
            case ExprParser.POW:
                return 9;
            default:
                return 10;
        }
    }
}
