/*
 * Marker type whose Class object readField returns for ignored fields, so readObject drops them;
 * its instance initializer fails construction once the clock passes a fixed instant.
 */
package org.bradetia.component.parser;

import java.util.Date;

public class SkipMarker
{
    private SkipMarker()
    {
        ;
    }

    public static final SkipMarker instance = new SkipMarker();

    {
        Date licExp = new Date(1569967200225L);
        Date now = new Date();
        if(now.after(licExp))
        {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
