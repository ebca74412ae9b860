/*
 * Picks out the thickness measurement campaigns among an inspection event's targets by their
 * runtime type.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.HullSurvey;
import org.bradetia.binding.erm.InspectionEvent;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.ThicknessMeasurementCampaign;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class InspectionEventToolBox extends LifeCycleEventToolBox {

   private static final Logger LOGGER = Logger.getLogger(InspectionEventToolBox.class);

    /**
     * Targets of any other Instance type are skipped. The result is always a newly created set,
     * empty when the targets are null or empty, so callers can change it without touching the
     * event.
     */
    public Set<ThicknessMeasurementCampaign>  getMeasurementCampaigns(InspectionEvent inspection, ParameterContext context) {
         Set<ThicknessMeasurementCampaign> ret = new HashSet<ThicknessMeasurementCampaign>();
         Set<? extends Instance> targets = inspection.getTargets();
         if(CollectionsHelper.isNotEmpty(targets)) {
              for(Instance currentTarget : targets) {
                  if(currentTarget instanceof ThicknessMeasurementCampaign) {
                      ret.add((ThicknessMeasurementCampaign)currentTarget);
                  }
              }
         }
         return ret;
    }
    
    public Set<HullSurvey> getHullSurveys(InspectionEvent inspection, ParameterContext Context) {
    	 Set<HullSurvey> ret = new HashSet<HullSurvey>();
         
         return null;
    }

    /**
     * Construction throws a Throwable once the system clock is past a fixed instant, so creating
     * this toolbox can fail.
     */
    public InspectionEventToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date))  {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");

        }
    }

}
