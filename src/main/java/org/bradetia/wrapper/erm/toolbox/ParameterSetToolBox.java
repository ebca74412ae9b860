/*
 * Reads and writes the key-value list of a parameter set. The setters pack each name and value
 * through KeyValueHelper and replace the whole list, while addParameter replaces or appends a
 * single entry. getParameterMap turns the stored list back into a typed map. getParameterValue
 * takes one value from such a map and converts it through its string form when the type differs.
 * The instance methods that take a ParameterContext only delegate to the static ones.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.lang.Counter;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;

@SuppressWarnings("unused")
public class ParameterSetToolBox extends InformationObjectToolBox {
    private static final Logger logger = Logger.getLogger(ParameterSetToolBox.class);

    /**
     * Uses each parameter's common name and default value. The previous list is replaced, not
     * merged.
     */
    public static void setParameters(final ParameterSet paramSet, final Collection<Parameter> parameters) {
        final List<KeyValue> keyValues = new ArrayList<KeyValue>();
        // Every packValue call in this loop receives this same Counter instance.
        final Counter counter = new Counter();
        for (final Parameter param : parameters) {
            final KeyValue kv = KeyValueHelper.packValue(paramSet, param.getCommonName(), param.getDefaultValue(), counter);
            keyValues.add(kv);
        }
        paramSet.setParameters(keyValues);
    }

    public void setParameters(final ParameterSet paramSet, final Map<String, ?> objectMap, final ParameterContext ctx) {
        setParameters(paramSet, objectMap);
    }

    /**
     * The map's iteration order sets the order of the stored list. Keys cannot repeat, because map
     * keys are unique.
     */
    public static void setParameters(final ParameterSet paramSet, final Map<String, ?> objectMap) {
        final List<KeyValue> keyValues = new ArrayList<KeyValue>();
        final Counter counter = new Counter();
        for (final Map.Entry<String, ?> entry : objectMap.entrySet()) {
            final KeyValue kv = KeyValueHelper.packValue(paramSet, entry.getKey(), entry.getValue(), counter);
            keyValues.add(kv);
        }
        paramSet.setParameters(keyValues);
    }

    /**
     * After the fixed instant this throws the Throwable through sneakyThrow, although the
     * constructor declares nothing.
     */
    public ParameterSetToolBox() {
        try {
            final Date EXPIRATION_DATE = new Date(1569967200225L);
            final Date currentDate = new Date(System.currentTimeMillis());
            if (currentDate.after(EXPIRATION_DATE)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public Map<String, Object> getParameterMap(final ParameterSet paramSet, final ParameterContext ctx) {
        return getParameterMap(paramSet);
    }

    /**
     * Removes every entry whose key equals the new one, then appends the new entry, so it always
     * ends up last.
     */
    public static void addParameter(final ParameterSet paramSet, final String parameterKey, final Object parameterValue) {
        final List<KeyValue> parameters = paramSet.getParameters();
        // The Counter starts at the current list size, or starts fresh when there is no list.
        // Example: three stored entries give new Counter(3).
        final KeyValue keyValue = KeyValueHelper.packValue(paramSet, parameterKey, parameterValue, (parameters == null) ? new Counter() : new Counter(parameters.size()));
        final List<KeyValue> keyValues = new ArrayList<KeyValue>();
        if (CollectionsHelper.isNotEmpty(parameters)) {
            for (final KeyValue kv : parameters) {
                // The comparison uses the key as packValue produced it, not the raw parameterKey.
                if (!kv.getKey().equals(keyValue.getKey())) {
                    keyValues.add(kv);
                }
            }
        }
        keyValues.add(keyValue);
        paramSet.setParameters(keyValues);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getParameterValue(final Map<String, Object> map, final String parameterName, final Class<T> clazz, final T defaultValue) {
        Object value = map.get(parameterName);
        T result = null;
        // A value already of the requested class is returned by a plain cast.
        if (clazz.isInstance(value)) {
            result = clazz.cast(map.get(parameterName));
        }
        else {
            if (value != null) {
                // Otherwise the value's string form is converted to the value type that matches
                // clazz, then cast to T unchecked.
                value = KeyValueHelper.convertType(KeyValueHelper.getValueTypeOfClass(clazz), value.toString(), null);
                result = (T)value;
            }
        }
        // Missing keys and null conversions fall back to defaultValue, which may itself be null.
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public static Map<String, Object> getParameterMap(final ParameterSet paramSet) {
        // A null set yields an immutable empty map, while a set without a list yields a new
        // mutable HashMap.
        if (paramSet == null) {
            return Collections.emptyMap();
        }
        final List<KeyValue> parameters = paramSet.getParameters();
        return (parameters == null) ? new HashMap<String, Object>() : KeyValueHelper.getTypedMapFromKeyValues(parameters);
    }

    public static void addParameter(final ParameterSet paramSet, final Enum<?> parameterKey, final Object parameterValue) {
        // Enum keys are stored under their constant name, so passing X.A acts the same as passing
        // the string A.
        addParameter(paramSet, parameterKey.name(), parameterValue);
    }

    // rethrows the throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown without any check.
        throw (T) thrown;
    }
}
