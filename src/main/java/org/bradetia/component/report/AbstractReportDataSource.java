package org.bradetia.component.report;

/**
 * Base of the data sources that get their data from one object or query and need no properties.
 */
public abstract class AbstractReportDataSource implements ReportDataSource {
}
