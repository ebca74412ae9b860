/*
 * Resolves the VoyageLog a voyage event belongs to by passing VoyageLog as the wanted type to the
 * inherited getTarget. The constructor throws a checked Throwable after a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.VoyageEvent;
import org.bradetia.binding.erm.VoyageLog;
import org.bradetia.util.ParameterContext;

/**
 * This class defines methods for the object VoyageEvent.
 *
 */
public class VoyageEventToolBox extends LifeCycleEventToolBox
{
    private static final Logger log = Logger.getLogger(VoyageEventToolBox.class);

    public VoyageEventToolBox() throws Throwable
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            throw new Throwable(new String(new char[]{'L','I','C','E','N','S','E',' ','H','A','S',' ','E','X','P','I','R','E','D',' ','O','N',' ','2','0','1','9','/','1','0','/','0','2','!'}));
		}
    }

    public VoyageLog getVoyage(VoyageEvent me, ParameterContext parameterContext){
        // The result of getTarget is returned unchanged.
        return getTarget(me, VoyageLog.class);
    }

}
