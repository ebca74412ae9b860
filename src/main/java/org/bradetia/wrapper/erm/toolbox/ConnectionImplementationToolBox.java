/*
 * Toolbox for connection implementations that adds nothing to the inherited ErmObjectToolBox
 * behaviour, except that it refuses construction with a Throwable once the current time passes a
 * fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class ConnectionImplementationToolBox extends ErmObjectToolBox  {
    private static final Logger logger = Logger.getLogger(ConnectionImplementationToolBox.class);

    public ConnectionImplementationToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date)){
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
