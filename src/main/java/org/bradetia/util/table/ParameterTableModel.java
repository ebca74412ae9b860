package org.bradetia.util.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * The table of a parameter table: named columns, each with the (simple) class name of its
 * values, and rows of cells. Storage, events and findColumn come from {@link DefaultTableModel}.
 */
public class ParameterTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    private final List<String> columnClassNames = new ArrayList<>();

    /**
     * Adds a column at the end: its name is the header value of the column, its value class the
     * class name given. Existing rows get an empty cell.
     *
     * @param column the column (its header value is the column name)
     * @param columnClassName the simple name of the class of the values (e.g. "Double")
     */
    public void addTableColumn(TableColumn column, String columnClassName) {
        Object header = column.getHeaderValue() != null ? column.getHeaderValue() : column.getIdentifier();
        columnClassNames.add(columnClassName);
        addColumn(header);
    }

    /** @return the class name given for the values of the column */
    public String getRealColumnClassName(int column) {
        return columnClassNames.get(column);
    }

    /** Adds an empty row at the end. */
    public void addRow() {
        addRow(new Object[getColumnCount()]);
    }
}
