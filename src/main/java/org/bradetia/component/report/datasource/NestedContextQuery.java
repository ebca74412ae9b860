package org.bradetia.component.report.datasource;

public class NestedContextQuery {
}
