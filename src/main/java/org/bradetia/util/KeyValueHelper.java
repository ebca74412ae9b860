package org.bradetia.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.measure.Measure;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.lang.Counter;
import org.bradetia.lang.DoubleMeasure;
import org.bradetia.lang.SystemOfUnitsTable;
import org.bradetia.math.dist.util.ConstantDescriptor;
import org.bradetia.math.dist.util.Descriptor;
import org.bradetia.objects.ObjectManager;

/**
 * Typed values in key values (text plus {@link ValueType}): writing values as text, reading
 * them back, and finding key values by key.
 * <p>
 * Text forms: numbers, booleans and strings as by toString; a date as ISO time stamp
 * ({@link DateHelper#formatIsoHiResDate}); a measure as "value unit" or "formula unit"
 * (e.g. {@code 1.5 m}, {@code uniform(1.0, 2.0) m/s}); an enum as "EnumClass:NAME"; a point or
 * vector as "x, y, z"; binary data in base 64; a list as its elements separated by ','
 * (a ',' or '\' in an element escaped by '\'; a POID element written as "poid:" and its string
 * form).
 */
public final class KeyValueHelper {

    private static final String POID_PREFIX = "poid:";

    private KeyValueHelper() {
    }

    // ------------------------------------------------------------------ finding key values

    /** The first key value with the key, or null. */
    public static KeyValue getKeyValueByKey(Collection<? extends KeyValue> keyValues, String key) {
        if (keyValues != null) {
            for (KeyValue kv : keyValues) {
                if (kv != null && key != null && key.equals(kv.getKey())) {
                    return kv;
                }
            }
        }
        return null;
    }

    /** The sub parameter of the nested key value with the key, or null. */
    public static KeyValue getSubParameterByKey(NestedKeyValue nested, String key) {
        return nested == null ? null : getKeyValueByKey(nested.getSubParams(), key);
    }

    /** The key values whose key is one of the keys, in their order. */
    public static List<KeyValue> filterByKeys(Collection<? extends KeyValue> keyValues, Collection<String> keys) {
        List<KeyValue> result = new ArrayList<>();
        if (keyValues != null && keys != null) {
            for (KeyValue kv : keyValues) {
                if (kv != null && keys.contains(kv.getKey())) {
                    result.add(kv);
                }
            }
        }
        return result;
    }

    public static List<KeyValue> filterByKeys(Collection<? extends KeyValue> keyValues, String[] keys) {
        return filterByKeys(keyValues, keys == null ? null : Arrays.asList(keys));
    }

    /**
     * The sub parameters of the nested key value whose key is one of the keys and, when a type
     * is given, that have the type.
     */
    public static List<KeyValue> filterSubParametersByKeys(NestedKeyValue nested, String[] keys, ValueType type) {
        List<KeyValue> result = new ArrayList<>();
        if (nested == null) {
            return result;
        }
        for (KeyValue kv : filterByKeys(nested.getSubParams(), keys)) {
            if (type == null || type == kv.getTypeX()) {
                result.add(kv);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ making key values

    /** A new key value clustered with the owner, named name, with key, type and text value. */
    public static KeyValue createKeyValue(BoundObjectInstance owner, String name, String key, ValueType type, String value) {
        KeyValue kv = ObjectManager.createClusteredObject(KeyValue.class, owner, name);
        kv.setKey(key);
        kv.setTypeX(type);
        kv.setValue(value);
        return kv;
    }

    /** As {@link #createKeyValue}, with the value written as text of the type. */
    public static KeyValue createKeyValueOfType(BoundObjectInstance owner, String name, String key, ValueType type, Object value) {
        return createKeyValue(owner, name, key, type, value == null ? null : getValueOfType(type, value));
    }

    /**
     * A new key value for the value, its type taken from the value. With a counter the key value
     * is named key + "_" + the next count, else by the key.
     */
    public static KeyValue packValue(BoundObjectInstance owner, String key, Object value, Counter counter) {
        ValueType type = getValueType(value);
        String name = counter == null ? key : key + "_" + counter.next();
        return createKeyValueOfType(owner, name, key, type == null ? ValueType.T_STRING : type, value);
    }

    // ------------------------------------------------------------------ types

    /** The value type of the object (null for null). */
    public static ValueType getValueType(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            ValueType element = null;
            for (Object o : (Collection<?>) value) {
                ValueType t = getValueType(o);
                if (t != null) {
                    element = element == null || element == t ? t : ValueType.T_STRING;
                }
            }
            if (element == null) {
                return ValueType.T_STRING_LIST;
            }
            switch (element) {
            case T_INTEGER:
            case T_LONG:
            case T_SHORT:
            case T_BYTE:
                return ValueType.T_INTEGER_LIST;
            case T_DOUBLE:
            case T_FLOAT:
            case T_BIG_DECIMAL:
                return ValueType.T_DOUBLE_LIST;
            case T_BOOLEAN:
                return ValueType.T_BOOLEAN_LIST;
            default:
                return ValueType.T_STRING_LIST;
            }
        }
        return getValueTypeOfClass(value.getClass());
    }

    /** The value type for values of the class (T_STRING for classes without a type of their own). */
    public static ValueType getValueTypeOfClass(Class<?> type) {
        if (type == null) {
            return null;
        }
        if (Boolean.class == type || boolean.class == type) {
            return ValueType.T_BOOLEAN;
        }
        if (Integer.class == type || int.class == type) {
            return ValueType.T_INTEGER;
        }
        if (Long.class == type || long.class == type) {
            return ValueType.T_LONG;
        }
        if (Short.class == type || short.class == type) {
            return ValueType.T_SHORT;
        }
        if (Byte.class == type || byte.class == type) {
            return ValueType.T_BYTE;
        }
        if (Double.class == type || double.class == type) {
            return ValueType.T_DOUBLE;
        }
        if (Float.class == type || float.class == type) {
            return ValueType.T_FLOAT;
        }
        if (BigDecimal.class.isAssignableFrom(type)) {
            return ValueType.T_BIG_DECIMAL;
        }
        if (Character.class == type || char.class == type) {
            return ValueType.T_CHARACTER;
        }
        if (Date.class.isAssignableFrom(type)) {
            return ValueType.T_DATE;
        }
        if (Measure.class.isAssignableFrom(type) || Quantity.class.isAssignableFrom(type)) {
            return ValueType.T_MEASURE;
        }
        if (Enum.class.isAssignableFrom(type)) {
            return ValueType.T_ENUM;
        }
        if (Vector3d.class.isAssignableFrom(type)) {
            return ValueType.T_VECTOR;
        }
        if (Point3d.class.isAssignableFrom(type)) {
            return ValueType.T_POINT;
        }
        if (byte[].class == type) {
            return ValueType.T_BINARY;
        }
        if (Collection.class.isAssignableFrom(type)) {
            return ValueType.T_STRING_LIST;
        }
        return ValueType.T_STRING;
    }

    /** The Java class of the values of the type. */
    public static Class<?> getClassForType(ValueType type) {
        if (type == null) {
            return String.class;
        }
        switch (type) {
        case T_BIG_DECIMAL:
            return BigDecimal.class;
        case T_BINARY:
            return byte[].class;
        case T_BOOLEAN:
            return Boolean.class;
        case T_BYTE:
            return Byte.class;
        case T_CHARACTER:
            return Character.class;
        case T_DATE:
            return TimeStamp.class;
        case T_DOUBLE:
            return Double.class;
        case T_ENUM:
            return Enum.class;
        case T_FLOAT:
            return Float.class;
        case T_INTEGER:
            return Integer.class;
        case T_LONG:
            return Long.class;
        case T_MEASURE:
            return Measure.class;
        case T_POINT:
            return Point3d.class;
        case T_SHORT:
            return Short.class;
        case T_VECTOR:
            return Vector3d.class;
        case T_BOOLEAN_LIST:
        case T_DOUBLE_LIST:
        case T_INTEGER_LIST:
        case T_STRING_LIST:
            return List.class;
        default:
            return String.class;
        }
    }

    /**
     * The Java class of the values of the type; for a measure the measure class that fits the
     * unit of the default value (a unit alone or a measure text), else as
     * {@link #getClassForType(ValueType)}.
     */
    public static Class<?> getClassForType(ValueType type, String defaultValue) {
        if (type == ValueType.T_MEASURE && defaultValue != null && !defaultValue.trim().isEmpty()) {
            Unit<?> unit = unitOf(defaultValue.trim());
            Class<?> c = unit == null ? null : SystemOfUnitsTable.lookUpType(unit);
            if (c != null) {
                return c;
            }
        }
        return getClassForType(type);
    }

    /** Whether the text is a unit alone (e.g. "mm", "m/s"), without a number. */
    public static boolean isUnitSpec(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            return NumberHelper.valueOf(text.trim()) instanceof Unit;
        } catch (ParseException e) {
            return false;
        }
    }

    private static Unit<?> unitOf(String text) {
        try {
            Object o = NumberHelper.valueOf(text);
            if (o instanceof Unit) {
                return (Unit<?>) o;
            }
            if (o instanceof Measure) {
                return ((Measure<?, ?>) o).getUnit();
            }
        } catch (ParseException e) {
            String[] parts = splitMeasure(text);
            if (parts != null) {
                try {
                    return Unit.valueOf(parts[1]);
                } catch (IllegalArgumentException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ value <-> text

    /** The value written as text of the type (see the class comment); null for null. */
    public static String getValueOfType(ValueType type, Object value) {
        if (value == null) {
            return null;
        }
        if (type == null) {
            type = getValueType(value);
        }
        switch (type) {
        case T_DATE:
            if (value instanceof Date) {
                return DateHelper.formatIsoHiResDate((Date) value);
            }
            return value.toString();
        case T_ENUM:
            if (value instanceof Enum) {
                return ((Enum<?>) value).getDeclaringClass().getName() + ":" + ((Enum<?>) value).name();
            }
            return value.toString();
        case T_POINT:
        case T_VECTOR:
            if (value instanceof Tuple3d) {
                Tuple3d t = (Tuple3d) value;
                return t.x + ", " + t.y + ", " + t.z;
            }
            return value.toString();
        case T_BINARY:
            if (value instanceof byte[]) {
                return Base64.getEncoder().encodeToString((byte[]) value);
            }
            return value.toString();
        case T_MEASURE:
            if (value instanceof DoubleMeasure) {
                DoubleMeasure<?> m = (DoubleMeasure<?>) value;
                return m.getValueDescriptor().convertToFormula() + " " + m.getUnit();
            }
            if (value instanceof Measure) {
                Measure<?, ?> m = (Measure<?, ?>) value;
                return m.getValue() + " " + m.getUnit();
            }
            return value.toString();
        case T_BOOLEAN_LIST:
        case T_DOUBLE_LIST:
        case T_INTEGER_LIST:
        case T_STRING_LIST:
            if (value instanceof Collection) {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (Object o : (Collection<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    String s = o instanceof POID ? POID_PREFIX + o : String.valueOf(o);
                    sb.append(s.replace("\\", "\\\\").replace(",", "\\,"));
                }
                return sb.toString();
            }
            return value.toString();
        default:
            return value instanceof POID ? ((POID<?>) value).getFullID() : value.toString();
        }
    }

    /** The value written as text of its own type. */
    public static String getValue(Object value) {
        return getValueOfType(getValueType(value), value);
    }

    /** The typed value of the key value; a nested key value gives the map of its typed sub parameters. */
    public static Object getTypedValue(KeyValue kv) {
        if (kv == null) {
            return null;
        }
        if (kv instanceof NestedKeyValue && kv.getTypeX() == null) {
            return getTypedMapFromKeyValues(((NestedKeyValue) kv).getSubParams());
        }
        return convertType(kv.getTypeX(), kv.getValue(), null);
    }

    /** The value of the key value converted to the class. */
    @SuppressWarnings("unchecked")
    public static <T> T getTypedValue(KeyValue kv, Class<T> requested) {
        return kv == null ? null : (T) convertType(kv.getTypeX(), kv.getValue(), requested);
    }

    /** The value of the key value converted to the class, a measure expressed in the unit. */
    @SuppressWarnings("unchecked")
    public static <T> T getTypedValue(KeyValue kv, Class<T> requested, Unit<?> unit) {
        return kv == null ? null : (T) convertType(kv.getTypeX(), kv.getValue(), requested, unit);
    }

    /** The typed values of the key values by key, in their order. */
    public static Map<String, Object> getTypedMapFromKeyValues(Collection<? extends KeyValue> keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        fillMapFromKeyValues(keyValues, map);
        return map;
    }

    /** Puts the typed values of the key values into the map by key. */
    public static void fillMapFromKeyValues(Collection<? extends KeyValue> keyValues, Map<String, Object> map) {
        if (keyValues != null) {
            for (KeyValue kv : keyValues) {
                if (kv != null) {
                    map.put(kv.getKey(), getTypedValue(kv));
                }
            }
        }
    }

    /** As {@link #convertType(ValueType, Object, Class, Unit)} without unit. */
    public static Object convertType(ValueType type, Object raw, Class<?> requested) {
        return convertType(type, raw, requested, null);
    }

    /**
     * Reads a value of the type from its text (see the class comment) and converts it to the
     * requested class (null: the class of the type; for a measure the model measure class
     * that fits its unit). A value that is no text is converted as it is. A measure requested as
     * number gives its value in the requested unit (or its own unit).
     *
     * @throws IllegalArgumentException when the text cannot be read as the type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convertType(ValueType type, Object raw, Class<?> requested, Unit unit) {
        if (raw == null) {
            return null;
        }
        Object value = raw instanceof String ? parse(type, type == null || type == ValueType.T_STRING || type == ValueType.T_CHARACTER ? (String) raw : ((String) raw).trim(), requested) : raw;
        if (value == null || requested == null || requested.isInstance(value)) {
            if (value instanceof Measure && unit != null && !(requested != null && Measure.class.isAssignableFrom(requested))) {
                return ((Measure) value).doubleValue(unit);
            }
            return value;
        }
        if (value instanceof Measure && (Number.class.isAssignableFrom(requested) || requested.isPrimitive())) {
            Measure m = (Measure) value;
            double d = unit == null ? NumberHelper.asDouble(m) : m.doubleValue(unit);
            return toNumber(d, requested);
        }
        if (value instanceof Number && (Number.class.isAssignableFrom(requested) || requested.isPrimitive())) {
            if (value instanceof Long && requested == long.class) {
                return value;
            }
            return toNumber(((Number) value).doubleValue(), requested);
        }
        if (requested == String.class) {
            return getValueOfType(type, value);
        }
        if (POID.class.isAssignableFrom(requested)) {
            return new POID(value.toString());
        }
        if (requested.isEnum()) {
            String s = value.toString();
            return Enum.valueOf((Class<? extends Enum>) requested, s.substring(s.lastIndexOf(':') + 1));
        }
        if (DoubleMeasure.class.isAssignableFrom(requested) && value instanceof Number) {
            Unit standard = SystemOfUnitsTable.getStandardUnit(requested);
            if (standard != null) {
                return toMeasure((Class<? extends DoubleMeasure>) requested, new DoubleMeasure(((Number) value).doubleValue(), unit != null ? unit : standard));
            }
        }
        throw new IllegalArgumentException("cannot convert " + raw + " (" + type + ") to " + requested.getName());
    }

    private static Object toNumber(double d, Class<?> requested) {
        if (requested == Integer.class || requested == int.class) {
            return (int) Math.round(d);
        }
        if (requested == Long.class || requested == long.class) {
            return Math.round(d);
        }
        if (requested == Short.class || requested == short.class) {
            return (short) Math.round(d);
        }
        if (requested == Byte.class || requested == byte.class) {
            return (byte) Math.round(d);
        }
        if (requested == Float.class || requested == float.class) {
            return (float) d;
        }
        if (requested == BigDecimal.class) {
            return BigDecimal.valueOf(d);
        }
        return d;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object parse(ValueType type, String text, Class<?> requested) {
        if (type == null) {
            type = ValueType.T_STRING;
        }
        try {
            switch (type) {
            case T_STRING:
                return text;
            case T_BOOLEAN:
                return Boolean.valueOf(text);
            case T_INTEGER:
                return text.isEmpty() ? null : Integer.valueOf(text);
            case T_LONG:
                return text.isEmpty() ? null : Long.valueOf(text);
            case T_SHORT:
                return text.isEmpty() ? null : Short.valueOf(text);
            case T_BYTE:
                return text.isEmpty() ? null : Byte.valueOf(text);
            case T_DOUBLE:
                return text.isEmpty() ? null : Double.valueOf(text);
            case T_FLOAT:
                return text.isEmpty() ? null : Float.valueOf(text);
            case T_BIG_DECIMAL:
                return text.isEmpty() ? null : new BigDecimal(text);
            case T_CHARACTER:
                return text.isEmpty() ? null : text.charAt(0);
            case T_DATE:
                try {
                    return DateHelper.parseIsoHiResDate(text);
                } catch (ParseException e) {
                    return DateHelper.parseIsoDate(text);
                }
            case T_ENUM: {
                int colon = text.lastIndexOf(':');
                Class<?> enumClass = requested != null && requested.isEnum() ? requested : null;
                if (enumClass == null && colon > 0) {
                    enumClass = Class.forName(text.substring(0, colon));
                }
                if (enumClass == null || !enumClass.isEnum()) {
                    return text;
                }
                return Enum.valueOf((Class<? extends Enum>) enumClass, text.substring(colon + 1));
            }
            case T_POINT: {
                double[] d = ArraysHelper.toDoubleArray(text);
                return new Point3d(d[0], d[1], d[2]);
            }
            case T_VECTOR: {
                double[] d = ArraysHelper.toDoubleArray(text);
                return new Vector3d(d[0], d[1], d[2]);
            }
            case T_BINARY:
                return Base64.getDecoder().decode(text);
            case T_MEASURE:
                return parseMeasure(text, requested);
            case T_STRING_LIST:
            case T_INTEGER_LIST:
            case T_DOUBLE_LIST:
            case T_BOOLEAN_LIST: {
                List<Object> list = new ArrayList<>();
                for (String s : splitList(text)) {
                    String e = s.trim();
                    switch (type) {
                    case T_INTEGER_LIST:
                        list.add(Integer.valueOf(e));
                        break;
                    case T_DOUBLE_LIST:
                        list.add(Double.valueOf(e));
                        break;
                    case T_BOOLEAN_LIST:
                        list.add(Boolean.valueOf(e));
                        break;
                    default:
                        list.add(s.startsWith(POID_PREFIX) ? new POID(s.substring(POID_PREFIX.length())) : s);
                    }
                }
                return list;
            }
            default:
                return text;
            }
        } catch (ParseException | ClassNotFoundException | RuntimeException e) {
            throw new IllegalArgumentException("cannot read '" + text + "' as " + type, e);
        }
    }

    private static List<String> splitList(String text) {
        List<String> parts = new ArrayList<>();
        if (text.isEmpty()) {
            return parts;
        }
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                cur.append(text.charAt(++i));
            } else if (c == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    /** Splits "formula unit" into formula and unit text; null when there is no unit. */
    private static String[] splitMeasure(String text) {
        int i = 0;
        while (i < text.length() && "+-0123456789.eE".indexOf(text.charAt(i)) >= 0) {
            i++;
        }
        boolean plainNumber = i > 0 && (i == text.length() || Character.isWhitespace(text.charAt(i)));
        int end = Math.max(text.lastIndexOf(')'), text.lastIndexOf('}'));
        if (end >= 0 && !plainNumber) {
            String unit = text.substring(end + 1).trim();
            return new String[] { text.substring(0, end + 1).trim(), unit };
        }
        if (i == 0) {
            return null;
        }
        return new String[] { text.substring(0, i), text.substring(i).trim() };
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object parseMeasure(String text, Class<?> requested) throws ParseException {
        String[] parts = splitMeasure(text);
        if (parts == null) {
            throw new ParseException("not a measure: " + text, 0);
        }
        Unit unit;
        try {
            unit = parts[1].isEmpty() ? Unit.ONE : Unit.valueOf(parts[1]);
        } catch (IllegalArgumentException e) {
            throw new ParseException("unknown unit '" + parts[1] + "' in: " + text, 0);
        }
        DoubleMeasure generic = new DoubleMeasure(parts[0], unit);
        Class<?> target = requested != null && DoubleMeasure.class.isAssignableFrom(requested) && requested != DoubleMeasure.class
                ? requested : SystemOfUnitsTable.lookUpType(unit);
        if (target != null && DoubleMeasure.class.isAssignableFrom(target)) {
            return toMeasure((Class<? extends DoubleMeasure>) target, generic);
        }
        return generic;
    }

    /** The measure as instance of the model measure class, expressed in its standard unit. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static DoubleMeasure toMeasure(Class<? extends DoubleMeasure> type, DoubleMeasure measure) {
        Unit standard = SystemOfUnitsTable.getStandardUnit(type);
        if (standard == null) {
            return measure;
        }
        DoubleMeasure inStandard = measure.to(standard);
        Descriptor d = inStandard.getValueDescriptor();
        try {
            if (d instanceof ConstantDescriptor) {
                return type.getConstructor(double.class).newInstance(inStandard.doubleValue());
            }
            return type.getConstructor(String.class).newInstance(d.convertToFormula());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName() + " from " + measure, e);
        }
    }
}
