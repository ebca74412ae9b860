package org.bradetia.component.formula.compiler;

import org.apache.poi.ss.util.CellReference;

/**
 * Cell addressing of the Excel sheets read by the configuration compiler.
 */
public final class ExcelSheet {

    private ExcelSheet() {
    }

    /**
     * @param cellName a cell name such as "B12", "$B$12" or "Sheet1!B12"
     * @return the row number as Excel shows it (1 for the first row)
     * @throws IllegalArgumentException if the name has no row part
     */
    public static int getCellRowNumber(String cellName) {
        CellReference reference = new CellReference(cellName.trim());
        if (reference.getRow() < 0) {
            throw new IllegalArgumentException("no row in cell name " + cellName);
        }
        return reference.getRow() + 1;
    }
}
