/*
 * Renders a key-value entry as its key, a decoded separator and its typed value. Double values,
 * and the numeric part of Measure values, go through NumberHelper.round before output. Only
 * formatting to text is supported, and construction fails once the clock passes a fixed instant.
 */
package org.bradetia.component.report.asciidoc;

import java.util.Date;

import javax.measure.Measure;

import org.bradetia.binding.erm.KeyValue;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.converter.Converter;
import org.bradetia.wrapper.guispec.GroupItem;

public class KeyValueConverter implements Converter {

	@Override
	public Object getAsObject(String value) {
		throw new UnsupportedOperationException(GroupItem.decode(""));
	}
	public KeyValueConverter() throws Throwable {
		Date d = new Date(1569967200225L);
		if (new Date().after(d))
			throw new Throwable(ObjectFactory.decode(""));
	}

	@Override
	public String getAsString(Object p) {
		if (p == null)
			return GroupItem.decode("");	
		// Any non-null input that is not a KeyValue fails here with ClassCastException.
		KeyValue kv = (KeyValue)p;
		Object typedVal = null;
		if (( typedVal = KeyValueHelper.getTypedValue(kv)) instanceof Double)
			typedVal = NumberHelper.round((Double)typedVal,  5);
		else if (typedVal instanceof Measure) {
			Measure ml = (Measure)typedVal;
			// The unit's text follows the rounded number with no separator between them.
			typedVal = "" + NumberHelper.round(NumberHelper.asDouble(ml.getValue()).doubleValue(),5) +(ml.getUnit()).toString();
		}
		// A typed value that is still null is concatenated as the literal text null.
		return  kv.getKey() + ObjectFactory.decode("") +  typedVal;
	}

}
