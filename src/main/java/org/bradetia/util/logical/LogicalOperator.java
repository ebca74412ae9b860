package org.bradetia.util.logical;

public class LogicalOperator {
}
