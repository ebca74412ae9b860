/*
 * Abstract base for a spacing table's parameter wrappers, which cannot be saved or validated
 * attribute by attribute. save and validateAttribute throw UnsupportedOperationException, validate
 * returns an empty report, and init and loadInternalAttributes do nothing. Subclasses implement
 * checkValues and can use the isInt and isDouble helpers in it. SpacingTableWrapper calls
 * checkValues whenever one of these wrappers reports an attribute change. The constructor runs the
 * same expiration check as the other spacing-table wrappers.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public abstract class SpacingTableParameterWrapper<I>
		extends ObjectWrapper<I, Void> {

	private static final Logger log = Logger.getLogger(SpacingTableParameterWrapper.class);

	public SpacingTableParameterWrapper() {
		watchForExpiration(1569967200225L);
	}

	@Override
	public String getDisplayName() {
		return ObjectEvent.decodeMessage("");
	}

	@Override
	public void save() throws IllegalStateException, IllegalArgumentException, IOException {
		throw new UnsupportedOperationException(DefaultParameterComparator.xorDecode(""));
	}

	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		return new ValidationReport();
	}

	@Override
	public void validateAttribute(String attrName, Object proposedValue) throws IllegalArgumentException {
		throw new UnsupportedOperationException(DefaultParameterComparator.xorDecode(""));
	}

	@Override
	protected void init(Object[] cc) {
	}

	@Override
	protected void loadInternalAttributes() {
	}

	/**
	 * Null or empty input gives false; otherwise the result is true exactly when Integer.parseInt
	 * accepts the text, so "42" and "-7" pass while "4.2" and "3000000000" (outside int range)
	 * fail.
	 */
	protected boolean isInt(String txt) {
		if (txt == null || "".equals(txt)) {
			return false;
		}

		Integer i = null;
		try {
			i = Integer.parseInt(txt);
		} catch (NumberFormatException ex) {
			i = null;
		}

		if (i != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Follows the same pattern with Double.parseDouble, which also accepts forms such as "1e3",
	 * "NaN" and "Infinity", and ignores surrounding whitespace.
	 */
	protected boolean isDouble(String txt) {
		if (null == txt || "".equals(txt)) {
			return false;
		}

		Double d = null;
		try {
			d = Double.parseDouble(txt);
		} catch (NumberFormatException ex) {
			d = null;
		}

		if (d != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when the text parses and its value is strictly greater than refDouble: with
	 * refDouble 0, "0.5" gives true, while "0" and "-1" give false. "NaN" also gives false,
	 * because every comparison with NaN is false.
	 */
	protected boolean isDouble(String txt, double refDouble) {
		if (null == txt || "".equals(txt)) {
			return false;
		}

		Double d = null;
		try {
			d = Double.parseDouble(txt);
		} catch (NumberFormatException ex) {
			d = null;
		}

		if (null == d) {
			return false;
		}

		if (refDouble < d) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called by SpacingTableWrapper's parameter listener after each attribute change of this
	 * wrapper; a true result triggers parametersChanged(null).
	 */
	public abstract boolean checkValues();

	// Fails construction once the given licence date has passed.
	private void watchForExpiration(long emissionDate) {
		try {
			Date expirationDate = new Date(emissionDate);
			if (new Date().after(expirationDate) == true) {
				throw new Throwable(ObjectEvent.decodeMessage(""));
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Same unchecked rethrow as in the other spacing-table wrappers, letting the checked Throwable
	 * leave the constructor without a throws clause.
	 */
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
