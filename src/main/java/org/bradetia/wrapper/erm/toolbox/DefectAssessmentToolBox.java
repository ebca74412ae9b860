/*
 * Toolbox for defect assessments that finds the hull structure defect an assessment refers to, and
 * that refuses construction once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.DefectAssessment;
import org.bradetia.binding.erm.HullStructureDefect;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class DefectAssessmentToolBox extends InformationObjectToolBox {
    private static final Logger logger = Logger.getLogger(DefectAssessmentToolBox.class);

    public DefectAssessmentToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date)){
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * Finds the HullStructureDefect children of the assessment by its POID, in the workspace
     * returned by getPWS, and returns the first of them.
     */
    public HullStructureDefect getForDefect(DefectAssessment defectAssessment, ParameterContext context) {
        return (HullStructureDefect) CollectionsHelper.getFirstItem(getPWS(defectAssessment).findChildrenIOs(defectAssessment.getPOID(), HullStructureDefect.class));
    }
}
