package org.bradetia.util;

/**
 * Conversions between number arrays and their text form.
 */
public final class ArraysHelper {

    private ArraysHelper() {
    }

    /**
     * Reads numbers separated by commas, semicolons or white space; enclosing brackets are
     * ignored ("[1.0, 2.0, 3.0]", "1 2 3"). Null gives null.
     *
     * @throws NumberFormatException when a part is no number
     */
    public static double[] toDoubleArray(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("(") && s.endsWith(")")) || (s.startsWith("{") && s.endsWith("}"))) {
            s = s.substring(1, s.length() - 1);
        }
        return StringHelper.parseToDoubleList(s, ",; \t\n\r\f").stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** The numbers as doubles; a null element becomes 0. Null gives null. */
    public static double[] toDoubleArray(Number[] values) {
        if (values == null) {
            return null;
        }
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? 0.0 : values[i].doubleValue();
        }
        return result;
    }

    public static Double[] toDoubleObjectArray(double[] values) {
        if (values == null) {
            return null;
        }
        Double[] result = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i];
        }
        return result;
    }
}
