/*
 * Finds the observed values of an inspection session by scanning the whole ObservedValue extent of
 * the session's object set and keeping those whose session equals the given one.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InspectionSession;
import org.bradetia.binding.erm.ObservedValue;
import org.bradetia.util.ParameterContext;

public class InspectionSessionToolBox extends StructureNodeToolBox {

   private static final Logger LOGGER = Logger.getLogger(InspectionSessionToolBox.class);

    public Set<ObservedValue> getObservedValues(InspectionSession inspectionSession, ParameterContext context) {
    	Set<ObservedValue> extent = (Set<ObservedValue>)inspectionSession.getObjectSet().getExtent(ObservedValue.class);
    	// Every value in the extent must have a non-null session, because equals is called on it.
    	// The cost grows with the size of the whole extent, not with the size of the session.
    	return   extent.stream().filter(observedValue -> observedValue.getSession().equals(inspectionSession)).collect(Collectors.toSet());
        
    }

    /**
     * Construction throws a Throwable once the system clock is past a fixed instant.
     */
    public InspectionSessionToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");

        }
    }
}
