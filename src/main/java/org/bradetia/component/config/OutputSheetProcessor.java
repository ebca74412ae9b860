/*
 * Specialises ValueSpecSheetProcessor for output sheets: newValueDescriptor returns an
 * OutputValueDescriptor of the requested type, and all sheet handling is inherited.
 */
package org.bradetia.component.config;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;

public class OutputSheetProcessor extends ValueSpecSheetProcessor
{

    private final static Logger log = Logger.getLogger(OutputSheetProcessor.class);

    public OutputSheetProcessor(Sheet inputSheet)
    {
        super(inputSheet);
    }

    @Override
    protected AbstractValueDescriptor newValueDescriptor(final Class type)
    {
        return new OutputValueDescriptor<>(type);
    }
}
