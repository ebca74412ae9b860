package org.bradetia.component.config;

import java.util.Collection;
import java.util.List;

/**
 * A value described by a row of a value specification sheet (Input or Output sheet of a
 * configuration workbook): besides the {@link ValueDescriptor} data it has a symbol, the GUI column,
 * a default value, the outputs it is shown in, its allowed values (value set) and, for a value that
 * stands for a nested group (a collection of sub objects), the name of that group.
 * <p>
 * The allowed values are also the collection of the value descriptor.
 *
 * @param <T> the class of the value
 */
public abstract class AbstractValueDescriptor<T> extends ValueDescriptor<T> {

    /** the columns of a value specification sheet (matched case-insensitively with the header row) */
    public enum Header {
        name,
        group,
        unit,
        column,
        description,
        symbol,
        show_in_output,
        min,
        max,
        default_value,
        required,
        value_set,
        value
    }

    /** the value types of the unit column (a unit in brackets, "[mm]", makes a quantity) */
    public enum Type {
        bool,
        count,
        integer,
        real,
        enumerated,
        string,
        list,
        table
    }

    /** fixed values of the value column of a group row */
    public enum Value {
        /** the group and its values are left out */
        ignore
    }

    protected String symbol;
    protected Integer column;
    protected Object default_value;
    protected List<String> show_in_output;
    protected Collection value_set;
    protected String groupRef;

    protected AbstractValueDescriptor(Class<T> type) {
        super(type);
    }

    public abstract Collection getValue_set();

    public abstract void setValue_set(Collection value_set);

    /** the allowed values */
    @Override
    public Collection getCollection() {
        return getValue_set();
    }

    @Override
    public void setCollection(Collection collection) {
        setValue_set(collection);
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /** @return the GUI column (1 for the first), 0 if none was given */
    public int getColumn() {
        return column == null ? 0 : column;
    }

    public void setColumn(Integer column) {
        this.column = column;
    }

    public Object getDefault_value() {
        return default_value;
    }

    /** sets the default value (also the default value of the value descriptor) */
    public void setDefault_value(Object default_value) {
        this.default_value = default_value;
        setDefaultValue(default_value);
    }

    public void setShow_in_output(List<String> show_in_output) {
        this.show_in_output = show_in_output;
    }

    /** @return the name of the nested group the value stands for, or null */
    public String getGroupRef() {
        return groupRef;
    }

    public void setGroupRef(String groupRef) {
        this.groupRef = groupRef;
    }
}
