package org.bradetia.math.dist.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.bradetia.math.dist.DistributionParameters.DistributionType;

/**
 * Describes the value of a measure: a constant, a distribution or a state dependent value.
 * Each descriptor has a formula text, and {@link #parse(String)} reads such a text back:
 * <ul>
 * <li>a constant is a plain number: {@code 12.5}</li>
 * <li>a distribution is its type name with its parameters: {@code uniform(1.0, 2.0)},
 * {@code triangular(1.0, 1.5, 2.0)} (lower limit, mode, upper limit)</li>
 * <li>a state dependent value lists a formula per state name:
 * {@code {CUT=uniform(1.0, 2.0); WELD=3.0}}</li>
 * </ul>
 */
public abstract class Descriptor {

    /** The formula text of this descriptor, readable by {@link #parse(String)}. */
    public abstract String convertToFormula();

    /** A copy of this descriptor whose numbers are mapped by the operator (e.g. a unit change). */
    public abstract Descriptor convert(DoubleUnaryOperator operator);

    @Override
    public String toString() {
        return convertToFormula();
    }

    /**
     * Reads a formula text.
     *
     * @throws IllegalArgumentException when the text is no valid formula
     */
    public static Descriptor parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("empty formula");
        }
        String f = formula.trim();
        if (f.startsWith("{")) {
            if (!f.endsWith("}")) {
                throw new IllegalArgumentException("unclosed state list in formula: " + formula);
            }
            Map<String, Descriptor> values = new LinkedHashMap<>();
            for (String entry : splitTopLevel(f.substring(1, f.length() - 1), ';')) {
                if (entry.trim().isEmpty()) {
                    continue;
                }
                int eq = entry.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("state entry without '=' in formula: " + formula);
                }
                values.put(entry.substring(0, eq).trim(), parse(entry.substring(eq + 1)));
            }
            return new StateDependentValueDescriptor(values);
        }
        int open = f.indexOf('(');
        if (open > 0) {
            if (!f.endsWith(")")) {
                throw new IllegalArgumentException("unclosed parameter list in formula: " + formula);
            }
            String name = f.substring(0, open).trim();
            List<Double> params = new ArrayList<>();
            for (String p : splitTopLevel(f.substring(open + 1, f.length() - 1), ',')) {
                params.add(toNumber(p, formula));
            }
            DistributionType type;
            try {
                type = DistributionType.valueOf(name);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("unknown distribution '" + name + "' in formula: " + formula, e);
            }
            switch (type) {
            case uniform:
                requireCount(params, 2, formula);
                UniformDistributionDescriptor udd = new UniformDistributionDescriptor();
                udd.setMin(params.get(0));
                udd.setMax(params.get(1));
                return udd;
            case triangular:
                requireCount(params, 3, formula);
                TriangularDistributionDescriptor tdd = new TriangularDistributionDescriptor();
                tdd.setA(params.get(0));
                tdd.setMean(params.get(1));
                tdd.setB(params.get(2));
                return tdd;
            default:
                throw new IllegalArgumentException("distribution '" + name + "' is not supported in formulas: " + formula);
            }
        }
        return new ConstantDescriptor(toNumber(f, formula));
    }

    private static void requireCount(List<Double> params, int count, String formula) {
        if (params.size() != count) {
            throw new IllegalArgumentException("expected " + count + " parameters in formula: " + formula);
        }
    }

    private static double toNumber(String s, String formula) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number '" + s.trim() + "' in formula: " + formula, e);
        }
    }

    /** Splits at the separator where it is not nested in brackets or braces. */
    static List<String> splitTopLevel(String s, char separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '{') {
                depth++;
            } else if (c == ')' || c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Formats a number for a formula, independent of the default locale. */
    static String format(double value) {
        return String.format(Locale.ROOT, "%s", Double.toString(value));
    }
}
