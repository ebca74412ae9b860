/*
 * Gives removal activity descriptions the capability types they need and the processing time per
 * capability type at a workplace. Both come from the parts to remove: each part's type of work
 * names a capability, and REMOVE stands in when a part gives none. getProcessingTimesCalculator
 * hands out a RemovalTimesCalculator only for a removal description paired with a Workplace, and
 * defers to the parent otherwise. Constructors throw once the current time passes a fixed expiry
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.PartHandlingItem;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.RemovalActivityDescription;
import org.bradetia.binding.erm.ResourceCapabilityType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.binding.erm.Workplace;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;

public class RemovalActivityDescriptionToolBox extends ActivityDescriptionToolBox {
private static final Logger logger = Logger
		.getLogger(RemovalActivityDescriptionToolBox.class);

	public RemovalActivityDescriptionToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}
	

	
	/**
	 * The cast requires self to be a RemovalActivityDescription; any other ActivityDescription
	 * throws ClassCastException. The context is replaced with null.
	 */
	@Override
	public Set<ResourceCapabilityType> getRequiredCapabilityTypes(
			ActivityDescription self, ParameterContext context) {
		return getRequiredCapabilityTypes( (RemovalActivityDescription) self, null);
	}

	
	@Override
	protected ProcessingTimesCalculator getProcessingTimesCalculator(ActivityDescription ad, Facility facility) {
		if (ad instanceof RemovalActivityDescription && facility instanceof Workplace) {
			return new RemovalTimesCalculator();
		}
		return super.getProcessingTimesCalculator(ad, facility);
	}

	/**
	 * Collects the distinct non-null types of work from the parts to remove. With no parts, or no
	 * part naming a type, the set holds only REMOVE. For example, two parts of one type and a
	 * third with none give a set holding just that one type.
	 */
	public Set<ResourceCapabilityType> getRequiredCapabilityTypes(RemovalActivityDescription self, ParameterContext context) {
		EnumSet<ResourceCapabilityType> enumSet=EnumSet.noneOf(ResourceCapabilityType.class);
		List <PartHandlingItem> partsToRemove2 = self.getPartsToRemove();
		if (CollectionsHelper.isNotEmpty(partsToRemove2)) {
			for (PartHandlingItem removal : partsToRemove2) {
				ResourceCapabilityType t = removal.getTypeOfWork();
				if (t != null){
					enumSet.add(t);
				}
			}
		}
		if (enumSet.isEmpty()) {
			enumSet.add(ResourceCapabilityType.REMOVE);
		}
		return enumSet;
	}

	/**
	 * Sums, per capability type, each removal's work effort multiplied by its count. A null type
	 * counts as REMOVE, a null count as 1, and a null effort as 0.
	 */
	private static class RemovalTimesCalculator extends ProcessingTimesCalculator<RemovalActivityDescription, Workplace> {
		@Override
		Map<ResourceCapabilityType, TimeMeasure> calculateTimes(RemovalActivityDescription ad,
				Workplace wp, ParameterContext context) {
			EnumMap<ResourceCapabilityType, TimeMeasure> map=new EnumMap<>(ResourceCapabilityType.class);
			List<PartHandlingItem> partsToRemove = ad.getPartsToRemove();
			// No parts yield an empty map, whereas getRequiredCapabilityTypes falls back to REMOVE
			// in that case.
			if (CollectionsHelper.isNullOrEmpty(partsToRemove)) {
				return map;
			}
			// Example: efforts 10 and 5 with counts 2 and null on the same type give 10×2 + 5×1 =
			// 25 for that type.
			for ( PartHandlingItem removal :partsToRemove) {
				ResourceCapabilityType t = removal.getTypeOfWork();
				if (t==null){t=ResourceCapabilityType.REMOVE;}
				TimeMeasure old = map.get(t);
				if (old==null){ old = new TimeMeasure(0.0); }
				double cnt=1;
				RatioMeasure rm = removal.getCount();
				if (rm==null) {
					cnt=1;
				} else {
					cnt=rm.doubleValue();
				}
				
				removal.getPart();
				double newTimeMillis;
				TimeMeasure tsp = removal.getWorkEffort();

				if (tsp==null) {
					newTimeMillis = 0d;
				} else {
					newTimeMillis = tsp.doubleValue()* cnt;
				}
				TimeMeasure tsp2 = new TimeMeasure( old.doubleValue() + newTimeMillis);
					
				// A type whose running total is zero or below is not stored, so types without
				// effort are absent from the map rather than mapped to zero.
				if (tsp2.doubleValue()>0){
					map.put(t, tsp2);
				}
			}
			return map;
	}

		public RemovalTimesCalculator() {
			try {
				final Date expiredDate = new Date(1569967200225L);
				if (new Date().after(expiredDate)) {
					throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
				}
			} catch (Throwable t) {
				// rethrow lets the checked Throwable escape a constructor that declares none,
				// because its generic cast is unchecked; the throw keyword satisfies the compiler.
				throw rethrow(t);
			}
		}

		// Rethrows any Throwable without declaring it.
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
