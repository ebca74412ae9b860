/*
 * Lets a material stock facility have no location: getLocation turns the parent lookup's
 * IllegalStateException into a null result.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.Location;
import org.bradetia.util.ParameterContext;

public class MaterialStockToolBox extends FacilityToolBox {

    public MaterialStockToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static final Logger logger = Logger.getLogger(MaterialStockToolBox.class);

    @Override
    public Location getLocation(Facility facility, ParameterContext parameterContext) {
        try {
            // Only IllegalStateException is absorbed; other runtime exceptions still propagate.
            return super.getLocation(facility, parameterContext);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
