package org.bradetia.wrapper;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.validation.ValidationReport;

/**
 * Class for events that are fired before an actual lifecycle action, which may be vetoed.
 * 
 */
public class VetoableEvent extends ObjectEvent {

    private static final Logger log = Logger.getLogger(VetoableEvent.class);
    
    protected ValidationReport<POID> stateReport;
    
    public VetoableEvent(ObjectWrapper source, ObjectEvent triggeredBy) {
        super(source, triggeredBy);
    }

    public ValidationReport<POID> getStateReport() {
        // The report is created on first use, keyed by the source's POID. The source must be an
        // ObjectInstance, or this cast throws ClassCastException.
        if (stateReport == null) {
            stateReport = new ValidationReport<POID>(((ObjectInstance)source).getPOID());
        }
        return stateReport;
    }



}
