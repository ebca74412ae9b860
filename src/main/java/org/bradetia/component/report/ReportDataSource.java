package org.bradetia.component.report;

/**
 * The source of the data a {@link ReportGenerator} reports on.
 */
public interface ReportDataSource {
}
