/*
 * An ObjectEvent that also carries a validation report keyed by its source's POID, built on first
 * request.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.validation.ValidationReport;

public class StateReportEvent extends ObjectEvent {

    /**
     * Stays null until getStateReport runs, so subclasses reading the field directly can see null.
     */
    protected ValidationReport<POID> stateReport;

    private final static Logger logger = Logger.getLogger(StateReportEvent.class);

    public ValidationReport<POID> getStateReport() {
        if (stateReport == null) {
            // The cast needs source to be an ObjectInstance, or the first call throws
            // ClassCastException.
            stateReport = new ValidationReport(((ObjectInstance) source).getPOID());
        }
        return stateReport;
    }

    public StateReportEvent(ObjectWrapper source, ObjectEvent reason) {
        super(source, reason);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
