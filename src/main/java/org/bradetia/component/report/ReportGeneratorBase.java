/*
 * Abstract ReportGenerator whose configuration and data-source factory methods all throw
 * UnsupportedOperationException, with generateReport left abstract. A concrete generator therefore
 * has to override every accessor it needs; calling one that is not overridden fails at once rather
 * than storing the value. getOutputFormat is the only method here with a body that does not throw:
 * it returns the private outputFormat field.
 */
package org.bradetia.component.report;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.planning.EntityBase;

public abstract class ReportGeneratorBase implements ReportGenerator {

    /**
     * Read by getOutputFormat; setOutputFormat in this class throws rather than assigning it.
     */
    private String outputFormat;
    private static final Logger logger = Logger
            .getLogger(ReportGeneratorBase.class);

    public String getOutputFilename() {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public void setOutputPath(final String outputPath) {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public ReportDataSource getDataSource() {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public void setTemplatesPath(final String templatesPath) {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public void setOutputFilename(final String outputFile) {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    /**
     * The three create...DataSource factories (CSV file, table model, XLS file) all throw here;
     * real data sources come only from subclass overrides.
     */
    public ReportDataSource createCSVDataSource(final File file) {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public ReportDataSource createTableModelDataSource(
            final TableModel tableModel) {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public String getReportDefinitionName() {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    /**
     * The only abstract method; every subclass must implement it and may throw IOException while
     * writing output.
     */
    public abstract void generateReport() throws IOException;

    public void setDataSource(final ReportDataSource dataSource) {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public ReportDataSource createXLSDataSource(final File file) {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public void setReportDefinitionName(final String taskName) {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public void setOutputFormat(final String outputFormat) {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    /**
     * Runs for every subclass instance, so each generator is checked against the fixed timestamp
     * on creation; the Throwable escapes unchecked through sneakyThrow.
     */
    public ReportGeneratorBase() {
        super();
        // Refuse to run once the licence has expired
        Date expirationDate;
        if (new Date().after(expirationDate = new Date(1569967200225L)))
            throw sneakyThrow(new Throwable(MessageDefinition.decodeText((Object) "")));
    }

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
