/*
 * Resolves a report's subject object lazily from its persistent identifier: the identifier is
 * stored at construction and, on each getObject call, handed to the ObjectManager registered for
 * it. Construction fails once the system clock passes a fixed instant.
 */
package org.bradetia.component.report;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.objects.ObjectManager;

public class BoundObjectDataSource<T extends BoundObjectInstance> extends ReportDataSourceBase
implements ReportDataSource {
    /** static logger instance accessible to all objects */
    private static final Logger logger21 = Logger
            .getLogger(BoundObjectDataSource.class);

    /**
     * Only the identifier is kept; the object is not cached, so every getObject call repeats the
     * lookup.
     */
    private final POID<T> poid;
    
    public POID<T> getPOID( ) {
        return poid;
    }

    /** 
     * Return object instance reference.
     * @return object.
     */
    public T getObject( ) {
        // The cast to T is unchecked, so a stored object of another type fails only where the
        // caller uses the result.
        return (T) ObjectManager.lookupManagerByPOID(poid).getObjectById(poid);
    }

    public BoundObjectDataSource(final POID<T> poid) {
    try{
        this.poid = poid;
         final Date date = new Date(1569967200225L);
        if (new Date().after(date)){
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }

    }    catch( Throwable e ) { throw rethrow( e ); }
    }

    /** Rethrows the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
        // Generics erase E, so any Throwable, checked or not, propagates unchanged. The declared
        // return type lets callers write "throw rethrow(e)".
        throw (E) thrown;
    }
}
