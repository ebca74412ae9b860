/*
 * Holds fixed material data: a density per material type in an enum map filled once at class load,
 * and a specific weight derived from that density. Steel is the only entry.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.EnumMap;
import java.util.Map;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.util.unit.SpecificWeight;
import org.jscience.physics.amount.Amount;

public class MaterialToolBox extends ErmObjectToolBox {
	private static final Logger log = Logger.getLogger(MaterialToolBox.class);

	public enum MaterialType {
		Steel
	}

	private static final Map<MaterialType, DensityMeasure> materialDensities = new EnumMap<MaterialType, DensityMeasure>(MaterialType.class);

	static {
		// 7.85 megagrams per cubic metre, i.e. 7850 kg/m³.
		materialDensities.put(MaterialType.Steel, DensityMeasure.valueOf(7.85, SI.MEGA(SI.GRAM).divide(SI.CUBIC_METRE)));
	}

	public static DensityMeasure getMaterialDensity(MaterialType type) {
		return materialDensities.get(type);
	}
	
	@SuppressWarnings("unchecked")
	public static Amount<SpecificWeight> getMaterialSpecificWeight(MaterialType type) {
		DensityMeasure density = materialDensities.get(type);
		// Density times gravity 9.81 m/s²; for steel 7850 × 9.81 ≈ 77008.5 N/m³, then converted to
		// the specific weight unit.
		return density.amount().times(Amount.valueOf(9.81, SI.METER.divide(SI.SECOND.times(SI.SECOND)))).to((Unit<SpecificWeight>)SpecificWeight.UNIT); 
	}
}
