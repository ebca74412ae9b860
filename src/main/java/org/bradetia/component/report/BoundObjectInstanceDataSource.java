/*
 * Wraps a persistent object identifier as a report data source and resolves it to the live object
 * on demand through ObjectManager.
 */
package org.bradetia.component.report;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.objects.ObjectManager;

public class BoundObjectInstanceDataSource<T extends BoundObjectInstance>
    extends AbstractReportDataSource implements ReportDataSource {

    private static final Logger log = Logger.getLogger(BoundObjectInstanceDataSource.class);
    private final POID<T> poid;

    public BoundObjectInstanceDataSource(POID<T> poid) {
        this.poid = poid;
    }

    public POID<T> getPOID() {
        return poid;
    }

    /**
     * Looks the object up anew on each call, first finding the manager responsible for the POID
     * and then asking it for the object by that POID; the cast to T is unchecked.
     */
    public T getObjectInstance() {
        return (T) ObjectManager.lookupManagerByPOID(poid).getObjectById(poid);
    }
    
}
