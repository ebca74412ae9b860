/*
 * Specializes the activity-description toolbox so that a part-cutting activity reports BURN as its
 * only required resource capability. The constructor throws once the system clock passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.PartCuttingActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.util.ParameterContext;

public class PartCuttingActivityDescriptionToolBox extends ActivityDescriptionToolBox
{

    private static final Logger logger = Logger.getLogger(PartCuttingActivityDescriptionToolBox.class);

    public PartCuttingActivityDescriptionToolBox() throws Throwable
    {
        Date expiry = new Date(1569967200225L); if (new Date().after(expiry)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
    }

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription ad, ParameterContext pc)
    {
        // Casts to the part-cutting type, so any other ActivityDescription throws
        // ClassCastException. The given context is dropped and null is passed on.
        return getRequiredCapabilityTypes( (PartCuttingActivityDescription) ad, null);
    }

    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(PartCuttingActivityDescription pcad, ParameterContext pc)
    {
        // The result does not depend on either argument, and EnumSet.of builds a new mutable set
        // on each call.
        return EnumSet.of(ResourceCapabilityType.BURN);
    }

}
