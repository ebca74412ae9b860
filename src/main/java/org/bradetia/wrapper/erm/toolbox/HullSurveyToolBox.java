/*
 * Gives typed access to the records under a hull survey. Every getter asks the workspace from
 * getPWS for the survey's child information objects of one class, identified by the survey's POID.
 * Indentions, cracks, groovings, bucklings, pittings, defects, survey sessions, and coating and
 * cathodic protection conditions each take their own lookup, so calling several getters repeats
 * the workspace query once per type. The context arguments are not read.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Buckling;
import org.bradetia.binding.erm.CathodicProtectionCondition;
import org.bradetia.binding.erm.CoatingCondition;
import org.bradetia.binding.erm.Crack;
import org.bradetia.binding.erm.Grooving;
import org.bradetia.binding.erm.HullStructureDefect;
import org.bradetia.binding.erm.HullSurvey;
import org.bradetia.binding.erm.Indention;
import org.bradetia.binding.erm.Pitting;
import org.bradetia.binding.erm.SurveySession;
import org.bradetia.util.ParameterContext;

public class HullSurveyToolBox extends ErmObjectToolBox {

   private static final Logger LOGGER = Logger.getLogger(HullSurveyToolBox.class);

    public Set<Indention> getIndentions(HullSurvey survey, ParameterContext context) {

    	return getPWS(survey).findChildrenIOs(survey.getPOID(), Indention.class);
    	
    }

    public Set<Crack> getCracks(HullSurvey survey, ParameterContext context) {
    	
    	return getPWS(survey).findChildrenIOs(survey.getPOID(), Crack.class);
    }

    /**
     * Uses the same child lookup as the other getters, with HullStructureDefect as the requested
     * class.
     */
    public Set<HullStructureDefect> getDefects(HullSurvey survey, ParameterContext context) {
 
    	return getPWS(survey).findChildrenIOs(survey.getPOID(), HullStructureDefect.class);
    }

    public Set<SurveySession>  getSurveySessions(HullSurvey survey, ParameterContext context) {
    	return getPWS(survey).findChildrenIOs(survey.getPOID(), SurveySession.class);
    }

    public Set<CoatingCondition> getCoating(HullSurvey survey, ParameterContext context) {
        return getPWS(survey).findChildrenIOs(survey.getPOID(), CoatingCondition.class);
    }

    public Set<CathodicProtectionCondition> getCathodicProtection(HullSurvey survey, ParameterContext context) {
        return getPWS(survey).findChildrenIOs(survey.getPOID(), CathodicProtectionCondition.class);
    }

    public Set<Grooving> getGroovings(HullSurvey survey, ParameterContext context) {
        return getPWS(survey).findChildrenIOs(survey.getPOID(), Grooving.class);
    }

    public Set<Buckling> getBucklings(HullSurvey survey, ParameterContext context)   {
        return getPWS(survey).findChildrenIOs(survey.getPOID(), Buckling.class);
    }


    public Set<Pitting> getPittings(HullSurvey survey, ParameterContext context)   {
        return getPWS(survey).findChildrenIOs(survey.getPOID(), Pitting.class);
    }


    /**
     * Construction throws a Throwable once the system clock is past a fixed instant, so every
     * caller must handle that failure.
     */
    public HullSurveyToolBox() throws Throwable {

        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");

        }
    }
}
