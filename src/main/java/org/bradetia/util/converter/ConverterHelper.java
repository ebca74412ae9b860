package org.bradetia.util.converter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javax.measure.Measure;
import javax.measure.converter.ConversionException;
import javax.measure.unit.Unit;
import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.util.DateHelper;
import org.bradetia.util.KeyValueHelper;

/**
 * Writes values as text and reads them back, with a format and a converter spec.
 * <p>
 * Converter spec (may be null or empty):
 * <ul>
 * <li>the name of a class that implements {@link Converter}: the converter writes/reads the text;</li>
 * <li>a POID mask spec ({@link POIDFormatter}, e.g. {@code POID_ONLY_OBJECTNAME}): a POID or an
 * object is written as (a part of) its POID;</li>
 * <li>a unit (e.g. "mm"): a measure is written as its number in that unit, a '\u00b0' in the format
 * standing for the unit ("#0.00 \u00b0" writes "12.00 mm"); text is read as a number in that unit.</li>
 * </ul>
 * Format (may be null or empty): with a '%' a {@link String#format} pattern (e.g. "%s"),
 * otherwise a {@link DecimalFormat} pattern for numbers (e.g. "#0.00"; also each coordinate of
 * points, vectors and bounding boxes, and the number of a measure) or a
 * {@link SimpleDateFormat} pattern for dates. Numbers are written with '.' as decimal point.
 * <p>
 * Without format: a date as ISO time stamp, a measure as "value unit", a point or vector as
 * "x, y, z", a bounding box as "(lower) - (upper)", a collection as its elements separated by
 * ", ", a POID in its string form, anything else by toString. Text is read as
 * {@link KeyValueHelper#convertType} reads the text of a key value of the class (text for String
 * or Object as it is).
 */
public final class ConverterHelper {

    private static final Pattern CLASS_NAME = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)+");

    private ConverterHelper() {
    }

    /**
     * Writes a value as text.
     *
     * @param type the class the value is written as; null: the class of the value
     * @param value the value; null gives ""
     * @param format the format, or null
     * @param converterSpec the converter spec, or null
     * @throws IllegalArgumentException if the value cannot be written with the format or spec
     */
    public static String objectToString(Class<?> type, Object value, String format, String converterSpec) {
        if (value == null) {
            return "";
        }
        Object v = value;
        Class<?> t = type != null ? type : value.getClass();
        if (converterSpec != null && !converterSpec.trim().isEmpty()) {
            String spec = converterSpec.trim();
            if (POIDFormatter.getMask(spec) != null) {
                v = POIDFormatter.format(value, spec);
                t = String.class;
            } else if (converterClass(spec) != null) {
                v = newConverter(converterClass(spec)).getAsString(value);
                t = String.class;
            } else {
                v = toNumberInUnit(value, toUnit(spec));
                t = Double.class;
                format = format == null ? null : format.replace("\u00b0", spec);
            }
            if (v == null) {
                return "";
            }
        }
        return format(t, v, format);
    }

    /**
     * Reads a value from text.
     *
     * @param type the class of the value
     * @param format the format, or null
     * @param converterSpec the converter spec, or null
     * @param text the text; null gives null
     * @param args arguments for the constructor of a converter named by the spec (none: the
     *        no-arg constructor)
     * @throws IllegalArgumentException if the text cannot be read as the class
     * @throws UnsupportedOperationException if the spec is a POID mask (it cannot be read back)
     */
    @SuppressWarnings("unchecked")
    public static <T> T stringToObject(Class<T> type, String format, String converterSpec, String text, Object... args) {
        if (text == null) {
            return null;
        }
        if (converterSpec != null && !converterSpec.trim().isEmpty()) {
            String spec = converterSpec.trim();
            if (POIDFormatter.getMask(spec) != null) {
                throw new UnsupportedOperationException("a masked POID cannot be read back: " + spec);
            }
            if (converterClass(spec) != null) {
                Object o = newConverter(converterClass(spec), args).getAsObject(text);
                return (T) KeyValueHelper.convertType(KeyValueHelper.getValueType(o), o, type);
            }
            Unit<?> unit = toUnit(spec);
            Number n = parseNumber(text, format == null ? null : format.replace("\u00b0", spec));
            return (T) KeyValueHelper.convertType(ValueType.T_MEASURE, n.doubleValue() + " " + unit, type, unit);
        }
        if (format != null && !format.isEmpty() && format.indexOf('%') < 0) {
            if (type != null && Date.class.isAssignableFrom(type)) {
                try {
                    Date d = new SimpleDateFormat(format).parse(text.trim());
                    return (T) KeyValueHelper.convertType(ValueType.T_DATE, d, type);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date (" + format + "): " + text, e);
                }
            }
            if (type != null && (Number.class.isAssignableFrom(type) || type.isPrimitive())) {
                return (T) KeyValueHelper.convertType(ValueType.T_DOUBLE, parseNumber(text, format), type);
            }
        }
        if (type == String.class || type == CharSequence.class || type == Object.class) {
            return (T) text;
        }
        return (T) KeyValueHelper.convertType(KeyValueHelper.getValueTypeOfClass(type), text, type);
    }

    // ------------------------------------------------------------------ writing

    private static String format(Class<?> type, Object value, String format) {
        if (format == null || format.isEmpty()) {
            return plain(value);
        }
        if (format.indexOf('%') >= 0) {
            return String.format(Locale.ROOT, format, value);
        }
        if (value instanceof Collection) {
            StringJoiner sj = new StringJoiner(", ");
            for (Object o : (Collection<?>) value) {
                sj.add(o == null ? "" : format(o.getClass(), o, format));
            }
            return sj.toString();
        }
        if (value instanceof Date || Date.class.isAssignableFrom(type)) {
            return value instanceof Date ? new SimpleDateFormat(format).format((Date) value) : plain(value);
        }
        DecimalFormat df = decimalFormat(format);
        if (value instanceof Number) {
            return df.format(value);
        }
        if (value instanceof Measure) {
            Measure<?, ?> m = (Measure<?, ?>) value;
            Object v = m.getValue();
            return (v instanceof Number ? df.format(v) : String.valueOf(v)) + " " + m.getUnit();
        }
        if (value instanceof Tuple3d) {
            return coordinates((Tuple3d) value, df);
        }
        if (value instanceof BoundingBox) {
            return boundingBox((BoundingBox) value, df);
        }
        return plain(value);
    }

    private static String plain(Object value) {
        if (value instanceof Date) {
            return DateHelper.formatIsoHiResDate((Date) value);
        }
        if (value instanceof Tuple3d) {
            return coordinates((Tuple3d) value, null);
        }
        if (value instanceof BoundingBox) {
            return boundingBox((BoundingBox) value, null);
        }
        if (value instanceof Measure) {
            Measure<?, ?> m = (Measure<?, ?>) value;
            return m.getValue() + " " + m.getUnit();
        }
        if (value instanceof POID) {
            return ((POID<?>) value).getFullID();
        }
        if (value instanceof Collection) {
            StringJoiner sj = new StringJoiner(", ");
            for (Object o : (Collection<?>) value) {
                sj.add(o == null ? "" : plain(o));
            }
            return sj.toString();
        }
        return String.valueOf(value);
    }

    private static String coordinates(Tuple3d t, DecimalFormat df) {
        if (df == null) {
            return t.x + ", " + t.y + ", " + t.z;
        }
        return df.format(t.x) + ", " + df.format(t.y) + ", " + df.format(t.z);
    }

    private static String boundingBox(BoundingBox box, DecimalFormat df) {
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        box.getLower(lower);
        box.getUpper(upper);
        return "(" + coordinates(lower, df) + ") - (" + coordinates(upper, df) + ")";
    }

    private static DecimalFormat decimalFormat(String pattern) {
        try {
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a number format: " + pattern, e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Double toNumberInUnit(Object value, Unit unit) {
        if (value instanceof Measure) {
            try {
                return ((Measure) value).doubleValue(unit);
            } catch (ConversionException e) {
                throw new IllegalArgumentException("cannot express " + value + " in " + unit, e);
            }
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new IllegalArgumentException("not a measure: " + value);
    }

    // ------------------------------------------------------------------ reading

    private static Number parseNumber(String text, String format) {
        String s = text.trim();
        if (format != null && !format.isEmpty() && format.indexOf('%') < 0) {
            ParsePosition pos = new ParsePosition(0);
            Number n = decimalFormat(format).parse(s, pos);
            if (n == null || pos.getIndex() == 0) {
                throw new IllegalArgumentException("not a number (" + format + "): " + text);
            }
            return n;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text, e);
        }
    }

    // ------------------------------------------------------------------ specs

    private static Unit<?> toUnit(String spec) {
        try {
            return Unit.valueOf(spec);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("converter spec is neither converter class, POID mask nor unit: " + spec, e);
        }
    }

    /** @return the class named by the spec if it is the name of a loadable class, else null */
    private static Class<?> converterClass(String spec) {
        if (!CLASS_NAME.matcher(spec).matches()) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(spec, true, loader != null ? loader : ConverterHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(spec);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    /** a new instance of the converter class; the constructor with as many parameters as args */
    private static Converter newConverter(Class<?> c, Object... args) {
        String className = c.getName();
        if (!Converter.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(className + " is no " + Converter.class.getName());
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Constructor<?> ctor : c.getConstructors()) {
            if (ctor.getParameterCount() != a.length) {
                continue;
            }
            try {
                return (Converter) ctor.newInstance(a);
            } catch (IllegalArgumentException e) {
                // arguments do not fit this constructor: try the next one
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("cannot create converter " + className + ": " + cause.getMessage(), cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create converter " + className, e);
            }
        }
        throw new IllegalArgumentException("no public constructor of " + className + " for " + a.length + " arguments");
    }
}
