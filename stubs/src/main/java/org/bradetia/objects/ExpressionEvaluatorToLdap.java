package org.bradetia.objects;

public class ExpressionEvaluatorToLdap {
}
