/*
 * Grammar of the activity specifications in the process sheets read by
 * ProcessToolBox.createProcessFromXLS: the activity type, then, after a colon, details separated
 * by semicolons.
 *
 *     INSTALLATION: 2 m^3 @ 3 h for lifting (PUMP-1, skid = 120 kg); 4 @ 30 min
 *
 * A detail is the demanded resource amount (a number with an optional unit; without a unit the
 * amount is a count, a RatioMeasure), optionally '@' and the demanded duration (a time), optionally
 * 'for' and the sub-activity type, optionally a list of terms in parentheses: a key, optionally
 * '=' and a value (a quoted string, an amount or a name).
 * Units are read by JScience (Unit.valueOf), e.g. m, m^2, kg, kg/m^3, h, min, s.
 * Identifiers may contain letters, digits, '_', '-' and '.', but start with a letter or '_'.
 * Errors are not recovered from: the parser throws the RecognitionException, the lexer an
 * IllegalArgumentException.
 */
grammar ActivitySpec;

tokens {
    COLON = ':';
    SEMICOLON = ';';
    AT = '@';
    FOR = 'for';
    LPAREN = '(';
    RPAREN = ')';
    COMMA = ',';
    ASSIGN = '=';
    TIMES = '*';
    DIVIDE = '/';
    POWER = '^';
    MINUS = '-';
}

@header {
package org.bradetia.wrapper.erm.toolbox.parser;

import javax.measure.Measure;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.TimeMeasure;
}

@lexer::header {
package org.bradetia.wrapper.erm.toolbox.parser;
}

@lexer::members {
    @Override
    public void reportError(RecognitionException e) {
        throw new IllegalArgumentException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }
}

@members {
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    private Unit<?> toUnit(String text) throws RecognitionException {
        try {
            return Unit.valueOf(text.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new FailedPredicateException(input, "unit", "unknown unit " + text);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private TimeMeasure toTime(Measure amount) throws RecognitionException {
        if (!amount.getUnit().isCompatible(SI.SECOND)) {
            throw new FailedPredicateException(input, "detail", "duration " + amount + " is not a time");
        }
        return new TimeMeasure(amount.doubleValue(amount.getUnit()), amount.getUnit());
    }
}

@rulecatch {
    catch (RecognitionException e) {
        throw e;
    }
}

actSpec returns [ActivitySpec spec]
@init {
    $spec = new ActivitySpec();
}
    : type=IDENT { $spec.activityType = $type.text; }
      ( COLON d=detail { $spec.details.add($d.detail); }
        ( SEMICOLON d=detail { $spec.details.add($d.detail); } )*
        SEMICOLON?
      )?
      EOF
    ;

detail returns [ActivitySpec.Detail detail]
@init {
    $detail = new ActivitySpec.Detail();
}
    : a=amount { $detail.amount = $a.value; }
      ( AT t=amount { $detail.duration = toTime($t.value); } )?
      ( FOR sub=IDENT { $detail.subActivityType = $sub.text; } )?
      ( LPAREN t1=term { $detail.terms.add($t1.term); }
        ( COMMA t2=term { $detail.terms.add($t2.term); } )*
        RPAREN
      )?
    ;

term returns [ActivitySpec.Term term]
@init {
    $term = new ActivitySpec.Term();
}
    : key=IDENT { $term.key = $key.text; }
      ( ASSIGN v=termValue { $term.value = $v.value; } )?
    ;

termValue returns [Object value]
    : s=STRING { $value = $s.text.substring(1, $s.text.length() - 1).replace("\"\"", "\""); }
    | a=amount { $value = $a.value; }
    | n=IDENT { $value = $n.text; }
    ;

amount returns [Measure value]
    : n=NUMBER
      ( u=unit { $value = Measure.valueOf(Double.parseDouble($n.text), toUnit($u.text)); }
      | { $value = new RatioMeasure(Double.parseDouble($n.text)); }
      )
    ;

unit
    : unitFactor ( ( TIMES | DIVIDE ) unitFactor )*
    ;

unitFactor
    : IDENT ( POWER MINUS? NUMBER )?
    ;

NUMBER
    : DIGIT+ ( '.' DIGIT+ )? ( ( 'e' | 'E' ) ( '+' | '-' )? DIGIT+ )?
    ;

IDENT
    : ( LETTER | '_' ) ( LETTER | DIGIT | '_' | '-' | '.' )*
    ;

STRING
    : '"' ( ~( '"' | '\r' | '\n' ) | '""' )* '"'
    ;

WS
    : ( ' ' | '\t' | '\r' | '\n' )+ { $channel = HIDDEN; }
    ;

fragment DIGIT
    : '0'..'9'
    ;

fragment LETTER
    : 'a'..'z' | 'A'..'Z' | '\u00b2' | '\u00b3' | '\u00b5' | '\u00c0'..'\u00ff'
    ;
