package org.bradetia.objects;

public class FilterExpression {
}
