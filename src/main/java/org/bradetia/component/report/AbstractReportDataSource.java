package org.bradetia.component.report;

public class AbstractReportDataSource {
}
