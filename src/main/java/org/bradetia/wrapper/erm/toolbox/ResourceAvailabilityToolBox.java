/*
 * Resolves a resource availability's pool and its applicable shift plan. getPool scans the keys of
 * the availability's object set for a ResourcePool. getApplicableShiftDefinition prefers the
 * availability's own shift plan and falls back to the pool's. The constructor throws, unchecked,
 * once past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.ResourceAvailability;
import org.bradetia.binding.erm.ResourcePool;
import org.bradetia.binding.erm.ShiftDefinition;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.ParameterContext;

public class ResourceAvailabilityToolBox extends ToolBox {
private static final Logger logger = Logger
			.getLogger(ResourceAvailabilityToolBox.class);

	public ResourcePool getPool(ResourceAvailability self, ParameterContext context) {
		// The raw-type cast views the key set as bound objects. If several pools are present, the
		// first in the set's iteration order wins; null is returned when there is none.
		for (BoundObjectInstance bo : (Set<BoundObjectInstance>) (Set) self.getObjectSet().getKeySet()) {
			if (bo instanceof ResourcePool) {
				return (ResourcePool) bo;
			}
		}
		return null;
	}
public ResourceAvailabilityToolBox() {
	try {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	} catch (Throwable t) {
		throw rethrow(t);
	}
	}

public ShiftDefinition getApplicableShiftDefinition(ResourceAvailability self, ParameterContext context) {
	ShiftDefinition shiftPlan = self.getShiftPlan();
	if (shiftPlan==null) {
		// Here a pool must exist in the object set, since a null result from getPool is
		// dereferenced.
		shiftPlan = getPool(self, context).getShiftPlan();
	}
	return shiftPlan;
}

// Rethrows any Throwable without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
}

}
