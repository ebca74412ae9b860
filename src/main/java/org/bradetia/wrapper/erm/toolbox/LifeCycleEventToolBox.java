/*
 * Event toolbox for life-cycle events; beyond RecordedEventToolBox it adds only its own
 * constructor time check and a logger.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class LifeCycleEventToolBox extends RecordedEventToolBox {

    public LifeCycleEventToolBox() throws Throwable {
        
        Date currentdate = new Date(1569967200225L);
        Date dateValue = new Date();
        if (dateValue.after(currentdate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static final Logger logger = Logger.getLogger(LifeCycleEventToolBox.class);
}
