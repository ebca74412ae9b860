/*
 * Flattens one `MeasurementPoint` into display values: strake name, original thickness, allowable
 * diminution, coordinate text and measured thickness. The constructor first resets every field,
 * stores the point, then calls `init` to fill them. Plate-derived values are set only when the
 * point's part is a `Plate`; otherwise they stay null and the coordinate text stays empty. The
 * measured thickness is always read from the point.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.MeasurementPoint;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.PlateStrake;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.parser.schema.FileDefinition;

/**
 * Holds derived values only; nothing is recomputed after construction, so later changes to the
 * point are not reflected.
 */
public class ThicknessMeasurementResult {

	private Plate plate;
	LengthMeasure originalThickness;

	private final static Logger log = Logger.getLogger(ThicknessMeasurementResult.class);
	LengthMeasure allowableMaxDim;

	public static final String MAX_ALLOWABLE_DIM = "allowableMaxDiminution";
	LengthMeasure thicknessValue;

	private Part part = null;

	private MeasurementPoint measurementPoint = null;
	private PlateStrake strake;
	private String strakeName;

	private Set<MeasurementPoint> entries = new HashSet<MeasurementPoint>();
	/**
	 * Raw coordinate components of the point; the getter returns this same array, not a copy.
	 */
	private Double[] coordinateValues;
	private String coordinateText;
	public static final String ORIG_THICKNESS = "originalThickness";

	/**
	 * Requires a non-null `measurementPoint`, otherwise `getPart()` throws `NullPointerException`.
	 * For a `Plate`, the strake and the point's coordinate must also be non-null.
	 */
	private void init() {
		part =  measurementPoint.getPart();
		// A null part or a non-`Plate` part skips this whole block.
		if (part != null && part instanceof Plate) {
			plate = (Plate) part;
			strake = plate.getStrake();
			strakeName = strake.getCommonName();
			originalThickness = plate.getMaterialThickness();
			allowableMaxDim = measurementPoint.getAllowableMaxDim();
			coordinateValues = measurementPoint.getCoordinate().getValue();

			// Uses the first three components, each rounded to the nearest whole number. For
			// example, 12.4, 7.5 and -3.6 become 12, 8 and -4. Fewer than three elements, or a
			// null element, makes this line throw.
			if (coordinateValues != null) {
				coordinateText = FileDefinition.decode("")
						+ Math.round(coordinateValues[0])
						+ NormalData.decode("")
						+ Math.round(coordinateValues[1]) + FileDefinition.decode("")
						+ Math.round(coordinateValues[2]) + NormalData.decode("");
			}
		}

		// Read outside the `Plate` check, so points on other parts still carry their measured
		// thickness.
		thicknessValue =  measurementPoint.getThicknessValue();

	}

	public Double[] getCoordinateValues() {
		return coordinateValues;
	}

	/**
	 * `measurementPoint` must be assigned before `init()` runs, because `init` reads it
	 * immediately.
	 */
	public ThicknessMeasurementResult(MeasurementPoint measurementPoint) {
		super();
		plate=null;
		originalThickness=null;
		allowableMaxDim=null;
		strake=null;
		thicknessValue=null;
		strakeName=null;
		coordinateValues=null;
		coordinateText="";
		this.measurementPoint = measurementPoint;
		this.init();
		try {
			// Same fixed-instant check as the wrappers: past it, construction fails after `init`
			// has already run.
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry))
				throw new Throwable(FileDefinition.decode(""));
		} catch (Throwable paramThrowable) {
			throw rethrow(paramThrowable);
		}
	}

	public String getStrakeName() {
		return strakeName;
	}

	public LengthMeasure getOriginalThickness() {
		return originalThickness;
	}

	/**
	 * Returns the value taken from the point's `getAllowableMaxDim()`, which is null when the part
	 * is not a `Plate`.
	 */
	public LengthMeasure getAllowableMaxDiminution() {
		return allowableMaxDim;
	}

	public static final String COORDINATE = "coordinate";

	/**
	 * Returns the formatted text, or the empty string set in the constructor when no `Plate`
	 * coordinate was available.
	 */
	public String getCoordinate() {
		return coordinateText;
	}

	public static final String THICKNESS_VALUE = "thicknessValue";

	public LengthMeasure getThicknessValue() {
		return thicknessValue;
	}

	public static final String STRAKE_POS = "strakeName";

	/**
	 * Lets a checked `Throwable` leave the constructor unchecked, as in the wrapper classes.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex2) throws T {
		throw (T)ex2;
	}
}
