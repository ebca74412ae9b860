package org.bradetia.binding.erm;

/**
 * An expression (formula, constant or query).
 */
public interface Expression extends ParametricFunction {
    String getExpression();

    ExpressionType getTypeX();

    void setTypeX(ExpressionType typeX);

    void setExpression(String expression);
}
