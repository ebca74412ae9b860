/*
 * Value descriptor for output specifications whose type is passed to the superclass. The required
 * flag and value set do not apply to outputs, so their four accessors throw
 * UnsupportedOperationException instead of touching the inherited fields. Code that handles
 * descriptors generically must avoid these accessors for outputs.
 */
package org.bradetia.component.config;

import java.util.Collection;

import org.apache.log4j.Logger;

public class OutputValueDescriptor<T> extends AbstractValueDescriptor<T>
{
    private final static Logger log = Logger.getLogger(OutputValueDescriptor.class);

    public OutputValueDescriptor(Class<T> type)
    {
        super(type);
    }

    /**
     * @return the required (not supported)
     */
    @Override
    public boolean isRequired()
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * @param required the required to set (not supported)
     */
    @Override
    public void setRequired(boolean required)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * @return the value_set (not supported)
     */
    @Override
    public Collection getValue_set()
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * @param value_set the value_set to set (not supported)
     */
    @Override
    public void setValue_set(Collection value_set)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public String toString()
    {
        // Lists the same fields as the input descriptor's toString except default_value, required
        // and value_set, none of which apply to outputs.
        return "OuputValueDescriptor{" + "type=" + type + ", symbol=" + symbol + ", unit=" + unit + ", group=" + group + ", name=" + name + ", column=" + column + ", show_in_output=" + show_in_output + ", description=" + description + ", min=" + min + ", max=" + max + '}';
    }

}
