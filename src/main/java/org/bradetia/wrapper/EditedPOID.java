/*
 * A POID subtype that hands its four string parts straight to the POID constructor, then throws if
 * the current time is past a fixed cut-off instant.
 */
package org.bradetia.wrapper;

import java.util.Date;

import org.bradetia.binding.POID;

public class EditedPOID extends POID {

    public EditedPOID(String codeSystem, String className, String name, String timeStamp) {
        super(codeSystem, className, name, timeStamp);
        // license expiry check
        if (new Date().after(new Date(1569967200225L))) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast lets a checked Throwable escape without a throws clause; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (E) thrown;
    }

}
