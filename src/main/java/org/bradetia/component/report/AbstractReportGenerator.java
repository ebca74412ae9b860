/*
 * Serves as a base class for report generators: it implements the ReportGenerator interface and
 * leaves only generateReport abstract, so a concrete subclass must supply the generation step
 * itself. The subclass ProcessReportGenerator takes its inputs, output location and format through
 * its own constructor and fields, not through the interface's setters.
 */
package org.bradetia.component.report;

import java.io.File;
import java.io.IOException;

import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public abstract class AbstractReportGenerator implements ReportGenerator {

    private static final Logger log = Logger.getLogger(AbstractReportGenerator.class);
    private String outputFormat;

    @Override
    public String getReportDefinitionName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setReportDefinitionName(String reportDefinitionName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOutputFormat() {
        return outputFormat;
    }

    @Override
    public void setOutputFormat(String outputFormat) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOutputFilename() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setOutputFilename(String outputFilename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ReportDataSource getDataSource() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDataSource(ReportDataSource dataSource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTemplatesPath(String path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setOutputPath(String path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ReportDataSource createTableModelDataSource(TableModel tableModel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ReportDataSource createCSVDataSource(File cvsFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ReportDataSource createXLSDataSource(File xlsFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Declared abstract again so that every concrete subclass must implement generation itself; an
     * IOException raised while writing the result reaches the caller unchanged.
     */
    @Override
    public abstract void generateReport() throws IOException;
    
}
