/*
 * Reports that every joining activity needs the ASSEMBLE capability, whatever it contains. The
 * generic override casts to the joining type and delegates to the typed overload.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.JoiningActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.util.ParameterContext;

public class JoiningActivityDescriptionToolBox extends ActivityDescriptionToolBox {

    private static final Logger logger = Logger.getLogger(JoiningActivityDescriptionToolBox.class);

    public JoiningActivityDescriptionToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
    
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(JoiningActivityDescription joining, ParameterContext parameterContext) {
        // EnumSet.of builds a new set on each call, so a caller can modify it without affecting
        // other callers.
        return EnumSet.of(ResourceCapabilityType.ASSEMBLE);
    }

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription activityDescription, ParameterContext parameterContext) {
        // A description that is not a JoiningActivityDescription fails the cast with
        // ClassCastException.
        return getRequiredCapabilityTypes((JoiningActivityDescription)activityDescription, null);
    }
}
