/*
 * Computes a raw plate's mass from its length, breadth and thickness and its material's density;
 * the context-taking method only delegates to the static one. The constructor throws once the
 * current time is past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.DensityMeasure;
import org.bradetia.binding.erm.MassMeasure;
import org.bradetia.binding.erm.RawPlate;
import org.bradetia.binding.erm.VolumeMeasure;
import org.bradetia.util.ParameterContext;

public class RawPlateToolBox extends RawMaterialToolBox {
private static final Logger logger = Logger.getLogger(RawPlateToolBox.class);
	public RawPlateToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

	public MassMeasure getMass(RawPlate self, ParameterContext context) {
		return getMass( self );
	}
	
	/**
	 * Returns null when length, breadth, thickness, material or density is missing. Optional.map
	 * turns a null density into an empty value, just as it does for a missing material.
	 */
	public static MassMeasure getMass(RawPlate self) {

		Optional<Double> l = Optional.ofNullable(self.getLength()).map(lm->lm.doubleValue());
		Optional<Double> b = Optional.ofNullable(self.getBreadth()).map(bm->bm.doubleValue());
		Optional<Double> t = Optional.ofNullable(self.getThickness()).map(tm->tm.doubleValue());
		Optional<DensityMeasure> den = Optional.ofNullable(self.getMaterial()).map(m->m.getDensity());
		
		if (l.isPresent() &&b.isPresent() &&t.isPresent() && den.isPresent()) {
		// The volume is the plain product, tagged with VolumeMeasure.STANDARD_UNIT; for example 2
		// × 1 × 0.01 gives 0.02. The inherited getMass(volume, density) then turns it into a mass.
		VolumeMeasure volume = new VolumeMeasure( l.get()  * b.get()  *t.get(), VolumeMeasure.STANDARD_UNIT);
		return getMass(volume, den.get());
		} 
		return null;
		    
	}
}
