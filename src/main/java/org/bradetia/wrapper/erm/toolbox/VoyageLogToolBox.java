/*
 * Navigates from a voyage log to its ship and its voyage events. getShip takes the nearest Ship
 * parent. getVoyageEvents runs a filtered query for VoyageEvent POIDs through the object manager
 * that owns the log's POID, then wraps each POID in a VoyageEvent bound to the log's object set.
 * The constructor throws a checked Throwable after a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.VoyageEvent;
import org.bradetia.binding.erm.VoyageLog;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.ParameterContext;

/**
 * This class defines methods for the object VoyageLog.<br><br>
 * Method for retrieving the fields of a Voyage Log
 *
 */
public class VoyageLogToolBox extends RecordedEventLogToolBox
{
    private static final Logger log = Logger.getLogger(VoyageLogToolBox.class);

    public VoyageLogToolBox() throws Throwable
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            throw new Throwable(FileDefinition.G(""));
		}
    }

    /**
     * Get the parent Ship
     * @param me log to search
     * @return ship
     */
    public Ship getShip(VoyageLog me, ParameterContext parameterContext)
    {
        return getParent(me, Ship.class);
    }

    public Set<VoyageEvent> getVoyageEvents(VoyageLog me, ParameterContext parameterContext){

        // The third filter argument is the log's POID after maskVKey, so the query matches against
        // that masked value rather than the raw POID.
        FilterExpression filterExpression = new FilterExpression(MessageDefinition.G((Object) ""), FileDefinition.G(""), me.getPOID().maskVKey());
        List<POID> voyageEventPOIDs = (List<POID>) getObjectManager(me.getPOID()).newQuery(VoyageEvent.class, filterExpression).execute();

        // An empty query result gives an empty set, never null, and wrappers that are equal under
        // VoyageEvent equality collapse into one entry.
        Set<VoyageEvent> voyageEvents = new HashSet<>();
        for (POID voyageEventPOID : voyageEventPOIDs) {
            POID poid = voyageEventPOID;
            voyageEvents.add(ErmFactory.newVoyageEvent(me.getObjectSet(), poid));
        }
        return voyageEvents;
    }

}
