package org.bradetia.component.formula.expr;

public class ExprLexer {
}
