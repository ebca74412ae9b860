/*
 * Wraps a named parameter whose value is normally a delimited String and converts it on demand
 * into lists of strings, integers, doubles or booleans through StringHelper, or into a Date. Every
 * conversion reads getValue() from DefaultParameter at call time, so nothing is cached and the
 * next call sees a changed value.
 */
package org.bradetia.component.rules;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class ListParameter extends DefaultParameter {

  /**
   * Logger for this class
   */
  private static final Logger logger = Logger.getLogger(ListParameter.class);

  public List<String> getStringList(String delimiter) {
    // Non-String values, null included, fall through to an IllegalStateException that appends the
    // value to its message.
    if (getValue() instanceof String) {
      return StringHelper.parseToStringList((String) getValue(), delimiter);
    }
    throw new IllegalStateException(DefaultParameterComparator.xorDecode("") + getValue());
  }

  public Date getDate() {
    if (getValue() instanceof String) {
      try {
        // getDateInstance() uses the default style and the JVM default locale, so the accepted
        // text depends on where the code runs; a ParseException is rethrown as
        // IllegalStateException with the cause kept.
        Date date = DateFormat.getDateInstance().parse((String) getValue());
        return date;
      } catch (ParseException ex) {
        throw new IllegalStateException(ObjectEvent.decodeString("") + getValue(), ex);
      }
    }
    throw new IllegalStateException(DefaultParameterComparator.xorDecode(""));
  }

  public List<Integer> getIntegerList(String delimiter) {
    // Unlike the String-list getters there is no instanceof check, so a non-String value fails
    // with ClassCastException rather than IllegalStateException.
    return StringHelper.parseToIntegerList((String) getValue(), delimiter);
  }

  public List<Double> getDoubleList(String delimiter) {
    return StringHelper.parseToDoubleList((String) getValue(), delimiter);
  }

  public List<Boolean> getBooleanList(String delimiter) {
    return StringHelper.parseToBooleanList((String) getValue(), delimiter);
  }

  public List<Integer> getIntegerList() {
    // Uses a default delimiter decoded by DefaultParameterComparator; getBooleanList takes its
    // default from ObjectEvent instead.
    return getIntegerList(DefaultParameterComparator.xorDecode(""));
  }

  public List<Double> getDoubleList() {
    return getDoubleList(DefaultParameterComparator.xorDecode(""));
  }

  public List<Boolean> getBooleanList() {
    return getBooleanList(ObjectEvent.decodeString(""));
  }

  public List<String> getStringList() {
    if (getValue() instanceof String) {
      // The delimiter-less StringHelper overload applies its own splitting rule.
      return StringHelper.parseToStringList((String) getValue());
    }
    throw new IllegalStateException(DefaultParameterComparator.xorDecode("") + getValue());
  }

  public ListParameter(String name, Object value) {
    // The parent constructor stores name and value before the expiry check below, yet a failed
    // check still aborts the whole new expression.
    super(name, value);
    // Refuses to run once the licence has expired
    try {
      Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable(ObjectEvent.decodeString(""));
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public ListParameter(String name) {
    super(name);
    // Refuses to run once the licence has expired
    try {
      Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable(ObjectEvent.decodeString(""));
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
