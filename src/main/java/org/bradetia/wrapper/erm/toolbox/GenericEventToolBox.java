/*
 * Creates generic events as children of an event log, and clustered event states under an event,
 * by delegating object creation to the object manager. The context arguments are accepted but not
 * read.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.GenericEvent;
import org.bradetia.binding.erm.GenericEventLog;
import org.bradetia.binding.erm.GenericEventState;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Organization;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.ParameterContext;

public class GenericEventToolBox extends InformationObjectToolBox {

   private static final Logger LOGGER = Logger.getLogger(GenericEventToolBox.class);

   /**
    * Construction throws a Throwable once the system clock is past a fixed instant, so callers
    * must handle that failure when they create this toolbox.
    */
   public GenericEventToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    
        }
    }

    public GenericEvent createRecordedEvent(ObjectManager objectManager, GenericEventLog eventLog, String label, ParameterContext context) {
        // The manager's context is cast to Organization, so a manager with any other context type
        // fails here with ClassCastException. The publisher's RCID is passed on to the child
        // creation.
        PooledPublisher publisher = PooledPublisher.getInstance((Organization) objectManager.getContext() );
        GenericEvent retVal= 
            objectManager.createChildInformationObject(
            GenericEvent.class, publisher.getRCID(),  eventLog, label, true);
          
        return retVal;
    }

    public GenericEventState createGenericEventState(GenericEvent event, String label, ParameterContext context) {
        return ObjectManager.createClusteredObject(GenericEventState.class, event, label);
    }
}
