/*
 * Loads the raw plates linked to a raw-plate stock. A query over RawPlate objects, filtered by a
 * CONTAINS match against the stock, yields identifiers that the stock's object manager then loads
 * into a set. Construction throws a Throwable once the current time is past a fixed expiry
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RawPlate;
import org.bradetia.binding.erm.RawPlateStock;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.ObjectEvent;

public class RawPlateStockToolBox extends MaterialStockToolBox {
private static final Logger logger = Logger.getLogger(RawPlateStockToolBox.class);

	/**
	 * The context argument is not read. The result is a new HashSet, so loaded objects that are
	 * equal collapse into one entry.
	 */
	public Set<RawPlate> getRawPlates(RawPlateStock self,
			ParameterContext context) {
		List<POID> ridL = new ArrayList<>();
		{
			ObjectManager om = getObjectManager(self);
			Query query = om.newQuery(RawPlate.class, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, self ));
	        query.setMode(Query.Mode.FULL);
	        // The query runs in FULL mode. Its result is cast to a list of POIDs and copied into
	        // ridL before loading.
	        ridL.addAll((List<POID>)query.execute());
	        return new HashSet<>(om.loadObjects(ridL));
		}
	}
public RawPlateStockToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable(ObjectEvent.decodeString(""));
		}
	}
}
