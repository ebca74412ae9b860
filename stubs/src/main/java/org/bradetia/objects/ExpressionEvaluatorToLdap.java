package org.bradetia.objects;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Stand-in for the information server: writes a {@link FilterExpression} in its LDAP-like text
 * form, which {@link FilterExpression#valueOf(String)} reads back. Values are escaped as in
 * RFC 4515 ({@code \28 \29 \5c \00} for '(' ')' '\' NUL; a leading '&lt;' of a text value as
 * {@code \3c}); '*' in a text value stays a wildcard. A POID value (or an object, by its POID) is
 * written as {@code <string form of the POID>}.
 */
public final class ExpressionEvaluatorToLdap {

    private ExpressionEvaluatorToLdap() {
    }

    /**
     * @return the text form of the filter
     */
    public static String evaluateFilterExpression(FilterExpression filter) {
        StringBuilder sb = new StringBuilder();
        write(filter, sb);
        return sb.toString();
    }

    private static void write(FilterExpression f, StringBuilder sb) {
        LogicalOperator op = f.getOperator();
        if (FilterExpression.isJunction(op)) {
            sb.append('(').append((op == LogicalOperator.AND) ? '&' : '|');
            write((FilterExpression) f.getOp1(), sb);
            write((FilterExpression) f.getOp2(), sb);
            sb.append(')');
        } else if (op == LogicalOperator.NOT_CONTAINS) {
            sb.append("(!");
            writeComparison(f, "~=", sb);
            sb.append(')');
        } else {
            writeComparison(f, (op == LogicalOperator.CONTAINS) ? "~=" : "=", sb);
        }
    }

    private static void writeComparison(FilterExpression f, String symbol, StringBuilder sb) {
        sb.append('(').append(escape((String) f.getOp1(), false)).append(symbol);
        Object value = f.getOp2();
        if (value instanceof ObjectInstance)
            value = ((ObjectInstance<?>) value).getPOID();
        if (value instanceof POID)
            sb.append('<').append(escape(value.toString(), false)).append('>');
        else if (value instanceof Enum)
            sb.append(escape(((Enum<?>) value).name(), true));
        else if (value != null)
            sb.append(escape(String.valueOf(value), true));
        sb.append(')');
    }

    private static String escape(String s, boolean textValue) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\\':
                    sb.append("\\5c");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                case '<':
                    sb.append(textValue && (i == 0) ? "\\3c" : "<");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Resolves the {@code \hh} escapes (hex code of a character below 256).
     */
    static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '\\') && (i + 2 < s.length()) && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
