package org.bradetia.util.validation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.measure.unit.Unit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType;

/**
 * Collects constraint definitions (type, target class, attribute, arguments) to add them to a
 * validation configuration ({@link ValidationProcessor#addValidationConfiguration}) or to write
 * them to a workbook ({@link #toXLS(File)}).
 * <p>
 * Arguments of {@link #createConstraint}: the first is the attribute name (for
 * {@code requiredAttributes} a String[] of attribute names, kept as one name separated by
 * commas), the rest are the constraint's arguments (see {@link ValidationConstraintType}).
 */
public class ValidationConfigurationBuilder {

    /** One constraint definition. */
    public static final class ConstraintDefinition {
        private final ValidationConstraintType type;
        private final String targetClassName;
        private final String attributeName;
        private final Object[] arguments;

        ConstraintDefinition(ValidationConstraintType type, String targetClassName, String attributeName, Object[] arguments) {
            this.type = type;
            this.targetClassName = targetClassName;
            this.attributeName = attributeName;
            this.arguments = arguments;
        }

        public ValidationConstraintType getType() {
            return type;
        }

        public String getAttributeName() {
            return attributeName;
        }
    }

    private final ValidationConfiguration configuration;
    private final String name;
    private final List<ConstraintDefinition> definitions = new ArrayList<>();

    public ValidationConfigurationBuilder() {
        this(null, null);
    }

    /**
     * @param configuration the configuration to add to (null: {@link ValidationConfiguration#getInstance()})
     * @param name the name of the definitions (e.g. of the workbook they come from)
     */
    public ValidationConfigurationBuilder(ValidationConfiguration configuration, String name) {
        this.configuration = configuration;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The configuration the constraints go to. */
    public ValidationConfiguration getConfiguration() {
        return configuration == null ? ValidationConfiguration.getInstance() : configuration;
    }

    public List<ConstraintDefinition> getDefinitions() {
        return Collections.unmodifiableList(definitions);
    }

    /** Defines a constraint for the target class. */
    public void createConstraint(ValidationConstraintType type, Class<?> targetClass, Object... args) {
        createConstraint(type, targetClass.getName(), args);
    }

    /** Defines a constraint for the target class given by name (fully qualified or simple). */
    public void createConstraint(ValidationConstraintType type, String targetClassName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        String attributeName = null;
        int first = 0;
        if (a.length > 0 && a[0] instanceof String[]) {
            attributeName = String.join(",", (String[]) a[0]);
            first = 1;
        } else if (a.length > 0 && (a[0] instanceof String || a[0] == null)) {
            attributeName = (String) a[0];
            first = 1;
        }
        Object[] rest = new Object[a.length - first];
        System.arraycopy(a, first, rest, 0, rest.length);
        if (type == ValidationConstraintType.unique) {
            // unique checks the identifier; the settings given are not arguments of the check
            attributeName = null;
            rest = new Object[0];
        }
        definitions.add(new ConstraintDefinition(type, targetClassName, attributeName, rest));
    }

    /** Makes the constraints and adds them to the configuration. */
    void build() {
        ValidationConfiguration config = getConfiguration();
        for (ConstraintDefinition d : definitions) {
            config.addConstraint(d.targetClassName,
                    config.getConstraintFactory().createConstraint(config, d.type, d.attributeName, d.arguments));
        }
    }

    /**
     * Writes the definitions to an Excel 97 workbook, one row per constraint after a header
     * row: target class, constraint type, attribute, arguments (from column
     * {@link ValidationConstraint#FIRST_ARGUMENT_COLUMN}).
     *
     * @throws IllegalStateException when the file cannot be written
     */
    public void toXLS(File file) {
        try (Workbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet(name == null || name.isEmpty() ? "validation" : safeSheetName(name));
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("target class");
            header.createCell(1).setCellValue("constraint");
            header.createCell(2).setCellValue("attribute");
            header.createCell(ValidationConstraint.FIRST_ARGUMENT_COLUMN).setCellValue("arguments");
            int r = 1;
            for (ConstraintDefinition d : definitions) {
                Row row = sheet.createRow(r++);
                row.createCell(0).setCellValue(d.targetClassName);
                row.createCell(1).setCellValue(d.type.name());
                if (d.attributeName != null) {
                    row.createCell(2).setCellValue(d.attributeName);
                }
                for (int i = 0; i < d.arguments.length; i++) {
                    setCell(row.createCell(ValidationConstraint.FIRST_ARGUMENT_COLUMN + i), d.arguments[i]);
                }
            }
            wb.write(out);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write validation configuration to " + file, e);
        }
    }

    private static String safeSheetName(String s) {
        String n = s.replaceAll("[\\\\/?*\\[\\]:]", "_");
        return n.length() > 31 ? n.substring(0, 31) : n;
    }

    private static void setCell(Cell cell, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Class) {
            cell.setCellValue(((Class<?>) value).getName());
        } else if (value instanceof String[]) {
            cell.setCellValue(String.join(",", (String[]) value));
        } else if (value instanceof Unit) {
            cell.setCellValue(value.toString());
        } else {
            cell.setCellValue(value.toString());
        }
    }
}
