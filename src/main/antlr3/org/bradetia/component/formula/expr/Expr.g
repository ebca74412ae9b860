/*
 * Grammar of the formula expressions used by the rule sets, the parametric functions and the
 * formula processor.
 *
 * A statement is an optional assignment followed by an expression:
 *     weight[kg] = volume[m^3] * density - offset
 *     2 * invoke("Plate", "1")
 *     length > 2.5 && isPanel
 * An identifier may carry a unit in brackets (parsed by JScience Unit.valueOf); the parser
 * collects every identifier that is read or assigned, with its unit, in the parameter table, and
 * remembers the name of the assigned (result) parameter.
 *
 * Tree shapes (output=AST): binary operators are roots with two children, a function call is a
 * CALL node whose text is the function name and whose children are the arguments, an assignment
 * is a SET root with the target identifier and the value, a unary minus is a NEG node, the
 * conditional "c ? a : b" is a QUESTION root with three children. String literals keep their
 * quotes in the token text.
 * ANTLR numbers the token types in the alphabetical order of their names: the rule set wrappers
 * test the tree types by number, the multiplication ASTERISK must stay 4 and CALL 5, so no other
 * token name may sort before them.
 */
grammar Expr;

options {
    output = AST;
    ASTLabelType = CommonTree;
}

tokens {
    ASTERISK = '*';
    CALL;
    NEG;
    SET = '=';
    PLUS = '+';
    MINUS = '-';
    DIV = '/';
    MOD = '%';
    POW = '^';
    EQ = '==';
    NE = '!=';
    LT = '<';
    LE = '<=';
    GT = '>';
    GE = '>=';
    LOGICAL_AND = '&&';
    LOGICAL_OR = '||';
    LOGICAL_NOT = '!';
    QUESTION = '?';
    COLON = ':';
    LPAREN = '(';
    RPAREN = ')';
    COMMA = ',';
    TRUE = 'true';
    FALSE = 'false';
}

@header {
package org.bradetia.component.formula.expr;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.measure.unit.Unit;
}

@lexer::header {
package org.bradetia.component.formula.expr;
}

@members {
    /** every identifier read or assigned by the statement, with the unit written after it (or null) */
    private final Map<String, Unit> parameterTable = new LinkedHashMap<String, Unit>();
    /** name of the assigned parameter, null for a plain expression */
    private String resultParameter;

    public Map<String, Unit> getParameterTable() {
        return parameterTable;
    }

    public String getResultParameter() {
        return resultParameter;
    }

    private void addParameter(String name, Token unitToken) {
        Unit unit = null;
        if (unitToken != null) {
            String text = unitToken.getText();
            String unitText = text.substring(1, text.length() - 1).trim();
            try {
                unit = Unit.valueOf(unitText);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("invalid unit [" + unitText + "] of " + name + " at line "
                        + unitToken.getLine() + ":" + unitToken.getCharPositionInLine(), ex);
            }
        }
        if (unit != null || !parameterTable.containsKey(name)) {
            parameterTable.put(name, unit);
        }
    }

    /** syntax errors end the parse: they are thrown to the caller of stmt() instead of being recovered */
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }
}

@lexer::members {
    /** a character that starts no token ends the scan */
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

stmt
    :   (ID UNIT? SET) => assignment EOF!
    |   expr EOF!
    ;

assignment
    :   ID UNIT? SET expr { resultParameter = $ID.text; addParameter($ID.text, $UNIT); } -> ^(SET ID expr)
    ;

expr
    :   orExpr (QUESTION^ expr COLON! expr)?
    ;

orExpr
    :   andExpr (LOGICAL_OR^ andExpr)*
    ;

andExpr
    :   equality (LOGICAL_AND^ equality)*
    ;

equality
    :   relation ((EQ^ | NE^) relation)*
    ;

relation
    :   additive ((LT^ | LE^ | GT^ | GE^) additive)*
    ;

additive
    :   multiplicative ((PLUS^ | MINUS^) multiplicative)*
    ;

multiplicative
    :   unary ((ASTERISK^ | DIV^ | MOD^) unary)*
    ;

unary
    :   MINUS unary -> ^(NEG unary)
    |   PLUS! unary
    |   LOGICAL_NOT^ unary
    |   power
    ;

power
    :   primary (POW^ unary)?
    ;

primary
    :   NUMBER
    |   STRING
    |   TRUE
    |   FALSE
    |   (ID LPAREN) => call
    |   ID UNIT? { addParameter($ID.text, $UNIT); } -> ID
    |   LPAREN! expr RPAREN!
    ;

call
    :   ID LPAREN (expr (COMMA expr)*)? RPAREN -> ^(CALL[$ID] expr*)
    ;

ID
    :   ('a'..'z' | 'A'..'Z' | '_' | '$') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '$' | '.')*
    ;

NUMBER
    :   DIGIT+ ('.' DIGIT*)? EXPONENT?
    |   '.' DIGIT+ EXPONENT?
    ;

fragment DIGIT
    :   '0'..'9'
    ;

fragment EXPONENT
    :   ('e' | 'E') ('+' | '-')? DIGIT+
    ;

STRING
    :   '"' (~('"' | '\\') | '\\' .)* '"'
    |   '\'' (~('\'' | '\\') | '\\' .)* '\''
    ;

UNIT
    :   '[' (~(']' | '\n' | '\r'))* ']'
    ;

WS
    :   (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
    ;
