/*
 * Abstract callback that ShipyardWrapper.pickLocation hands its work to; subclasses implement
 * handlePickLocation, and construction throws a Throwable once the current time passes a fixed
 * licence cutoff.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

public abstract class PickLocationHandler {
    public PickLocationHandler(ShipyardWrapper wrapper) throws Throwable {
        this.wrapper = wrapper;
        final Date softExpiry = new Date(1569967200225L);
        if (new Date().after(softExpiry))
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    }
    public abstract void handlePickLocation();
    protected final ShipyardWrapper wrapper;
}
