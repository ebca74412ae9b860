/*
 * Turns a curve geometry into text for report output. The geometry becomes a contour, then a
 * polygon, and ConverterHelper formats that polygon's bounding box. Null and any other input type
 * get fixed decoded strings. Only the object-to-string direction works, and construction fails
 * once the clock passes a fixed instant.
 */
package org.bradetia.component.report.asciidoc;

import java.util.Date;

import javax.media.j3d.BoundingBox;

import org.bradetia.binding.erm.CurveGeometry;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.converter.Converter;
import org.bradetia.util.converter.ConverterHelper;
import org.bradetia.util.geom.Contours;

public class CurveBoundingBoxConverter implements Converter {
	
	@Override
	public Object getAsObject(String value) {
		throw new UnsupportedOperationException(FileDefinition.decode(""));
	}

	/**
	 * Throws a checked Throwable when the current time is later than the fixed instant, so no
	 * instance can be built after that point.
	 */
	public CurveBoundingBoxConverter() throws Throwable {
		Date d = new Date(1569967200225L);
		if (new Date().after(d))
			throw new Throwable(ConfigItem.decode(""));
	}
	@Override
	public String getAsString(Object p) {
		if (p == null)
			return ConfigItem.decode("");	
		if (p instanceof CurveGeometry) {
			CurveGeometry g = (CurveGeometry)p;
			BoundingBox bb = Contours.ermContour2Polygon(Contours.getGeometryAsContour(g),null).getBoundingBox();
			return ConverterHelper.objectToString(BoundingBox.class, bb, FileDefinition.decode(""), null);
		}
		// Inputs that are not CurveGeometry return text here instead of failing.
		return ConfigItem.decode("");
	}

}
