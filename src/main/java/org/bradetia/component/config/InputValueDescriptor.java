/*
 * Value descriptor for input specifications that backs the required flag and the value set with
 * fields inherited from AbstractValueDescriptor. Both can be read and written here, unlike in the
 * output and cross-tab descriptors. The type given to the constructor is passed to the superclass
 * unchanged.
 */
package org.bradetia.component.config;

import java.util.Collection;

import org.apache.log4j.Logger;

public class InputValueDescriptor<T> extends AbstractValueDescriptor<T>
{
    private final static Logger log = Logger.getLogger(InputValueDescriptor.class);

    
    public InputValueDescriptor(Class<T> type)
    {
        super(type);
    }

    /**
     * @return the required
     */
    @Override
    public boolean isRequired()
    {
        return required;
    }

    /**
     * @param required the required to set
     */
    @Override
    public void setRequired(boolean required)
    {
        this.required = required;
    }

    /**
     * @return the value_set
     */
    @Override
    public Collection getValue_set()
    {
        return value_set;
    }

    /**
     * @param value_set the value_set to set
     */
    @Override
    public void setValue_set(Collection value_set)
    {
        this.value_set = value_set;
    }

    @Override
    public String toString()
    {
        // Prints every inherited field, including default_value, required and value_set, so the
        // text grows with the size of the value set.
        return "InputValueDescriptor{" + "type=" + type + ", symbol=" + symbol + ", unit=" + unit + ", group=" + group + ", name=" + name + ", column=" + column + ", default_value=" + default_value + ", show_in_output=" + show_in_output + ", description=" + description + ", required=" + required + ", min=" + min + ", max=" + max + ", value_set=" + value_set + '}';
    }
    
    
}
