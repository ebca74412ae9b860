/*
 * Converts a recorded data item's stored value into a typed Java value with
 * KeyValueHelper.convertType, using the parameter's declared type. The target is either the class
 * of the parameter's typed default value or a class and optional unit that the caller requests.
 * The constructor throws once past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.RecordedDataItem;
import org.bradetia.util.KeyValueHelper;

public class RecordedDataItemToolBox extends AbstractDataItemToolBox {
private static final Logger logger = Logger
			.getLogger(RecordedDataItemToolBox.class);

	/**
	 * Requires getTypedDefaultValue to return a non-null value, because its runtime class picks
	 * the conversion target and getClass on null throws.
	 */
	public static Object getTypedValue(RecordedDataItem self, Parameter param) {
		Object def =  ParameterToolBox.getTypedDefaultValue(param);
		return KeyValueHelper.convertType(param.getTypeX(), self.getValue(), def.getClass());
	}
	
	public static <T> T getTypedValue(RecordedDataItem self, Parameter param, Class<T> requestedType ) {
		// Passes a null unit, so the four-argument overload runs with no requested unit.
		return getTypedValue(self, param, requestedType, null);
	}
	public static <T> T getTypedValue(RecordedDataItem self, Parameter param, Class<T> requestedType, Unit requestedUnitOrNull ) {
		return (T) KeyValueHelper.convertType(param.getTypeX(), self.getValue(), requestedType, requestedUnitOrNull);
	}
	
public RecordedDataItemToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}
}
