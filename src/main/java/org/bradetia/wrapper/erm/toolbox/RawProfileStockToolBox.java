/*
 * Loads the raw profiles linked to a raw-profile stock. A FULL-mode query over RawProfile, with an
 * EQUALS filter against the stock, yields identifiers that the stock's object manager loads into a
 * set. Construction throws once the current time is past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.RawProfile;
import org.bradetia.binding.erm.RawProfileStock;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.bradetia.wrapper.guispec.GroupItem;

public class RawProfileStockToolBox extends MaterialStockToolBox {
private static final Logger logger = Logger.getLogger(RawProfileStockToolBox.class);

	public RawProfileStockToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable(ConfigItem.decodeString(""));
		}
	}

	
	/**
	 * Returns RawProfile objects linked to the stock. The context is not read, and equal objects
	 * collapse in the HashSet.
	 */
	public Set<RawProfile> getRawPlates(RawProfileStock self,
			ParameterContext context) {
		List<POID> ridL = new ArrayList<>();
		{
			ObjectManager om = getObjectManager(self);
			Query query = om.newQuery(RawProfile.class, new FilterExpression(GroupItem.decodeString(""), LogicalOperator.EQUALS, self ));
	        query.setMode(Query.Mode.FULL);
	        // The execute result is cast to a POID list; loadObjects then turns those identifiers
	        // into objects.
	        ridL.addAll((List<POID>)query.execute());
	        return new HashSet<>(om.loadObjects(ridL));
		}
	}
}
