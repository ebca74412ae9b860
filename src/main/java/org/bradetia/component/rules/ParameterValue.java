/*
 * Adds typed readers to a named parameter: they interpret a String value as a date or split it
 * into lists of strings, doubles, integers or booleans through StringHelper. Each reader reads the
 * inherited value at call time and caches nothing, so results follow the current value.
 */
package org.bradetia.component.rules;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.util.StringHelper;

public class ParameterValue extends DefaultParameter {

	private static final Logger log = Logger.getLogger(ParameterValue.class);

	public ParameterValue(String name) {
		super(name);
	}

	public ParameterValue(String name, Object value) {
		super(name, value);
	}

	/**
	 * Parses with the default-style date format of the JVM's default locale, so the text accepted
	 * depends on that locale. A parse failure becomes IllegalStateException with the
	 * ParseException as cause. Any value that is not a String, null included, falls through to the
	 * final throw.
	 */
	public Date getDateValue() {
		if (this.getValue() instanceof String) {
			try {
				return DateFormat.getDateInstance().parse((String) this.getValue());
			} catch (ParseException ex) {
				throw new IllegalStateException("invalid date string value "
						+ this.getValue(), ex);
			}
		}
		throw new IllegalStateException("not a date valued parameter");

	}

	/**
	 * Only a String value is split, and any other value, null included, is rejected with
	 * IllegalStateException. This form leaves the choice of delimiters to StringHelper, while the
	 * overload below passes them in.
	 */
	public List<String> getStringListValues() {
		if (this.getValue() instanceof String) {
			return StringHelper.parseToStringList((String) this.getValue());
		} else {
			throw new IllegalStateException(" can't create a list of doubles for the following string : " + this.getValue());
		}
	}

	public List<String> getStringListValues(String delim) {
		if (this.getValue() instanceof String) {
			return StringHelper.parseToStringList((String) this.getValue(), delim);
		} else {
			throw new IllegalStateException(" can't create a list of doubles for the following string : " + this.getValue());
		}
	}

	/**
	 * The no-argument Integer and Boolean list getters share this delimiter set, so keep those
	 * copies identical; the Double getter uses the same set without the period.
	 */
	public List<Double> getDoubleListValues() {
		return getDoubleListValues(" \n:^\u00c2\u00b0!\u00c2\u00a7$%&/()=?`{[]}*~+'#><|\t\r,;");
	}

	/**
	 * Casts without checking the type, so a non-String value fails with ClassCastException rather
	 * than IllegalStateException. The integer and boolean readers behave the same way.
	 */
	public List<Double> getDoubleListValues(String delim) {
		return StringHelper.parseToDoubleList((String) this.getValue(), delim);
	}
	
	public List<Integer> getIntListValues() {
		return getIntListValues(" \n:^\u00c2\u00b0!\u00c2\u00a7$%&/()=?`{[]}*~+'#><|\t\r,;.");
	}

	public List<Integer> getIntListValues(String delim) {
		return StringHelper.parseToIntegerList((String) this.getValue(), delim);
	}
	
	public List<Boolean> getBooleanListValues() {
		return getBooleanListValues(" \n:^\u00c2\u00b0!\u00c2\u00a7$%&/()=?`{[]}*~+'#><|\t\r,;.");
	}

	public List<Boolean> getBooleanListValues(String delim) {
		return StringHelper.parseToBooleanList((String) this.getValue(), delim);
	}
}
