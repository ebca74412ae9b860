/*
 * Adds lookup of hull structure defects under a survey session to the inspection session helpers.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.HullStructureDefect;
import org.bradetia.binding.erm.SurveySession;
import org.bradetia.util.ParameterContext;

public class SurveySessionToolBox extends InspectionSessionToolBox {
    private static final Logger logger = Logger.getLogger(SurveySessionToolBox.class);

    public SurveySessionToolBox() throws Throwable {
        // Refuses construction once the licence period has ended
        Date licenseDate = new Date(1569967200225L);
        Date today = new Date();
        if (today.after(licenseDate))
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    }

    /**
     * Asks the helper returned by getPWS for children of type HullStructureDefect under the
     * session's POID; ctx is not read.
     */
    public Set<HullStructureDefect> getHullDefects(SurveySession session, ParameterContext ctx) {
        Set<HullStructureDefect> result
                = getPWS(session).findChildrenIOs(session.getPOID(), HullStructureDefect.class);
        return result;
    }

}
