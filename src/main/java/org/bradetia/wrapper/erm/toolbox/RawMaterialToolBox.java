/*
 * Links raw materials to the activities that reference them and converts volume and density to
 * mass. getUsedIn and getAllocatedFor query the material's ObjectManager with a CONTAINS filter on
 * the material object itself, and getAllocatedFor then drops activities whose materials do not
 * include it. The two static getMass overloads multiply the raw double values and return either a
 * MassMeasure or a jscience Amount, which is a range when a tolerance is given.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import javax.measure.quantity.Mass;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Activity;
import org.bradetia.binding.erm.ActivityDescription;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.binding.erm.RawMaterial;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.Query;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.logical.LogicalOperator;
import org.jscience.physics.amount.Amount;

public class RawMaterialToolBox extends ErmObjectToolBox {

	private static final Logger logger = Logger.getLogger(RawMaterialToolBox.class);

	public RawMaterialToolBox() throws Throwable {
		final Date expiration = new Date(1569967200225L);
		if (new Date().after(expiration)) {
			throw new Throwable(ConfigItem.decodeString(""));
		}
	}

	public Set<ActivityDescription> getUsedIn(RawMaterial rawMaterial, ParameterContext parameterContext) {
		return getObjectManager(rawMaterial).queryAndLoad(ActivityDescription.class, Query.Mode.FULL, new FilterExpression(EntityBase.decodeString(""), LogicalOperator.CONTAINS, rawMaterial ));
	}

	/**
	 * Multiplies the plain double values and tags the result with MassMeasure.STANDARD_UNIT
	 * without consulting the input units; for example, 2.0 times 0.5 gives 1.0.
	 */
	public static MassMeasure getMass(VolumeMeasure volume, DensityMeasure density) {
		return new MassMeasure(volume.doubleValue() * density.doubleValue(), MassMeasure.STANDARD_UNIT);
	}

	/**
	 * Filters the query result a second time, keeping an activity only if getMaterials() contains
	 * rawMaterial by that collection's equality. Removing through the iterator avoids
	 * ConcurrentModificationException, but the returned set must support remove.
	 */
	public Set<Activity> getAllocatedFor(RawMaterial rawMaterial, ParameterContext parameterContext) {
		Set<Activity> set = getObjectManager(rawMaterial).queryAndLoad(Activity.class, Query.Mode.FULL, new FilterExpression(ConfigItem.decodeString(""), LogicalOperator.CONTAINS, rawMaterial ));
		Iterator<Activity> iter = set.iterator();
		while (iter.hasNext()) {
			Activity act = iter.next();
			if (! act.getMaterials().contains(rawMaterial)) {
				iter.remove();
			}
		}
		return (set);
	}

	/**
	 * With tolerance t, returns the range from result*(1-t) to result*(1+t). For example, volume
	 * 2, density 3 and t = 0.1 give 5.4 to 6.6. A null tolerance gives an exact amount.
	 */
	public static Amount<Mass> getMass(VolumeMeasure volume, DensityMeasure density, RatioMeasure densityTolerance) {
		double result = volume.doubleValue() * density.doubleValue();
		Optional<Double> tolerance = Optional.ofNullable(densityTolerance).map(RatioMeasure::doubleValue);
		if (tolerance.isPresent()) {
			Amount<Mass> resultRanged = Amount.rangeOf(result * (1 - tolerance.get()), result * (1 + tolerance.get()), MassMeasure.STANDARD_UNIT);
			return resultRanged;
		} else {
			return (Amount.valueOf(result, MassMeasure.STANDARD_UNIT));
		}
	}
}
