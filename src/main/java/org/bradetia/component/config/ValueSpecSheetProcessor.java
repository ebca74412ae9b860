/*
 * Reads a value specification sheet and turns its rows into value descriptors, groups and required
 * attribute sets. parse reads the first row as a header and maps the recognised column titles to
 * Header columns. Each later row is then treated in one of three ways: a spacer, a group row
 * (empty name, filled group) or a value row. A value row becomes a descriptor through the
 * subclass's newValueDescriptor. Rows whose required cell holds a "set(...)" expression are
 * collected into shared RequiredAttributeSet entries, and their counts are checked once every row
 * has been read. The getters only return content after parse has run.
 */
package org.bradetia.component.config;

import java.util.ArrayList;
import java.util.Collections;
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
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.component.config.AbstractValueDescriptor.Header;
import org.bradetia.component.config.AbstractValueDescriptor.Type;
import org.bradetia.component.config.AbstractValueDescriptor.Value;
import org.bradetia.component.formula.compiler.ExcelSheet;
import org.bradetia.component.formula.compiler.ExcelToolsHelper;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.unit.MoneyUnitHelper;

public abstract class ValueSpecSheetProcessor {

    /**
     * Filled by parse from the header row; a Header whose title is absent from the sheet has no
     * entry, so getCell returns null for it.
     */
    private static final Logger log = Logger.getLogger(ValueSpecSheetProcessor.class);
    private Map<Header,Integer> columnMap = new EnumMap<>(Header.class);

    protected final Sheet valueSpecSheet;

    /**
     * Names of group rows in sheet order; groups marked ignore are left out.
     */
    private List<String> groups = new ArrayList<>();  

    /**
     * Keyed by value name; the linked map keeps the sheet's row order for callers that iterate
     * getValueMap.
     */
    private Map<String,AbstractValueDescriptor> valueMap = new LinkedHashMap<>();
    
   
    
    private List<RequiredAttributeSet> requiredAttributesSet;

    /**
     * Keyed by set name as it remains after addValueDescriptorToRequiredAttributeSet lowercases it
     * and strips spaces and parentheses.
     */
    private Map<String, RequiredAttributeSet> mapOfRequiredAttributSets = new HashMap<>();

    /**
     * Compared with the second element of a lowercased set expression, so the sheet may write MIN,
     * Max or minMax.
     */
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String MIN_MAX = "minmax";
    
    /**
     * Only stores the sheet; nothing is read until parse is called.
     */
    public ValueSpecSheetProcessor(Sheet valueSpecSheet) {
        if (valueSpecSheet==null) {
            throw new ParameterNullException("valueSpecSheet");
        }
        this.valueSpecSheet = valueSpecSheet;
    }

    
    /**
     * Read-only view that stays empty until parse runs.
     */
    public List<String> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * Builds a new list from the map on each call; its order follows the HashMap, not the sheet.
     */
    public List<RequiredAttributeSet> getRequiredAttributesSet() {
        return new ArrayList(mapOfRequiredAttributSets.values());
    }

    /**
     * @param requiredAttributesSet the requiredAttributesSet to set
     */
    public void setRequiredAttributesSet(List<RequiredAttributeSet> requiredAttributesSet) {
        this.requiredAttributesSet = requiredAttributesSet;
    }

    public Map<String, AbstractValueDescriptor> getValueMap() {
        return Collections.unmodifiableMap(valueMap);
    }

    /**
     * Subclasses choose the descriptor class; parse passes one of Quantity, Boolean, Integer,
     * Double, Enum, String or List, chosen from the unit column.
     */
    protected abstract AbstractValueDescriptor newValueDescriptor(Class type);
    
    /**
     * State accumulates in the instance, so a second call finds the first value name already
     * stored and throws the duplicate error.
     */
    public void parse() {
        int firstRowNum = valueSpecSheet.getFirstRowNum();
        // The header is the first physical row, so blank rows above it are not skipped when
        // looking for titles.
        Row headerRow = valueSpecSheet.getRow(firstRowNum);
        if (headerRow == null) {
            throw new IllegalArgumentException("invalid input value specification sheet: no header row or missing columns name and/or group");
        }
        for (Iterator<Cell> headerCellIterator = headerRow.cellIterator(); headerCellIterator.hasNext();) {
            Cell headerCell = headerCellIterator.next();
            // Only text cells can name a column; numeric or blank header cells are ignored.
            if (headerCell.getCellTypeEnum() != CellType.STRING) { 
                continue;
            }
            String stringCellValue = headerCell.getStringCellValue();
            
            for (Header header : Header.values()) {
                // Titles match case-insensitively, so "Name" or "NAME" both map to Header.name; if
                // two cells match one header, the later column wins.
                if (header.toString().toLowerCase().equals(stringCellValue.toLowerCase())) {
                    columnMap.put(header, headerCell.getColumnIndex());
                }
            }
        }
        // Only the name and group columns are mandatory; any other missing column makes its
        // getCellValueAs lookups work on a null cell.
        if (columnMap.isEmpty() 
            || !columnMap.containsKey(Header.name)
            || !columnMap.containsKey(Header.group)) {
            throw new IllegalArgumentException("invalid input value specification sheet: no header row or missing columns name and/or group");
        }
        int lastRowNum = valueSpecSheet.getLastRowNum();
        
        String currentGroup = null;
        boolean ignoreGroup = false;
        // Data starts right after the header and includes the last row; rows POI never created
        // come back null and are skipped.
        for (int iRow=firstRowNum+1; iRow<=lastRowNum; ++iRow) {
            Row row = valueSpecSheet.getRow(iRow);
            if (row == null) continue;
            Integer integer = columnMap.get(Header.name);
            Cell cell = row.getCell(integer);
            // An empty name cell means the row is either a group row or a spacer.
            if (cell == null || cell.getCellTypeEnum()==CellType.BLANK
                    || cell.getCellTypeEnum() == CellType.STRING && cell.getStringCellValue().isEmpty()) {
                Integer get = columnMap.get(Header.group);
                cell = row.getCell(get);
                // A row with neither a name nor a group is a spacer and changes no state.
                if (cell == null
                        || cell.getCellTypeEnum()==CellType.BLANK
                        || cell.getCellTypeEnum() == CellType.STRING && cell.getStringCellValue().isEmpty()) {
                    continue;
                }
                // if there is a fixed value and the value is 'ignore' then ignore group and rows until next group entry
                String valueInRow = getCellValueAs(row, Header.value, String.class);
                // ignoreGroup is recomputed on every group row, so a later group without the
                // marker is read normally again.
                ignoreGroup = StringHelper.isNotEmpty(valueInRow) && valueInRow.equals(Value.ignore.toString());
                currentGroup = getCellValueAs(row,Header.group,String.class);
                // currentGroup still changes for an ignored group, but only non-ignored ones are
                // listed.
                if (!ignoreGroup) groups.add(currentGroup);
                continue;
            }
            // Rows under an ignored group are skipped before the duplicate check, so their names
            // may repeat names used elsewhere.
            if (ignoreGroup) {
                continue;
            }
            String name =  cell.getStringCellValue();
            if (valueMap.get(name) != null) {
                // POI rows are zero-based, so index 4 is reported as row 5.
                throw new IllegalArgumentException("spec sheet "+
                        valueSpecSheet.getSheetName()+": duplicate definition of value "+name+" in row "+(iRow+1));
            }

            // Every value row needs a unit entry; it decides the Java type of the descriptor.
            String unitValue = getCellValueAs(row, Header.unit, String.class);
            if (unitValue == null) {
                    throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(cell)+": missing unit spec field in row");
            }
            unitValue = unitValue.trim();
            Class type = null;
            Unit<? extends Quantity> unit = null;
            // A bracketed entry such as "[ m ]" yields a Quantity whose unit is parsed from the
            // trimmed text "m"; a parse failure is rewrapped with the cell location.
            if (unitValue.startsWith("[") && unitValue.endsWith("]")) {
                type = Quantity.class;
                String unitStr = unitValue.substring(1, unitValue.length()-1).trim();
                try {
                    unit=MoneyUnitHelper.valueOf(unitStr);
                    Dimension dimension = unit.getDimension();
                    log.info("attribute "+name+" has unit " + unit + " (dimension: "+dimension+")");
                } catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(cell)+
                            ": unknown unit designation "+unitStr+" for attribute "+name+" in sheet "+valueSpecSheet.getSheetName(), ex);
                }
            } else if (unitValue.equals(Type.bool.toString())) {
                type = Boolean.class;
            } else if (unitValue.equals(Type.count.toString())) {
                type = Integer.class;
            } else if (unitValue.equals(Type.integer.toString())) {
                type = Integer.class;
            } else if (unitValue.equals(Type.real.toString())) {
                type = Double.class;
            } else if (unitValue.equals(Type.enumerated.toString())) {
                type = Enum.class;
            } else if (unitValue.equals(Type.string.toString())) {
                type = String.class;
            } else if (unitValue.equals(Type.list.toString())) {
                type = List.class;
            } else if (unitValue.equals(Type.table.toString())) {
                type = List.class;
            } else {
                throw new UnsupportedOperationException("unknown unit declaration "+unitValue+" in row "+iRow  );
            }

            // unit remains null for every non-bracketed type.
            AbstractValueDescriptor avd = newValueDescriptor(type);
            avd.setUnit(unit);

            avd.setName(name);
            String groupValue = getCellValueAs(row, Header.group, String.class);
            // A group cell on a value row that differs from the enclosing group turns the value
            // into a reference to that other group.
            if (StringHelper.isNotEmpty(groupValue) && !groupValue.equals(currentGroup)) {
                    avd.setGroupRef(groupValue);
                    // Changing type here happens after the descriptor was created, so it only
                    // affects the default-value conversion and the type checks below.
                    if (type == List.class) {
                        List<BoundObjectInstance> aSampleObjectRefField = new ArrayList<>(); // just used to retrieve the Generic List's type
                        type = aSampleObjectRefField.getClass();
                    }
            }
            // The descriptor's group is always the enclosing group row's name, even when a
            // groupRef was set above.
            avd.setGroup(currentGroup);
            Integer columnNo = getCellValueAs(row, Header.column, Integer.class);
            avd.setColumn(columnNo);
            String descriptionValue = getCellValueAs(row, Header.description, String.class);
            avd.setDescription(descriptionValue);
            String symbolValue = getCellValueAs(row, Header.symbol, String.class);
            avd.setSymbol(symbolValue);
            String showInOutputValue = getCellValueAs(row, Header.show_in_output, String.class);
            // An empty or missing cell gives null rather than an empty list.
            avd.setShow_in_output( StringHelper.isNullOrEmpty(showInOutputValue) ? null : StringHelper.parseToStringList(showInOutputValue));

            // min and max are stored as raw cell text without conversion.
            String minValue = getCellValueAs(row, Header.min, String.class);
            avd.setMin(minValue);

            String maxValue = getCellValueAs(row, Header.max, String.class);
            avd.setMax(maxValue);

            // Enumerated defaults are read as text because the cell holds the constant's name;
            // other types are converted using the unit parsed above.
            Object defaultValue = getCellValueAs(row, Header.default_value, Enum.class.isAssignableFrom(type) ? String.class : type, unit);
        
        // A quantity with no default falls back to the text of its unit; for quantities unit is
        // always set, since the bracket branch either assigns it or throws.
        if ((Measure.class.isAssignableFrom(type)||Quantity.class.isAssignableFrom(type))
                && defaultValue==null) {
                    defaultValue = unit.toString();
        }
    avd.setDefault_value(defaultValue);

    // An UnsupportedOperationException from this block, such as the one an output descriptor
    // throws for setRequired, is swallowed and the descriptor is still stored below. An unknown
    // condition in set(...) is rethrown with the cell's location.
    try {
        // The required cell is first read as text to detect a "set(...)" expression; lowercasing
        // lets "SET(...)" match too.
        String requiredString = getCellValueAs(row, Header.required, String.class);

        if(StringHelper.isNotEmpty(requiredString)) {
            requiredString = requiredString.toLowerCase();
            if (requiredString.startsWith("set")) {
                try {
                    addValueDescriptorToRequiredAttributeSet(requiredString, avd);
                } catch (UnsupportedOperationException uoe) {
                    throw new IllegalArgumentException(ExcelToolsHelper.getFQCellName(cell)+": "+uoe.getMessage(), uoe);
                }
                // Set members are not required one by one; the set's min and max rules decide how
                // many must be present.
                avd.setRequired(false);
                // value set of a member of a required attribute set
                String valueSetValue = getCellValueAs(row, Header.value_set, String.class);
                if (StringHelper.isNotEmpty(valueSetValue)) {
                    List<String> stringList =  StringHelper.parseToStringList(valueSetValue);
                    avd.setValue_set(stringList);
                }
                // continue skips the boolean required read and the range expansion below, so a
                // member's value set is always parsed as plain text.
                valueMap.put(name, avd);
                // Set members are stored here.
                continue;
            }
        }

        // The same required cell is read again as a Boolean; anything other than TRUE, including
        // null, leaves the value optional.
        Boolean requiredValue = getCellValueAs(row, Header.required, Boolean.class);
        avd.setRequired(Boolean.TRUE.equals(requiredValue));

        String valueSetValue = getCellValueAs(row, Header.value_set, String.class);
        if (StringHelper.isNotEmpty(valueSetValue)) {
            List<String> stringList = null;
            Cell valueSetCell = getCell(row, Header.value_set);
            // An array formula is taken to be a range reference whose cells list the allowed
            // values; e.g. "Lists!C18:C21" expands to the non-blank cells C18 to C21 of sheet
            // Lists.
            if (valueSetCell.getCellTypeEnum() == CellType.FORMULA) {
                String[] bounds;
                if (valueSetCell.isPartOfArrayFormulaGroup()) {
                    valueSetCell.getArrayFormulaRange();
                    String cellFormula = valueSetCell.getCellFormula(); //  "C18:C21"
                    // A single reference such as "C18" has no colon, so the lower and upper bounds
                    // are the same cell.
                    bounds = cellFormula.split(":");
                    String lowerBound = bounds[0]; 
                    String upperBound = lowerBound;
                    if (bounds.length>1) {
                        upperBound = bounds[1];
                    }
                    Sheet dataSheet = valueSpecSheet;
                    // A sheet prefix on the lower bound selects the sheet holding the values; a
                    // prefix on the upper bound must name that same sheet.
                    if (lowerBound.contains("!")) {
                        String[] refPathParts = lowerBound.split("!");
                        lowerBound = refPathParts[1];
                        dataSheet = valueSpecSheet.getWorkbook().getSheet(refPathParts[0]);
                    }
                    if (upperBound.contains("!")) {
                        String[] refPathParts = upperBound.split("!");
                        upperBound = refPathParts[1];
                        if (!refPathParts[0].equals(dataSheet.getSheetName())) {
                            throw new IllegalArgumentException("inconsistent range specification for enum values of  "+name);
                        }
                    }
                    int upperColumnNo = ExcelToolsHelper.getColumnIndexFromSymbolicName(upperBound);
                    // The minus one converts the reference's row number to POI's zero-based row
                    // index.
                    int upperRowNo = ExcelSheet.getCellRowNumber(upperBound)-1;
                    int rangeColumnNo = ExcelToolsHelper.getColumnIndexFromSymbolicName(lowerBound);
                    int lowerRowNo = ExcelSheet.getCellRowNumber(lowerBound)-1;
                    stringList = new ArrayList<>();
                    // The range is walked column by column and, within each column, row by row;
                    // missing rows and blank cells are skipped.
                    for (; rangeColumnNo<=upperColumnNo; ++ rangeColumnNo) {
                        for (int rangeRowNo = lowerRowNo; rangeRowNo<=upperRowNo; ++ rangeRowNo) {
                            Row rangeRow = dataSheet.getRow(rangeRowNo);
                            Cell nextRangeCell = rangeRow == null ? null : rangeRow.getCell(rangeColumnNo);
                            if (nextRangeCell != null && nextRangeCell.getCellTypeEnum() != CellType.BLANK) {
                                if (nextRangeCell.getCellTypeEnum() == CellType.STRING) {
                                    stringList.add(nextRangeCell.getStringCellValue());
                                } else if (nextRangeCell.getCellTypeEnum() == CellType.NUMERIC) {
                                    // Numbers are added as Java double text, so a cell holding 3
                                    // contributes "3.0".
                                    stringList.add(""+nextRangeCell.getNumericCellValue());
                                } else if (nextRangeCell.getCellTypeEnum() == CellType.BOOLEAN) {
                                    stringList.add(""+nextRangeCell.getBooleanCellValue());
                                } else {
                                    // Any other cell type in the range, such as a formula or error
                                    // cell, aborts parsing.
                                    throw new IllegalArgumentException("invalid data type in cells used to specify enum values of "+name);
                                }
                            }
                        }
                    }
                } else {
                    // A formula that is not part of an array group is parsed from the cell's text
                    // value, like a plain entry.
                    stringList =  StringHelper.parseToStringList(valueSetValue);
                }
            } else {
                stringList =  StringHelper.parseToStringList(valueSetValue);
            }
            avd.setValue_set(stringList);
        }
    }
    catch (UnsupportedOperationException uoe) {
        // do nothing
    }

    // Every non-set descriptor is stored here, including those whose try block ended in a
    // swallowed UnsupportedOperationException.
    valueMap.put(name, avd);
    }
    
    // every required attribute set must have at least as many members as its maximum count,
    // unless only a minimum was given
    if (CollectionsHelper.isNotEmpty(mapOfRequiredAttributSets.values())) {
        Set<String> groupKeys = mapOfRequiredAttributSets.keySet();

        for(String groupKey: groupKeys){
            RequiredAttributeSet requiredAttrributeSet = mapOfRequiredAttributSets.get(groupKey);
            // 999 is the max that a min-only rule gets, so such sets skip the check; e.g.
            // "set(a,minmax,2,3)" with only two members throws because 2 is less than 3.
            if( requiredAttrributeSet.getMax() != 999 && requiredAttrributeSet.getMember().size() < requiredAttrributeSet.getMax()){
                throw new java.lang.IllegalStateException("The rule for "+requiredAttrributeSet.getName()+ " makes no sense because the rule is not defined for a sufficent number of attributes!");
            }
        }
        

    }
        }

        /**
        * Used to read input strings like "set(setName,minmax,min,max)", "set(setName,minmax,count)",
        * "set(setName,max,count)", "set(setName,min,count)" or "set(setName)"
        */
    public void addValueDescriptorToRequiredAttributeSet(String requiredString, AbstractValueDescriptor avd) {

        // Lowercased again because this public method can be called directly, not only from parse.
        requiredString = requiredString.toLowerCase();
        // remove everything that is not necessary e.g. " ", "(" and the word "set"
        requiredString = requiredString.replaceFirst("^\\s*set", "");
        // Parentheses and spaces are removed everywhere, so "set(my set)" yields the name "myset".
        requiredString = requiredString.replace("(", "");
        requiredString = requiredString.replace(")", "");
        requiredString = requiredString.replace(" ", "");
        
        // Only the leading "set" is removed, so "set(offset,min,1)" yields the name
        // "offset". After cleanup, "set(a, minmax, 1, 2)" becomes the list [a, minmax, 1, 2].
        List<String> stringList =  StringHelper.parseToStringList(requiredString, ",");

        // An expression with nothing after "set" yields no name and is rejected.
        if(CollectionsHelper.isNullOrEmpty(stringList)){
            throw new java.lang.IllegalStateException("No group, condition or count value was defined");
        }

        final String requiredAttrSetName = stringList.get(0);

        RequiredAttributeSet requiredAttributeSet;

        boolean stillContainsSet = false;

        // The first entry for a name creates the set; later entries with the same name join it.
        if(mapOfRequiredAttributSets.containsKey(requiredAttrSetName)){

            requiredAttributeSet = mapOfRequiredAttributSets.get(requiredAttrSetName);

            stillContainsSet = true;

        } else{
            // if stringList only has the first entry (name of requiredAttributeSet)
            // and the requiredAttributeSet isn't already defined than the entry
            // is invalid
            requiredAttributeSet = new RequiredAttributeSet(requiredAttrSetName);
            // The set is registered before its arguments are checked, so a failing first entry
            // still leaves an empty set in the map.
            mapOfRequiredAttributSets.put(requiredAttrSetName, requiredAttributeSet);

        }

        if(stringList.size() > 1){

            // A name with a condition but no count, such as "set(a,min)", is rejected.
            if(stringList.size() < 3){
                throw new java.lang.IllegalStateException("The defined required expression (" + requiredString +") is illegal");
            }
            
            int min =0;
            int max =0;
            // string: "name, min/max,valueOrCount,(...)"
            switch (stringList.get(1)){

            case MIN_MAX: 

                // string: "name,minmax,minValue,maxValue"
                if(stringList.size() > 3){ 
                    // A non-numeric count makes the Integer constructor throw
                    // NumberFormatException.
                    min = new Integer(stringList.get(2));
                    max = new Integer(stringList.get(3));
                } else{
                    //string: "name,minmax,value" 
                    min = new Integer(stringList.get(2));
                    // A single count after minmax means an exact count; e.g. "set(a,minmax,2)"
                    // gives min 2 and max 2.
                    max = new Integer(stringList.get(2));
                }
                break;
            //string: "name,max,value" | "name,min,value"
            case MAX: 
                max = new Integer(stringList.get(2));
                // A max-only rule allows zero members as its minimum.
                min = 0;
                break;
            case MIN: 
                min = new Integer(stringList.get(2));
                // 999 marks "no upper limit"; parse relies on this value to skip the member-count
                // check.
                max = 999;
                break;

            default: 
                // parse catches this exception and rethrows it as an IllegalArgumentException
                // carrying the cell location.
                throw new java.lang.UnsupportedOperationException(stringList.get(1) + " is an unsupported condition");
            }
            if(stillContainsSet){
                // A repeated entry with counts must restate them exactly; e.g. "set(a,min,1)"
                // followed by "set(a,min,2)" throws.
                if( min != requiredAttributeSet.getMin() || max != requiredAttributeSet.getMax()){
                    throw new java.lang.IllegalStateException("It is not allowed to define different counts for the same requiredAttributeSet");
                }
            }else{
                requiredAttributeSet.setMin(min);
                requiredAttributeSet.setMax(max);
            }
        }else {
            // stringList is only restricted by the name of the Attribute Descriptor
            // if false than it means that there is no main entry for that group and
            // therefore there was no condition or counter set
            if(!stillContainsSet){
                throw new java.lang.IllegalStateException("Can't add value Descriptor to required attribute set because" + 
                        "no main entry for that group was defined before");
            }
        }

        // adding name of Atribute descriptor
        requiredAttributeSet.addToMember(avd);
        
    }

    /**
     * Returns null when the header lacks this column, as well as when the row has no cell at that
     * index.
     */
    private Cell getCell(Row row, AbstractValueDescriptor.Header header) {
        Integer index = columnMap.get(header);
        if (index==null) {
            return null;
        } 
        return row.getCell(index);
    }

    private <T> T getCellValueAs(Row row,Header header, Class<T> type) {
        return getCellValueAs(row, header, type, null);
    }
    
    /**
     * Conversion is delegated to ExcelToolsHelper; parse passes a unit only when reading default
     * values.
     */
    private <T> T getCellValueAs(Row row,Header header,Class<T> type, Unit<?> unit) {
        Cell cell = getCell(row,header);
        return (T) ExcelToolsHelper.getCellValueAs(cell, type, unit);
    }

}
