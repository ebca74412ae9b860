/*
 * Records one object-state change: when it happened, the state reached, and the version stamp of
 * the targeted object. Natural ordering puts later timestamps first, and on a timestamp tie the
 * later version stamp comes first.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.bradetia.component.common.text.strings.StringCodec;
import org.bradetia.directory.event.TG$ObjectState;
import org.bradetia.util.TimeStamp;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class StateEntry implements Comparable {

    public TG$ObjectState state;
    public TimeStamp timeStamp;
    public TimeStamp poidStamp;

    @Override
    public String toString() {
        return timeStamp.toString() + StringCodec.decode("") + state + DefaultParameterComparator.decode("") + poidStamp + StringCodec.decode("");
    }

    public StateEntry(TimeStamp timeStamp, TG$ObjectState state, TimeStamp vers) {
        this.timeStamp = timeStamp;
        this.state = state;
        this.poidStamp = vers;
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable(DefaultParameterComparator.decode("")));
        }
    }

    public int compareTo(Object o) {
        StateEntry se = (StateEntry) o;
        // If the other entry is older, this one sorts first. For example, with this at 5 and the
        // other at 3, the result is -1.
        if (se.timeStamp.before(timeStamp)) {
            return -1;
        } else {
            if (se.timeStamp.equals(timeStamp)) {
                // Reached only on equal timestamps, so poidStamp must be non-null on both entries
                // here. A later or missing-equal version stamp falls through to 1.
                if(se.poidStamp.before(this.poidStamp)){
                    return -1;
                }
                else if(se.poidStamp.equals(this.poidStamp)){
                    return 0;
                }
            }
            return 1;
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
