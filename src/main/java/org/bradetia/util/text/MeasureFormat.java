package org.bradetia.util.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.Unit;

/**
 * Reads and writes measures in one unit, e.g. a duration in hours.
 * <p>
 * Parsing reads a number ('.' as decimal point, optional exponent) and an optional unit after it
 * (JScience unit symbols, e.g. "h", "min", "ms"). Without a unit the number is in the unit of
 * the format; a value in another (compatible) unit is converted into it. The result is a
 * {@link Measure} with a Double value in the unit of the format: "1.5" and "90 min" both give
 * 1.5 h with the format of {@code NonSI.HOUR}.
 * <p>
 * Formatting writes a Measure (converted into the unit of the format) or a Number (taken to be
 * in that unit) as "value unit".
 */
public class MeasureFormat extends Format {

    private static final long serialVersionUID = 1L;

    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private final Unit<?> unit;

    private MeasureFormat(Unit<?> unit) {
        this.unit = unit;
    }

    /**
     * @param unit the unit of the values read and written
     * @return a format for measures in the unit
     */
    public static MeasureFormat getInstance(Unit<?> unit) {
        if (unit == null) {
            throw new IllegalArgumentException("no unit");
        }
        return new MeasureFormat(unit);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        double value;
        if (obj instanceof Measure) {
            Measure m = (Measure) obj;
            try {
                value = m.getUnit().getConverterTo(unit).convert(((Number) m.getValue()).doubleValue());
            } catch (ConversionException | ClassCastException e) {
                throw new IllegalArgumentException("cannot write " + obj + " in " + unit, e);
            }
        } else if (obj instanceof Number) {
            value = ((Number) obj).doubleValue();
        } else {
            throw new IllegalArgumentException("not a measure: " + obj);
        }
        return toAppendTo.append(value).append(' ').append(unit);
    }

    /**
     * Reads a measure from the text at the position. On success the position moves after the
     * text read; on failure the error index is set and null is returned.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        int start = pos.getIndex();
        String text = source.substring(start);
        int lead = text.length() - text.stripLeading().length();
        Matcher m = NUMBER.matcher(text);
        m.region(lead, text.length());
        if (!m.lookingAt()) {
            pos.setErrorIndex(start + lead);
            return null;
        }
        double value = Double.parseDouble(m.group());
        String rest = text.substring(m.end()).trim();
        if (!rest.isEmpty()) {
            Unit parsed;
            try {
                parsed = Unit.valueOf(rest);
            } catch (IllegalArgumentException e) {
                pos.setErrorIndex(start + m.end());
                return null;
            }
            if (!parsed.isCompatible(unit)) {
                pos.setErrorIndex(start + m.end());
                return null;
            }
            value = parsed.getConverterTo(unit).convert(value);
        }
        pos.setIndex(source.length());
        return Measure.valueOf(value, (Unit) unit);
    }

    @Override
    public Object parseObject(String source) throws ParseException {
        if (source == null) {
            throw new ParseException("no text", 0);
        }
        ParsePosition pos = new ParsePosition(0);
        Object result = parseObject(source, pos);
        if (result == null) {
            throw new ParseException("not a measure in " + unit + ": " + source, pos.getErrorIndex());
        }
        return result;
    }
}
