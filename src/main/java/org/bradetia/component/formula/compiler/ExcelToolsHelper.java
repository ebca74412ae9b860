package org.bradetia.component.formula.compiler;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.bradetia.util.StringHelper;

/**
 * Reading typed values from the cells of the Excel workbooks of the configuration compiler.
 */
public final class ExcelToolsHelper {

    private ExcelToolsHelper() {
    }

    /**
     * @return the name of a workbook file: its file name without the extension
     */
    public static String getWorkbookNameOf(File workbookFile) {
        String name = workbookFile.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return the name of the cell with its sheet, as Excel writes it ('Sheet 1'!B12)
     */
    public static String getFQCellName(Cell cell) {
        return new CellReference(cell.getSheet().getSheetName(), cell.getRowIndex(), cell.getColumnIndex(), false, false)
                .formatAsString();
    }

    /**
     * @param cellName a cell name such as "B12", "$B$12" or "Sheet1!B12"
     * @return the column index (0 for column A)
     */
    public static int getColumnIndexFromSymbolicName(String cellName) {
        CellReference reference = new CellReference(cellName.trim());
        if (reference.getCol() < 0) {
            throw new IllegalArgumentException("no column in cell name " + cellName);
        }
        return reference.getCol();
    }

    /**
     * Reads a cell as a value of the given class: String, Integer, Long, Double, Boolean, Date,
     * List (a text split into its items), Object (the plain cell value) or, for Quantity and
     * Measure, a measure in the given unit (a number, or a text like "12.5 mm" that is converted to
     * the unit). A formula cell is read by its cached result.
     *
     * @return the value, or null for a missing or blank cell (or an empty text)
     * @throws IllegalArgumentException if the cell cannot be read as that class
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T getCellValueAs(Cell cell, Class<T> type, Unit<?> unit) {
        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType();
        if (cellType == CellType.FORMULA) {
            cellType = cell.getCachedFormulaResultType();
        }
        if (cellType == CellType.BLANK || cellType == CellType._NONE) {
            return null;
        }
        if (cellType == CellType.ERROR) {
            throw new IllegalArgumentException(getFQCellName(cell) + ": the cell holds an error value");
        }
        try {
            if (cellType == CellType.STRING) {
                String text = cell.getStringCellValue();
                if (text == null || text.trim().isEmpty()) {
                    return null;
                }
                return (T) fromText(text, type, unit);
            }
            if (cellType == CellType.BOOLEAN) {
                boolean b = cell.getBooleanCellValue();
                if (type == Boolean.class || type == Object.class) {
                    return (T) Boolean.valueOf(b);
                }
                return (T) fromText(Boolean.toString(b), type, unit);
            }
            // numeric
            double number = cell.getNumericCellValue();
            if (type == Date.class) {
                return (T) DateUtil.getJavaDate(number);
            }
            if (type == Double.class || type == Object.class) {
                return (T) Double.valueOf(number);
            }
            if (type == Integer.class) {
                return (T) Integer.valueOf(wholeNumber(number));
            }
            if (type == Long.class) {
                return (T) Long.valueOf(Math.round(number));
            }
            if (type == Boolean.class) {
                return (T) Boolean.valueOf(number != 0.0);
            }
            if (Quantity.class.isAssignableFrom(type) || Measure.class.isAssignableFrom(type)) {
                return (T) Measure.valueOf(number, (Unit) requireUnit(unit));
            }
            String text = number == Math.rint(number) && !Double.isInfinite(number)
                    ? Long.toString((long) number) : Double.toString(number);
            if (type == String.class) {
                return (T) text;
            }
            return (T) fromText(text, type, unit);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(getFQCellName(cell) + ": cannot read the cell as "
                    + type.getSimpleName() + ": " + ex.getMessage(), ex);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object fromText(String text, Class<?> type, Unit<?> unit) {
        String trimmed = text.trim();
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == Integer.class) {
            return Integer.valueOf(wholeNumber(Double.parseDouble(trimmed)));
        }
        if (type == Long.class) {
            return Long.valueOf(Math.round(Double.parseDouble(trimmed)));
        }
        if (type == Double.class) {
            return Double.valueOf(trimmed);
        }
        if (type == Boolean.class) {
            // any mark in a flag column counts, only the usual "no" texts mean false
            return !(trimmed.equalsIgnoreCase("false") || trimmed.equalsIgnoreCase("no")
                    || trimmed.equals("0") || trimmed.equals("-"));
        }
        if (type == Date.class) {
            try {
                return java.text.DateFormat.getDateInstance().parse(trimmed);
            } catch (ParseException ex) {
                throw new IllegalArgumentException("not a date: " + text, ex);
            }
        }
        if (List.class.isAssignableFrom(type)) {
            return StringHelper.parseToStringList(trimmed);
        }
        if (Quantity.class.isAssignableFrom(type) || Measure.class.isAssignableFrom(type)) {
            Unit target = requireUnit(unit);
            try {
                return Measure.valueOf(Double.parseDouble(trimmed), target);
            } catch (NumberFormatException noPlainNumber) {
                try {
                    Measure measure = (Measure) MeasureFormat.getInstance().parseObject(trimmed);
                    return measure.to(target);
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("not a measure: " + text, ex);
                }
            }
        }
        throw new IllegalArgumentException("unsupported value class " + type.getName());
    }

    private static Unit<?> requireUnit(Unit<?> unit) {
        if (unit == null) {
            throw new IllegalArgumentException("a measure needs a unit");
        }
        return unit;
    }

    private static int wholeNumber(double number) {
        if (number != Math.rint(number)) {
            throw new IllegalArgumentException("not a whole number: " + number);
        }
        return (int) number;
    }
}
