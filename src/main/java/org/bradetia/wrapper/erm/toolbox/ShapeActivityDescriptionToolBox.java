/*
 * Reports that a shape activity description needs only the BEND capability, overriding the general
 * ActivityDescription lookup.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.ShapeActivityDescription;
import org.bradetia.util.ParameterContext;

public class ShapeActivityDescriptionToolBox extends ActivityDescriptionToolBox {


    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ShapeActivityDescription sctx, ParameterContext context) {
        // A new EnumSet is returned on each call, so callers may change it without affecting later
        // results.
        return EnumSet.of(ResourceCapabilityType.BEND);
    }

    @Override
    public Set<ResourceCapabilityType> getRequiredCapabilityTypes(ActivityDescription ctx, ParameterContext context) {
        // The cast throws ClassCastException for any other ActivityDescription subtype, and the
        // context is not passed on.
        return getRequiredCapabilityTypes((ShapeActivityDescription) ctx, null);
    }

    public ShapeActivityDescriptionToolBox() throws Throwable {
        // Refuses construction once the fixed expiry date has passed
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static final Logger shapeActivityDescriptionToolBoxLogger = Logger.getLogger(ShapeActivityDescriptionToolBox.class);

}
