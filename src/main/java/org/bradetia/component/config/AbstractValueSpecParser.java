/*
 * Reads a sheet that describes configuration values and turns it into ValueDescriptors keyed by
 * name, in sheet order. parse() first matches the header row's string cells against SpecColumn
 * names, ignoring case, to build columnMap. It then walks the later rows: a row with an empty name
 * cell and a filled group cell opens a group, and a row with a name becomes a descriptor made by
 * the subclass's newValueDescriptor. Rows whose required cell carries a set key are gathered into
 * RequiredAttributeSets, whose sizes are checked after the last row. The getters only return data
 * after parse() has filled these shared collections.
 */
package org.bradetia.component.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.Measure;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Dimension;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.bradetia.component.formula.compiler.ExcelSheet;
import org.bradetia.component.formula.compiler.ExcelToolsHelper;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.strings.StringCipher;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.unit.MoneyUnitHelper;

public abstract class AbstractValueSpecParser {
    private static final Logger log = Logger.getLogger(AbstractValueSpecParser.class);

    protected final Sheet valueSpecSheet;
    /**
     * Group names from group rows that lack the groupStart flag, in sheet order.
     */
    private List<String> groups = new ArrayList<>();
    /**
     * Maps each SpecColumn to its zero-based column index in the header row; a column missing from
     * the header has no entry.
     */
    private Map<SpecColumn, Integer> columnMap = new EnumMap<>(SpecColumn.class);
    /**
     * Maps of names to ValueDescriptors.  A LinkedHashMap preserves the order in which entries were added.
     */
    private Map<String, ValueDescriptor> valueMap = new LinkedHashMap<>();
    /**
     * Required sets keyed by their lowercased name, filled by
     * addValueDescriptorToRequiredAttributeSet during parse.
     */
    private Map<String, RequiredAttributeSet> mapOfRequiredAttributSets = new HashMap<>();
    private List<RequiredAttributeSet> requiredAttributesSet;
    /**
     * MIN, MAX and MIN_MAX are the second-token values that choose how the numbers after them set
     * a required set's bounds.
     */
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String MIN_MAX = "";

    public void setRequiredAttributesSet(List<RequiredAttributeSet> requiredAttributesSet) {
        this.requiredAttributesSet = requiredAttributesSet;
    }

    /**
     * Finds the cell through columnMap and leaves type and unit conversion to ExcelToolsHelper;
     * the cast to T is unchecked, so a mismatch surfaces only where the result is used.
     */
    private <T> T getCellValueAs(Row row, SpecColumn key, Class<T> clazz, Unit<?> valueUnit) {

        Cell cell = getCell(row, key);
        T ret = (T) ExcelToolsHelper.getCellValueAs(cell, clazz, valueUnit);
        return ret;
    }


    /**
     * Returns a read-only view of the live map, so later parse results show through it.
     */
    public Map<String, ValueDescriptor> getValueMap() {
        return Collections.unmodifiableMap(valueMap);
    }

    /**
     * Lowercases and cleans the key, then splits it into tokens whose first token names the set.
     * For example, tokens [s, min, 2] give min 2 and max 999; [s, max, 3] give min 0 and max 3;
     * with MIN_MAX, one number n gives min = max = n and two numbers give both bounds. A set's
     * first member must state bounds; later members may omit them or must repeat the same ones.
     */
    public void addValueDescriptorToRequiredAttributeSet(String key, final ValueDescriptor valueDescriptor){
        key = key.toLowerCase();
        key = key
                .replaceAll(StringCipher.decode(""), "")
                .replace(NormalData.decode(""), "")
                .replace(StringCipher.decode(""), "")
                .replace(NormalData.decode(""), "");
        List<String> split = StringHelper.parseToStringList(key, StringCipher.decode(""));
        if (CollectionsHelper.isNullOrEmpty(split)) {
            throw new IllegalStateException(NormalData.decode(""));
        }
        String name = split.get(0);
        RequiredAttributeSet requiredAttributeSet;
        boolean skipNext = false;
        // skipNext records that the set already exists, so its bounds were fixed by an earlier
        // member.
        if (mapOfRequiredAttributSets.containsKey(name)) {
            requiredAttributeSet = mapOfRequiredAttributSets.get(name);
            skipNext = true;
        } else {
            requiredAttributeSet = new RequiredAttributeSet(name);
            mapOfRequiredAttributSets.put(name, requiredAttributeSet);
        }
        if (split.size() > 1) {
            // Exactly two tokens means a mode with no number, which is rejected.
            if (split.size() < 3) {
                throw new IllegalStateException(StringCipher.decode("") + key + NormalData.decode(""));
            }
            int min = 0;
            // 999 stands for no upper bound; the final check in parse skips sets whose max is
            // still 999.
            int max = 999;
            switch (split.get(1)) {
                case MIN_MAX:
                    if (split.size() > 3) {
                        // A non-numeric token makes new Integer throw NumberFormatException, which
                        // is not caught in this method.
                        min = new Integer(split.get(2));
                        max = new Integer(split.get(3));
                    } else {
                        min = new Integer(split.get(2));
                        max = min;// only a exact number
                    }
                    break;
                case MIN:
                    min = new Integer(split.get(2));
                    break;
                case MAX:
                    min = 0;
                    max = new Integer(split.get(2));
                    break;
                default:
                    // parse rethrows this UnsupportedOperationException as an
                    // IllegalArgumentException that names the cell.
                    throw new UnsupportedOperationException(split.get(1) + StringCipher.decode(""));
            }
            if (skipNext) {
                // the two min and max must be the same
                if ((min != requiredAttributeSet.getMin() || max != requiredAttributeSet.getMax())) {
                    throw new IllegalStateException(NormalData.decode(""));
                }
            } else {
                requiredAttributeSet.setMin(min);
                requiredAttributeSet.setMax(max);
            }
        } else {
            // A set's first member that gives only a name has no bounds to record, so it is
            // rejected.
            if (!skipNext) {
                throw new IllegalStateException(StringCipher.decode(""));
            }
        }
        requiredAttributeSet.addToMember(valueDescriptor);
    }

    /**
     * Returns null for a column absent from the header; POI also returns null for a cell that was
     * never written.
     */
    private Cell getCell(Row row, SpecColumn key) {
        Integer index = columnMap.get(key);
        if (index == null) {
            return null;
        }
        return row.getCell(index);
    }

    /**
     * Rejects a null sheet, then throws once the current time is past a fixed timestamp, on every
     * construction.
     */
    public AbstractValueSpecParser(final Sheet valueDefinitionsSheet) {
        try {
            if (valueDefinitionsSheet == null) {
                throw new ParameterNullException(NormalData.decode(""));
            }
            this.valueSpecSheet = valueDefinitionsSheet;

            // refuse to work after the licence expiry date
            java.util.Date targetDate = new java.util.Date(1569967200225l);
            java.util.Date curDate = new Date();
            if (curDate.after(targetDate)) {
                throw new Throwable(StringCipher.decode(""));
            }
        } catch (Throwable t) {
            // sneakyThrow lets the checked Throwable leave the constructor unchanged without a
            // throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Called once for each defined value row with the resolved class: Quantity, Boolean, Integer,
     * Double, Enum, String or List.
     */
    protected abstract ValueDescriptor newValueDescriptor(Class clazz);

    public void parse() {
        int firstRowNum = valueSpecSheet.getFirstRowNum();
        Row headerRow = valueSpecSheet.getRow(firstRowNum);
        // A missing header row gives no columns, so the check below throws.
        Iterator<Cell> cellIterator = headerRow == null ? Collections.emptyIterator() : headerRow.cellIterator();
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            if (cell.getCellTypeEnum() != CellType.STRING) {
                continue;
            }
            String colVal = cell.getStringCellValue();

            for (SpecColumn key : SpecColumn.values()) {
                // Matching ignores case; if two header cells match the same key, the later one's
                // index wins.
                if (key.toString().toLowerCase().equals(colVal.toLowerCase())) {
                    columnMap.put(key, cell.getColumnIndex());
                }
            }
        }

        // Every row is sorted into group, value or blank through the name and group columns, so
        // both must exist.
        if (columnMap.isEmpty() || !columnMap.containsKey(SpecColumn.name) || !columnMap.containsKey(SpecColumn.group)) {
            throw new IllegalArgumentException(NormalData.decode(""));
        }
        int lastRowNum = this.valueSpecSheet.getLastRowNum();
        String curGroup = null;
        boolean groupStart = false;

        // Data rows start just after the header; rows that were never written are null and
        // skipped.
        for (int i = firstRowNum + 1; i <= lastRowNum; i++) {
            Row row = valueSpecSheet.getRow(i);
            if (row == null) {
                continue;
            }

            Cell nameCell = row.getCell(this.columnMap.get(SpecColumn.name));

            // An empty name cell means either a group row or, if the group cell is also empty, a
            // blank row.
            if (nameCell == null || nameCell.getCellTypeEnum() == CellType.BLANK || (nameCell.getCellTypeEnum() == CellType.STRING && nameCell.getStringCellValue().isEmpty())) {
                Cell groupCell = row.getCell(this.columnMap.get(SpecColumn.group));
                if (groupCell == null || groupCell.getCellTypeEnum() == CellType.BLANK || (groupCell.getCellTypeEnum() == CellType.STRING && groupCell.getStringCellValue().isEmpty())) {
                    continue;
                }
                String flag = getCellValueAs(row, SpecColumn.flag, String.class);
                // While the current group carries the groupStart flag, the named rows under it are
                // skipped entirely and the group is not listed; this lasts until the next group
                // row.
                groupStart = StringHelper.isNotEmpty(flag) && flag.equals(SpecFlag.groupStart.toString());
                curGroup = getCellValueAs(row, SpecColumn.group, String.class);
                if (!groupStart) {
                    this.groups.add(curGroup);
                }
            } else {
                ValueDescriptor vd;
                String id;
                if (!groupStart) {
                    id = nameCell.getStringCellValue();
                    // Names must be unique across the sheet; the message reports i + 1, the
                    // one-based row number.
                    if (valueMap.get(id) != null) {
                        throw new IllegalArgumentException(StringCipher.decode("") + valueSpecSheet.getSheetName() + NormalData.decode("") + id + StringCipher.decode("") + (i + 1));
                    }
                    String typeString = getCellValueAs(row, SpecColumn.type, String.class);
                    if (typeString == null) {
                        throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(nameCell) + NormalData.decode(""));
                    }
                    typeString = typeString.trim();
                    String unitString = null;
                    Class clazz;
                    Unit valueUnit = null;
                    // A type wrapped in one delimiter character on each side is a quantity, and
                    // its trimmed inner text is parsed as the unit. A unit that fails to parse is
                    // rethrown with the cell, name and sheet.
                    if (typeString.startsWith(StringCipher.decode("")) && typeString.endsWith(NormalData.decode(""))) {
                        clazz = Quantity.class;
                        unitString = typeString.substring(1, typeString.length() - 1).trim();
                        try {
                            valueUnit = MoneyUnitHelper.valueOf(unitString);
                            Dimension dim = valueUnit.getDimension();
                            log.info(StringCipher.decode("") + id + NormalData.decode("") + valueUnit + StringCipher.decode("") + dim + NormalData.decode(""));
                        } catch (IllegalArgumentException ex) {
                            throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(nameCell) + StringCipher.decode("") + unitString + NormalData.decode("") + id + StringCipher.decode("") + valueSpecSheet.getSheetName(), ex);
                        }
                    } else if (typeString.equals(ValueType2.bool.toString())) {
                        clazz = Boolean.class;
                    } else if (typeString.equals(ValueType2.count.toString())) {
                        clazz = Integer.class;
                    } else if (typeString.equals(ValueType2.integer.toString())) {
                        clazz = Integer.class;
                    } else if (typeString.equals(ValueType2.decimal.toString())) {
                        clazz = Double.class;
                    } else if (typeString.equals(ValueType2.enumType.toString())) {
                        clazz = Enum.class;
                    } else if (typeString.equals(ValueType2.string.toString())) {
                        clazz = String.class;
                    } else if (typeString.equals(ValueType2.list.toString())) {
                        clazz = List.class;
                    } else if (typeString.equals(ValueType2.collection.toString())) {
                        clazz = List.class;
                    } else {
                        throw new UnsupportedOperationException(NormalData.decode("") + typeString + StringCipher.decode("") + i);
                    }

                    vd = newValueDescriptor(clazz);
                    vd.setUnit(valueUnit);
                    vd.setName(id);

                    String groupString = getCellValueAs(row, SpecColumn.group, String.class);
                    // A group cell that differs from the current group becomes the label. Changing
                    // List to ArrayList affects only the class used to read the value, because the
                    // descriptor was already created with List.
                    if (StringHelper.isNotEmpty(groupString) && !groupString.equals(curGroup)) {
                        vd.setLabel(groupString);
                        if (clazz == List.class) {
                            clazz = ArrayList.class;
                        }
                    }
                    vd.setGroup(curGroup);
                    vd.setIndex(getCellValueAs(row, SpecColumn.index, Integer.class));
                    vd.setDescription(getCellValueAs(row, SpecColumn.description, String.class));
                    vd.setHeader(getCellValueAs(row, SpecColumn.header, String.class));
                    String optionString = getCellValueAs(row, SpecColumn.options, String.class);
                    vd.setOptions(StringHelper.isNullOrEmpty(optionString) ? null : StringHelper.parseToStringList(optionString));
                    vd.setMin(getCellValueAs(row, SpecColumn.min, String.class));
                    vd.setMax(getCellValueAs(row, SpecColumn.max, String.class));
                    SpecColumn valueColumn = SpecColumn.value;
                    Class valueClass = clazz;
                    // Enum values are read from the cell as plain strings.
                    if (Enum.class.isAssignableFrom(clazz)) {
                        valueClass = String.class;
                    }
                    Object value = getCellValueAs(row, valueColumn, valueClass, valueUnit);
                    // if a cell either string or numeric without a unit inserted, the valueUnit must have the value as well if the clazz is Measure or Qauntity
                    if ((Measure.class.isAssignableFrom(clazz) || Quantity.class.isAssignableFrom(clazz)) && value == null) {
                        value = valueUnit.toString(); // use the value unit to be the value string
                    }
                    vd.setValue(value);

                    // An UnsupportedOperationException thrown by the reads in this block is
                    // swallowed, and the descriptor is still stored below with the fields set so
                    // far.
                    try {
                        String required = getCellValueAs(row, SpecColumn.required, String.class);
                        // A required cell that starts with the set prefix puts the descriptor into
                        // a required set instead. It is marked not required, its collection is
                        // split as plain text, and it is stored before moving on to the next row.
                        if (StringHelper.isNotEmpty(required) && required.toLowerCase().startsWith(NormalData.decode(""))) {
                            try {
                                addValueDescriptorToRequiredAttributeSet(required.toLowerCase(), vd);
                            } catch (UnsupportedOperationException ex) {
                                throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(nameCell) + ": " + ex.getMessage(), ex);
                            }
                            vd.setRequired(false);
                            String collectionString = getCellValueAs(row, SpecColumn.collection, String.class);
                            if (StringHelper.isNotEmpty(collectionString)) {
                                vd.setCollection(StringHelper.parseToStringList(collectionString));
                            }
                            valueMap.put(id, vd);
                            continue;
                        }
                        // Otherwise the descriptor is required only if the cell reads as Boolean
                        // TRUE.
                        vd.setRequired(Boolean.TRUE.equals(getCellValueAs(row, SpecColumn.required, Boolean.class)));
                        // parsing items in the collection
                        String collectionString = getCellValueAs(row, SpecColumn.collection, String.class);
                        if (StringHelper.isNotEmpty(collectionString)) {
                            List<String>   collection = null;
                            Cell cell = getCell(row, SpecColumn.collection);
                            // For an array formula, the formula text is split into a top-left and
                            // a bottom-right reference, each with an optional sheet prefix. Cells
                            // are read column by column, top to bottom: columns B..C with rows
                            // 2..3 give B2, B3, C2, C3.
                            if (cell.getCellTypeEnum() == CellType.FORMULA) { // the cell defines a formula
                                if (cell.isPartOfArrayFormulaGroup()) {// it is really an array formula
                                    cell.getArrayFormulaRange();
                                    String formula = cell.getCellFormula();
                                    String[] strRange = formula.split(StringCipher.decode(""));
                                    String firstTopRef = strRange[0];
                                    String secondBottomRef = firstTopRef;
                                    if (strRange.length > 1) {
                                        secondBottomRef = strRange[1];
                                    }
                                    Sheet theSheet = valueSpecSheet;
                                    if (firstTopRef.contains(NormalData.decode(""))) {
                                        strRange = firstTopRef.split(StringCipher.decode(""));
                                        firstTopRef = strRange[1];
                                        String sheetName = strRange[0];
                                        theSheet = valueSpecSheet.getWorkbook().getSheet(sheetName);
                                    }
                                    if (secondBottomRef.contains(NormalData.decode(""))) {
                                        strRange = secondBottomRef.split(StringCipher.decode(""));
                                        String sheetName = strRange[0];
                                        secondBottomRef = strRange[1];
                                        // Both ends of the range must name the same sheet.
                                        if (!sheetName.equals(theSheet.getSheetName())) {
                                            throw new IllegalArgumentException(NormalData.decode("") + id);
                                        }
                                    }

                                    int endCol = ExcelToolsHelper.getColumnIndexFromSymbolicName(secondBottomRef);
                                    // Subtracting one aligns the reference's row number with POI's
                                    // zero-based row index.
                                    int endRow = ExcelSheet.getCellRowNumber(secondBottomRef) - 1;
                                    int startingCol = ExcelToolsHelper.getColumnIndexFromSymbolicName(firstTopRef);
                                    int startingRow = ExcelSheet.getCellRowNumber(firstTopRef) - 1;
                                    collection = new ArrayList<>();
                                    for (int col = startingCol; col <= endCol; col++) {
                                        for (int r = startingRow; r <= endRow; r++) {
                                            Row theRow = theSheet.getRow(r);
                                            Cell theCell = theRow == null ? null : theRow.getCell(col);
                                            if (theCell == null || theCell.getCellTypeEnum() == CellType.BLANK) {
                                                continue;
                                            }
                                            if (theCell.getCellTypeEnum() == CellType.STRING) {
                                                collection.add(theCell.getStringCellValue());
                                            } else if (theCell.getCellTypeEnum() == CellType.NUMERIC) {
                                                // Numeric cells are added as Double text, so 3
                                                // becomes "3.0".
                                                collection.add(theCell.getNumericCellValue()+"");
                                            } else if (theCell.getCellTypeEnum() == CellType.BOOLEAN) {
                                                collection.add(theCell.getBooleanCellValue()+"");
                                            } else {
                                                // Formula, error or other non-plain cells inside the
                                                // range are rejected.
                                                throw new IllegalArgumentException(StringCipher.decode("") + id);
                                            }
                                        }
                                    }
                                } else {
                                    // A formula that is not an array formula falls back to the
                                    // string value read from the collection cell.
                                    collection = StringHelper.parseToStringList(collectionString);
                                }
                            } else {
                                collection = StringHelper.parseToStringList(collectionString);
                            }
                            // passing items for element in the collection
                            vd.setCollection(collection);
                        }
                    } catch (UnsupportedOperationException ex) {
                        //ignore this exception
                    }

                    valueMap.put(id, vd);
                }
            }
        }
        // Only upper bounds are enforced: a set whose max is not 999 needs at least max members.
        // For example, "max 3" with two members throws, and an exact n needs n members. Min is
        // never checked.
        if (CollectionsHelper.isNotEmpty(this.mapOfRequiredAttributSets.values())) {
            // it is necessary to check if the attributeSet is satisfied the min and max value
            Set<String> keys = this.mapOfRequiredAttributSets.keySet();
            for (String k : keys) {
                RequiredAttributeSet attributeSet = this.mapOfRequiredAttributSets.get(k);
                if (attributeSet.getMax() != 999 && attributeSet.getMember().size() < attributeSet.getMax()) {
                    throw new IllegalStateException(NormalData.decode("") + attributeSet.getName() + StringCipher.decode(""));
                }

            }
        }
    }

    public List<String> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    public List<RequiredAttributeSet> getRequiredAttributesSet() {
        // Returns a new list each call; its order follows HashMap iteration and is not guaranteed.
        return new ArrayList(mapOfRequiredAttributSets.values());
    }

    private <T> T getCellValueAs(Row row, SpecColumn key, Class<T> clazz) {
        return getCellValueAs(row, key, clazz, null);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T does nothing at runtime. The declared RuntimeException
        // return type lets callers write throw so the compiler sees the method as terminating.
        throw (T) thrown;
    }
}
