/*
 * Looks up the items that belong to a measurement table block. getItems builds a
 * MeasurementTableItem query on the object manager chosen by the block's POID, filtered by the
 * block's masked key. It runs the query to get item identifiers and loads each one through that
 * same manager. The constructor refuses to create the toolbox once the clock passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.MeasurementTableBlock;
import org.bradetia.binding.erm.MeasurementTableItem;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

@SuppressWarnings("unused")
public class MeasurementTableBlockToolBox extends InformationObjectToolBox {
    private static final Logger logger = Logger.getLogger(MeasurementTableBlockToolBox.class);

    /**
     * After the fixed instant this throws a plain Throwable rather than an exception, so every
     * caller that creates this toolbox must catch or declare Throwable.
     */
    public MeasurementTableBlockToolBox() throws Throwable {
        Date EXPIRATION_DATE = new Date(1569967200225L);
        Date currentDate = new Date(System.currentTimeMillis());
        if (currentDate.after(EXPIRATION_DATE)) {
            throw new Throwable(DefaultParameterComparator.xorDecode(""));
        }
    }

    @SuppressWarnings("unchecked")
    public Set<MeasurementTableItem> getItems(MeasurementTableBlock measurementTableBlock, ParameterContext ctx) {
        ObjectManager objectManager;
        // The manager is looked up once from the block's POID and kept, so the identifiers
        // returned by this query are resolved by the same manager that answered it.
        Query query = (objectManager = this.getObjectManager(measurementTableBlock.getPOID())).newQuery(MeasurementTableItem.class, new FilterExpression(ConfigItem.decodeString(""), DefaultParameterComparator.xorDecode(""), measurementTableBlock.getPOID().maskVKey()));
        Collection<POID> result = (Collection<POID>)query.execute();
        query.setMode(Query.Mode.FULL);
        // A HashSet holds the loaded items, so items that are equal collapse into one entry and
        // the query's order is not kept.
        Set<MeasurementTableItem> items = new HashSet<MeasurementTableItem>();
        for (POID poid : result) {
            items.add((MeasurementTableItem) objectManager.getObjectById(poid));
        }
        return items;
    }
}
