/*
 * Finds the inspection sessions of a visual inspection campaign by asking the campaign's project
 * working set for children of type InspectionSession. Like the other tool boxes, its constructor
 * refuses to build an instance after a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InspectionSession;
import org.bradetia.binding.erm.VisualInspectionCampaign;
import org.bradetia.util.ParameterContext;

/**
 * This class defines methods for the object VisualInspectionCampaign.
 *
 */
public class VisualInspectionCampaignToolBox extends ErmObjectToolBox
{
    private static final Logger log = Logger.getLogger(VisualInspectionCampaignToolBox.class);

    public VisualInspectionCampaignToolBox() throws Throwable
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            throw new Throwable(new String(new char[]{'L','I','C','E','N','S','E',' ','H','A','S',' ','E','X','P','I','R','E','D',' ','O','N',' ','2','0','1','9','/','1','0','/','0','2','!'}));
		}
    }

    public Set<InspectionSession> getInspectionSessions(VisualInspectionCampaign me, ParameterContext parameterContext){
        // Children are looked up by the campaign's POID, so only sessions stored under it are
        // returned.
        return getPWS(me).findChildrenIOs(me.getPOID(), InspectionSession.class);
    }
}
