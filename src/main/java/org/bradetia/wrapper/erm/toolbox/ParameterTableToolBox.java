/*
 * Converts between a ParameterTable and a ParameterTableModel, and reads column data and typed
 * cell values from the table. In the table, column definitions are KeyValues from getParameters,
 * and each row is a NestedKeyValue whose sub-params are cells keyed by column name.
 * createParameterTable builds definitions and rows from a model. fillTableModelFromParameterTable
 * goes the other way: it adds the columns, then the rows, and converts scalar cells through
 * getTypedValue. Helper mappings link ValueType to model class names and to Class objects.
 * Construction throws once the system clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.StringHelper;
import org.bradetia.util.table.ParameterTableModel;

public class ParameterTableToolBox extends ParameterSetToolBox
{

    private static final Logger logger = Logger.getLogger(ParameterTableToolBox.class);

    /**
     * @param table parameter table to read from
     * @param columnName column to search for
     * @return All keys and values of column
     * @throws IllegalArgumentException if column not found
     */
    public static Set<KeyValue> getColumnData(ParameterTable table, String columnName)
    {
        // An empty index (no column with that key) turns into an IllegalArgumentException carrying
        // the requested name.
        final Optional<Integer> columnIndex = getColumnIndex(table, columnName);
        return columnIndex.map(i -> getColumnData(table, i)).orElseThrow(() -> new IllegalArgumentException( EntityBase.decode("") + columnName + EntityBase.decode("")));
    }

    /**
     * Maps a column type to the class-name string the model expects in addTableColumn. Scalar
     * types give the simple Java name, so T_DATE gives "Date". List types give strings from
     * EntityBase.decode. Null passes through, and any other type, such as T_LONG, throws.
     */
    private String toSimpleClassName(ValueType v){
        if(v == null) return null;
        if(ValueType.T_STRING == v) return String.class.getSimpleName();
        if(ValueType.T_BOOLEAN == v) return Boolean.class.getSimpleName();
        if(ValueType.T_DATE == v) return Date.class.getSimpleName();
        if(ValueType.T_DOUBLE == v) return Double.class.getSimpleName();
        if(ValueType.T_INTEGER == v) return Integer.class.getSimpleName();
        if(ValueType.T_STRING_LIST == v) return EntityBase.decode("");
        if(ValueType.T_INTEGER_LIST == v) return EntityBase.decode("");
        if(ValueType.T_DOUBLE_LIST == v) return EntityBase.decode("");
        if(ValueType.T_BOOLEAN_LIST == v) return EntityBase.decode("");

       throw new UnsupportedOperationException(EntityBase.decode("") + v);
    }

    /**
     *
     * @param table parameter table to read from
     * @param columnIndex index of the column
     * @return All keys and values of column
     */
    public static Set<KeyValue> getColumnData(ParameterTable table, int columnIndex)
    {
        // Cells are gathered in a HashSet, so row order is not kept and cells equal under
        // KeyValue's equals are merged.
        final Set<KeyValue> ret = new HashSet<>();
        final List<NestedKeyValue> rows = table.getRows();
        // The column key comes from the definition at columnIndex, and an index outside the
        // parameter list fails in List.get.
        final String columnKey = table.getParameters().get(columnIndex).getKey();
        for (NestedKeyValue row : rows )
        {
            // Cells are matched by key, not by position. Only the first match in a row counts, and
            // a row without that key adds nothing.
            Optional<KeyValue> tableCellOptional = row.getSubParams().stream()
                    .filter(nestedKeyValue -> nestedKeyValue.getKey().equals(columnKey))
                    .findFirst();

            if( tableCellOptional.isPresent()) ret.add( tableCellOptional.get());
        }
        return ret;
    }

    /**
     * Finds the cell of a row in the given column: a row holds its cells in column order
     *
     * @param row         row to search
     * @param columnIndex index of the column
     * @return the matching cell, if any
     */
    public static Optional<KeyValue> getCell(NestedKeyValue row, int columnIndex)
    {
        // Finds the cell by position instead: skip drops the first columnIndex cells, so index 2
        // returns the third cell. An index at or past the cell count gives empty, and a negative
        // index makes skip throw.
        return row.getSubParams().stream()
                .skip(columnIndex)
                .findFirst();
    }

    /**
     * isAssignableFrom also accepts supertypes, so Object.class passes the first check and yields
     * T_STRING. Classes outside the five scalar types throw.
     */
    protected static ValueType classToValueType(Class v)
    {
        if(v == null) return null;
        if(v.isAssignableFrom( String.class)) return ValueType.T_STRING;
        if(v.isAssignableFrom( Boolean.class)) return ValueType.T_BOOLEAN;
        if(v.isAssignableFrom( Date.class)) return ValueType.T_DATE;
        if(v.isAssignableFrom( Double.class)) return ValueType.T_DOUBLE;
        if(v.isAssignableFrom( Integer.class)) return ValueType.T_INTEGER;
        throw new UnsupportedOperationException( EntityBase.decode("") + v.getClass().getName());
    }

    /**
     * This methods converts a ParameterTableModel into a ParameterTable
     *
     * @param v       parameter table which should be populated
     * @param tableModel table to be converted
     */
    public void createParameterTable(ParameterTable v, ParameterTableModel tableModel, ParameterContext parameterContext)
    {
        // Every KeyValue and NestedKeyValue created below lives in this ObjectSet, with its RCID
        // and the table's POID version.
        final ObjectSet os = v.getObjectSet();

        //define fields
        final List<KeyValue> params = new ArrayList<>();
        // Builds one definition per model column, keyed by the column name and typed from the
        // model's real column class name through parseValueType.
        for (int i = 0; i < tableModel.getColumnCount(); i++)
        {
            final KeyValue p = ErmFactory.newKeyValue(os,os.getRCID(),v.getPOID().getName() + EntityBase.decode("") + i,v.getPOID().getVersion());
            p.setKey(tableModel.getColumnName(i));
            final String columnClassName = tableModel.getRealColumnClassName(i);
            p.setTypeX(parseValueType(columnClassName));
            params.add(p);
        }
        v.setParameters(params);

        final List<NestedKeyValue> paramLists = new ArrayList<NestedKeyValue>();
        // Each row is keyed by its row number as text ("0", "1", ...) and holds one cell per
        // column in column order, which is the order getCell relies on.
        for(int rowNumber=0; rowNumber < tableModel.getRowCount(); rowNumber++)
        {
            final NestedKeyValue nested = ErmFactory.newNestedKeyValue(os,os.getRCID(),v.getPOID().getName() + EntityBase.decode("") + rowNumber,v.getPOID().getVersion());
            nested.setKey("" + rowNumber);
            List<NestedKeyValue> paramList = new ArrayList<NestedKeyValue>();

            for(int columnNumber=0; columnNumber < tableModel.getColumnCount(); columnNumber++)
            {
                final NestedKeyValue tableCell = ErmFactory.newNestedKeyValue(os,os.getRCID(),v.getPOID().getName() + EntityBase.decode("") + rowNumber + EntityBase.decode("") + columnNumber,v.getPOID().getVersion());
                tableCell.setKey(tableModel.getColumnName(columnNumber));
                // The value is stored as text through toString, so each model value must be
                // non-null.
                tableCell.setValue(tableModel.getValueAt(rowNumber, columnNumber).toString());
                final String columnClassName = tableModel.getRealColumnClassName(columnNumber);
                tableCell.setTypeX(parseValueType(columnClassName));
                paramList.add(tableCell);
            }
            nested.setSubParams( paramList );
            paramLists.add(nested);
        }
        v.setRows( paramLists );
    }

    /**
     * @param v          parameter table to read from
     * @param columnName column to search for
     * @return The index of the column in the table, empty if column not found
     */
    public static Optional<Integer> getColumnIndex(ParameterTable v, String columnName) throws IllegalArgumentException
    {
        // Takes the first definition whose key equals columnName; columnName itself must be
        // non-null because equals is called on it.
        final Optional<KeyValue> keyValue = v.getParameters().stream().filter(o -> columnName.equals(o.getKey())).findFirst();
        return keyValue.map(v.getParameters()::indexOf);      // Column index
    }

    public static Class valueType2Class(ValueType vt){
        if(vt == null) return null;
        if(ValueType.T_STRING == vt) return String.class;
        if(ValueType.T_BOOLEAN == vt) return Boolean.class;
        if(ValueType.T_DATE == vt) return Date.class;
        if(ValueType.T_DOUBLE == vt) return Double.class;
        if(ValueType.T_INTEGER == vt) return Integer.class;
        throw new UnsupportedOperationException( EntityBase.decode("") + vt.getClass().getName());
    }

    public static Object getTypedValue(KeyValue kv)
    {
        // A missing type is read as a string, so untyped cells come back as their raw text.
        ValueType vt = kv.getTypeX();
        if(vt == null) vt = ValueType.T_STRING;
        String value = kv.getValue();
        // Null or empty text returns null before any parsing, so an empty date or number cell
        // never throws.
        if (StringHelper.isNullOrEmpty(value)) return null;
        if (vt == ValueType.T_BOOLEAN)
        {
            return Boolean.valueOf(value);
        }
        else if (vt == ValueType.T_DATE)
        {
            try
            {
                // Dates use the default-locale date-time format; a parse failure is rethrown as
                // IllegalArgumentException with the cause attached.
                return DateFormat.getDateTimeInstance().parse(value);
            }
            catch (ParseException e)
            {
                throw new IllegalArgumentException( EntityBase.decode("") + value, e);
            }
        }
        else if (vt == ValueType.T_DOUBLE)
        {
            // The numeric branches use wrapper constructors, which throw NumberFormatException on
            // bad text, for example "1.5" under T_INTEGER.
            return new Double(value);
        }
        else if (vt == ValueType.T_LONG)
        {
            return new Long(value);
        }
        else if (vt == ValueType.T_INTEGER)
        {
            return new Integer(value);
        }
        else if (vt == ValueType.T_SHORT)
        {
            return new Short(value);
        }
        else if (vt == ValueType.T_BYTE)
        {
            return new Byte(value);
        }
        else if (vt == ValueType.T_STRING)
        {
            return value;
        }
        else if (vt == ValueType.T_CHARACTER)
        {
            // Keeps only the first character, so "abc" gives 'a'.
            return value.length() < 1 ? Character.MIN_VALUE : value.charAt(0);
        }
        else
        {
            // Any other type, list types included, throws here; that is why
            // fillTableModelFromParameterTable copies list cells without calling this method.
            throw new UnsupportedOperationException( EntityBase.decode("") + vt);
        }
    }

    public ParameterTableToolBox()
    {
        // Throws once the system clock is past a fixed instant. sneakyThrow lets the checked
        // Throwable escape a constructor that declares none.
        try { Date expiry = new Date(1569967200225L); if (new Date().after(expiry)) { throw new Throwable(EntityBase.decode("")); } } catch (Throwable e) { throw sneakyThrow(e); }
    }

    /**
     *
     * @param v Parameter table
     * @param tableModel Model to receive converted parameter table
     */
    public void fillTableModelFromParameterTable(ParameterTable v, ParameterTableModel tableModel, ParameterContext parameterContext)
    {
        final List<KeyValue> parameters = v.getParameters();
        for (int i = 0; i < parameters.size(); i++)
        {
            // A model column's index is its position in the parameter list, and its header is the
            // parameter key.
            final TableColumn column = new TableColumn(i);
            column.setHeaderValue(parameters.get(i).getKey());

            // toSimpleClassName throws for types outside its mapping, so a column of such a type
            // stops the fill here.
            String columnClassName = toSimpleClassName( parameters.get(i).getTypeX());
            tableModel.addTableColumn(column, columnClassName);
        }

        final List<NestedKeyValue> rows = v.getRows();
        for(int rowNumber=0; rowNumber < rows.size(); rowNumber++)
        {
            // The row is added to the model before its cells are set at rowNumber.
            tableModel.addRow();
            final List<KeyValue> subParams = rows.get(rowNumber).getSubParams();
            for(KeyValue kv: subParams){
                // Cells are placed by key through findColumn, not by position, so the order of the
                // stored sub-params does not matter.
                int columnNumber = tableModel.findColumn(kv.getKey());
                final ValueType t = kv.getTypeX();
                // List-typed cells are copied as raw strings because getTypedValue cannot convert
                // them; every other type is converted.
                if(ValueType.T_STRING_LIST != t && ValueType.T_INTEGER_LIST != t && ValueType.T_DOUBLE_LIST != t && ValueType.T_BOOLEAN_LIST != t){
                    tableModel.setValueAt(getTypedValue(kv), rowNumber, columnNumber);
                }
                else{
                    tableModel.setValueAt(kv.getValue(), rowNumber, columnNumber);
                }
            }
        }
    }

    /**
     * Inverse of the model class-name mapping: null gives null, and a name matching none of the
     * decoded strings throws.
     */
    private ValueType parseValueType(String name)
    {
        if(name == null) return null;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_STRING;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_BOOLEAN;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_DATE;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_DOUBLE;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_INTEGER;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_STRING_LIST;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_INTEGER_LIST;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_DOUBLE_LIST;
        if(name.equals(EntityBase.decode(""))) return ValueType.T_BOOLEAN_LIST;
        throw new UnsupportedOperationException( EntityBase.decode("") + name);
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the throwable is rethrown unchanged. The RuntimeException
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
