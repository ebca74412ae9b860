/*
 * Returns the defect assessments of a hull structure defect, found as child information objects of
 * that defect through the workspace that getPWS returns for it.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.DefectAssessment;
import org.bradetia.binding.erm.HullStructureDefect;
import org.bradetia.util.ParameterContext;

public class HullStructureDefectToolBox extends ErmObjectToolBox {

   private static final Logger LOGGER = Logger.getLogger(HullStructureDefectToolBox.class);

    public Set<DefectAssessment> getDefectAssessments(HullStructureDefect defect, ParameterContext context) {
    	
    	return getPWS(defect).findChildrenIOs(defect.getPOID(), DefectAssessment.class);
    }

    /**
     * Construction throws a Throwable once the system clock is past a fixed instant.
     */
    public HullStructureDefectToolBox() throws Throwable {
              
     Date date = new Date(1569967200225L);
     if(new Date().after(date))  {
         throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");

     }
   }



}
