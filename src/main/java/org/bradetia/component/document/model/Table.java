package org.bradetia.component.document.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table: an optional title, an optional header row, relative column widths and rows of cells
 * (one {@link Text} per column).
 */
public class Table implements SectionBodyItem {

    private final String title;
    private final List<String> header;
    private final List<Integer> columnWidths;
    private final int columnCount;
    private final List<List<Text>> rows = new ArrayList<>();

    /**
     * @param title the title, or null
     * @param columnCount the number of columns
     * @param header the header row (one text per column), or null for a table without header
     * @param columnWidths relative widths (one per column), or null for equal widths
     */
    public Table(String title, int columnCount, List<String> header, List<Integer> columnWidths) {
        if (header != null && header.size() != columnCount) {
            throw new IllegalArgumentException("header of " + header.size() + " cells for " + columnCount + " columns");
        }
        if (columnWidths != null && columnWidths.size() != columnCount) {
            throw new IllegalArgumentException(columnWidths.size() + " column widths for " + columnCount + " columns");
        }
        this.title = title;
        this.columnCount = columnCount;
        this.header = header == null ? null : new ArrayList<>(header);
        this.columnWidths = columnWidths == null ? null : new ArrayList<>(columnWidths);
    }

    public void addRow(List<Text> cells) {
        if (cells.size() != columnCount) {
            throw new IllegalArgumentException("row of " + cells.size() + " cells for " + columnCount + " columns");
        }
        rows.add(new ArrayList<>(cells));
    }

    public String getTitle() {
        return title;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /** @return the header row, or null */
    public List<String> getHeader() {
        return header == null ? null : Collections.unmodifiableList(header);
    }

    /** @return the relative column widths, or null */
    public List<Integer> getColumnWidths() {
        return columnWidths == null ? null : Collections.unmodifiableList(columnWidths);
    }

    public List<List<Text>> getRows() {
        return Collections.unmodifiableList(rows);
    }
}
