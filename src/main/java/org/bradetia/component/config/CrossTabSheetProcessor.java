/*
 * Turns a cross-tab sheet into a map from column name to the row labels ticked in that column.
 * parse first reads the sheet's first row and records the index of each non-empty text cell. Then,
 * for each recorded column, it walks every later row and collects the column-0 label of each row
 * whose cell in that column is x or X. Labels above a row labelled "Output" count as inputs, and
 * those from that row on count as outputs. getCrossTabResults has results only after parse has
 * run; before that the map is empty.
 */
package org.bradetia.component.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;

public class CrossTabSheetProcessor extends ValueSpecSheetProcessor
{

    private final static Logger log = Logger.getLogger(CrossTabSheetProcessor.class);

    // Map of variable names containing column indexes

    private Map<String, Integer> columns = new HashMap<String, Integer>();
    /**
     * Results keyed by column name, in the order the columns were visited. parse fills it, and
     * getCrossTabResults returns this live map, not a copy.
     */
    private Map<String, CrossTabValueDescriptor> crossTabResults = new LinkedHashMap<String, CrossTabValueDescriptor>();

    public CrossTabSheetProcessor(Sheet crossTabSheet)
    {
        super(crossTabSheet);
    }

    @Override
    protected AbstractValueDescriptor newValueDescriptor(final Class type)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void parse()
    {
        // Row positions come from the sheet, so if the first used row is not row 0 the header is
        // still read from that first used row.
        int firstRowNum = valueSpecSheet.getFirstRowNum(); // top header row

        // first analyze top header row and create column variables name map

        final Row headerRow = valueSpecSheet.getRow(firstRowNum);

        if (headerRow == null)
        {
            throw new IllegalArgumentException("invalid crossTab specification sheet: no header row or missing columns names");
        }

        Iterator<Cell> headerCellIterator = headerRow.cellIterator();

        while (headerCellIterator.hasNext())
        {
            Cell headerCell = headerCellIterator.next();

            // Only non-empty text cells name a column; numeric or blank header cells are skipped.
            // A repeated name keeps the index of its last occurrence, since put overwrites the
            // earlier one.
            if (headerCell.getCellTypeEnum() == CellType.STRING)
            {
                String stringCellValue = headerCell.getStringCellValue();

                if (StringHelper.isNotEmpty(stringCellValue))
                {
                    columns.put(stringCellValue, headerCell.getColumnIndex());
                }
            }
        }

        // Reached both when the header row has no text cells and when all of its text cells are
        // empty.
        if (CollectionsHelper.isNullOrEmpty(columns))
        {
            throw new IllegalArgumentException("invalid crossTab specification sheet: no header row or missing columns names");
        }

        // now iterate through columns

        int lastRowNum = valueSpecSheet.getLastRowNum();

        // The key set comes from a HashMap, so the order of columns, and therefore of entries in
        // crossTabResults, need not follow the sheet's left-to-right order.
        Set<String> availableColumns = columns.keySet();
        for (String column : availableColumns)
        {
            List<String> inputValues = new ArrayList<String>();
            List<String> outputValues = new ArrayList<String>();
            // Reset for each column; once the marker row sets it, it stays true for every later
            // row of that column's scan.
            boolean isOutput = false;

            for (int iRow = firstRowNum + 1; iRow <= lastRowNum; iRow++)
            {
                Row row = valueSpecSheet.getRow(iRow);

                if (row != null)
                {
                    Cell attributeCell = row.getCell(0);
                    // Column 0 holds row labels, and a row labelled exactly "Output" switches the
                    // scan from inputs to outputs. The check is skipped once the switch has been
                    // made.
                    if (!isOutput && attributeCell != null && attributeCell.getCellTypeEnum() == CellType.STRING && !attributeCell.getStringCellValue().isEmpty()) // Read Cell as String
                    {
                        // rows after the "Output" marker describe output values
                        if (attributeCell.getStringCellValue().equals("Output"))
                        {
                            isOutput = true;
                        }
                    }

                    Cell cell = row.getCell(columns.get(column));

                    // Empty-string cells are treated like blank ones. Non-string cells such as
                    // numbers pass this test but are dropped by the next one.
                    if (cell != null
                            && cell.getCellTypeEnum() != CellType.BLANK
                            && (cell.getCellTypeEnum() != CellType.STRING || !cell.getStringCellValue().isEmpty()))
                    {
                        if (cell.getCellTypeEnum() == CellType.STRING) // Read Cell as String
                        {
                            String stringCellValue = cell.getStringCellValue();

                            // Only a bare x or X marks membership; surrounding spaces or any other
                            // text leave the row out.
                            if (stringCellValue.equals("x") || stringCellValue.equals("X"))
                            {
                                // now have to get the value descriptor name, which is in the first cell of the row
                                attributeCell = row.getCell(0);

                                // A marked row without a text label in column 0 adds nothing.
                                if (attributeCell != null && attributeCell.getCellTypeEnum() == CellType.STRING && !attributeCell.getStringCellValue().isEmpty())
                                {
                                    if (isOutput)
                                    {
                                        outputValues.add(attributeCell.getStringCellValue());
                                    }
                                    else
                                    {
                                        inputValues.add(attributeCell.getStringCellValue());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Example: header columns A and B, then rows "p" (x under A), "Output" and "q" (X
            // under B). Column A gets inputs [p] and outputs [], and column B gets inputs [] and
            // outputs [q].
            CrossTabValueDescriptor ctvd = new CrossTabValueDescriptor(null);
            ctvd.setInputValues(inputValues);
            ctvd.setOutputValues(outputValues);
            crossTabResults.put(column, ctvd);
        }
    }

    public Map<String, CrossTabValueDescriptor> getCrossTabResults()
    {
        return crossTabResults;
    }

}
