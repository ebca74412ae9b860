/*
 * Holds, for one cross-tab column, the lists of input and output row labels that
 * CrossTabSheetProcessor.parse found marked with x. Only those two lists and toString are usable
 * here; the inherited required and value-set accessors all throw UnsupportedOperationException.
 */
package org.bradetia.component.config;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class CrossTabValueDescriptor<T> extends AbstractValueDescriptor<T>
{
    private final static Logger log = Logger.getLogger(CrossTabValueDescriptor.class);

    private List<String> inputValues; 
    private List<String> outputValues; 

    public CrossTabValueDescriptor(Class<T> type)
    {
        super(null);
    }

    @Override
    public boolean isRequired()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRequired(boolean required)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection getValue_set()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setValue_set(Collection value_set)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * @return the input values
     */
    public List<String> getInputValues()
    {
        return inputValues;
    }

    /**
     * @param inputValues the input values to set
     */
    public void setInputValues(List<String> inputValues)
    {
        // Stores the caller's list itself rather than a copy, so later changes to that list show
        // through here.
        this.inputValues = inputValues;
    }

    /**
     * @return the output values
     */
    public List<String> getOutputValues()
    {
        return outputValues;
    }

    /**
     * @param outputValues the output values to set
     */
    public void setOutputValues(List<String> outputValues)
    {
        this.outputValues = outputValues;
    }

    @Override
    public String toString() 
    {
        // Example: with inputs [p] and outputs [q] this yields the inherited name followed by ",
        // input values=[p], output values=[q]".
        return name + ", input values=" + inputValues + ", output values=" + outputValues;
    }

    
}
