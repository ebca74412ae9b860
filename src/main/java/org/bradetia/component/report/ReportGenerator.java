package org.bradetia.component.report;

import java.io.File;
import java.io.IOException;

import javax.swing.table.TableModel;

/**
 * A generator of a report: the report definition, the data source, the output (path, file name,
 * format) and the generation step.
 */
public interface ReportGenerator {

    String getReportDefinitionName();

    void setReportDefinitionName(String reportDefinitionName);

    String getOutputFormat();

    void setOutputFormat(String outputFormat);

    String getOutputFilename();

    void setOutputFilename(String outputFilename);

    ReportDataSource getDataSource();

    void setDataSource(ReportDataSource dataSource);

    void setTemplatesPath(String path);

    void setOutputPath(String path);

    ReportDataSource createTableModelDataSource(TableModel tableModel);

    ReportDataSource createCSVDataSource(File csvFile);

    ReportDataSource createXLSDataSource(File xlsFile);

    /** writes the report */
    void generateReport() throws IOException;
}
