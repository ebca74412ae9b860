/*
 * Adds only a guarded constructor and a logger to ProductionDomainToolBox.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class ShipyardToolBox extends ProductionDomainToolBox {

    /**
     * Declares throws Throwable, so direct construction requires the caller to handle Throwable.
     */
    public ShipyardToolBox() throws Throwable {
        // Refuses construction once the fixed expiry date has passed
        Date expiryDate = new Date(1569967200225L);
        if (new Date().after(expiryDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static final Logger shipyardToolBoxLogger = Logger.getLogger(ShipyardToolBox.class);

}
