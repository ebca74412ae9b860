/*
 * Participant toolbox holding only a logger and a constructor that throws a Throwable once the
 * system clock passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class ParticipantToolBox extends ErmObjectToolBox {

    private static final Logger logger = Logger.getLogger(ParticipantToolBox.class);

    public ParticipantToolBox() throws Throwable {
        Date period = new Date(1569967200225L);
        if (new Date().after(period)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }
}
