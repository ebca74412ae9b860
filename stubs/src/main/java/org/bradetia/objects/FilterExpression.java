package org.bradetia.objects;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.logical.LogicalOperator;

/**
 * Stand-in for the information server: a search filter of the object store. A filter is either a
 * comparison {@code (attribute, operator, value)} or a combination
 * {@code (filter, AND|OR, filter)}. Its text form is LDAP-like (see {@link ExpressionEvaluatorToLdap}
 * and {@link #valueOf(String)}):
 * <pre>
 * (commonName=P*)                     EQUALS; '*' in a text value matches any characters
 * (parents~=&lt;Part:ASSY1—P7&gt;)         CONTAINS; a POID value is written in angle brackets
 * (!(parents~=&lt;Part:ASSY1—P7&gt;))      NOT_CONTAINS
 * (&amp;(a=1)(b=2))  (|(a=1)(b=2))           AND, OR (more than two operands are nested to the left)
 * </pre>
 * Semantics, evaluated on an object of the store ({@link #matches(Object)}):
 * <ul>
 * <li>the attribute is read by its getter ({@code getX()} / {@code isX()}), else through
 * {@link AttributeAccessor#getAttributeValue(String)}; {@code poid} is the object's POID, {@code cn}
 * stands for {@code commonName} and {@code tgisParent} for {@code parents}. An attribute the object
 * does not have is null and matches nothing;</li>
 * <li>EQUALS and CONTAINS on a collection attribute: some element matches (multi-valued attributes
 * as in LDAP); CONTAINS on a text attribute with a text value: the value occurs in it;</li>
 * <li>a POID value matches an object or POID whose POID it {@link POID#matches(POID) matches}
 * (empty parts of the value are wildcards, so {@code poid.maskVKey()} ignores RCID and version);
 * text is compared with the string form; other values by equality or by their string forms.</li>
 * </ul>
 */
public class FilterExpression {

    private static final Logger log = Logger.getLogger(FilterExpression.class);

    private final Object op1;
    private final LogicalOperator operator;
    private final Object op2;

    /**
     * @param op1      the attribute name, or a FilterExpression for AND/OR
     * @param operator the operator
     * @param op2      the value (String, POID, object with a POID, Boolean, Number, Enum ...), or a
     *                 FilterExpression for AND/OR
     * @throws IllegalArgumentException if the operands do not fit the operator
     */
    public FilterExpression(Object op1, LogicalOperator operator, Object op2) {
        this.operator = Objects.requireNonNull(operator, "operator");
        if (isJunction(operator)) {
            if (!(op1 instanceof FilterExpression) || !(op2 instanceof FilterExpression))
                throw new IllegalArgumentException("operator " + operator + " needs two filter expressions, got " + op1 + " and " + op2);
        } else if (!(op1 instanceof String)) {
            throw new IllegalArgumentException("operator " + operator + " needs an attribute name, got " + op1);
        }
        this.op1 = op1;
        this.op2 = op2;
    }

    /**
     * @param operator the operator by its symbol or name: {@code = == equals eq}, {@code ~= contains},
     *                 {@code !~= !contains notContains}, {@code & && and}, {@code | || or}
     *                 (names in any case)
     * @throws IllegalArgumentException for an unknown operator
     */
    public FilterExpression(Object op1, String operator, Object op2) {
        this(op1, toOperator(operator), op2);
    }

    /**
     * A comparison that yields a value of the given result type; the filter of the object store only
     * knows boolean comparisons.
     *
     * @throws IllegalArgumentException if the result type is not Boolean or the operator is unknown
     */
    public FilterExpression(Class<?> resultType, String operator, Object op1, Object op2) {
        this(op1, toOperator(operator), op2);
        if ((resultType != Boolean.class) && (resultType != boolean.class))
            throw new IllegalArgumentException("a filter expression yields Boolean, not " + resultType);
    }

    /**
     * @return the attribute name, or the left filter of AND/OR
     */
    public Object getOp1() {
        return op1;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    /**
     * @return the value, or the right filter of AND/OR
     */
    public Object getOp2() {
        return op2;
    }

    /**
     * Parses the text form written by {@link #toString()}.
     *
     * @throws IllegalArgumentException if the text is no filter
     */
    public static FilterExpression valueOf(String text) {
        Objects.requireNonNull(text, "text");
        Parser p = new Parser(text.trim());
        FilterExpression f = p.filter();
        if (p.pos != p.text.length())
            throw p.error("end of filter expected");
        return f;
    }

    /**
     * @return the text form (LDAP-like, see the class comment)
     */
    @Override
    public String toString() {
        return ExpressionEvaluatorToLdap.evaluateFilterExpression(this);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof FilterExpression) && obj.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Evaluates the filter on an object.
     *
     * @return true if the object passes the filter
     */
    public boolean matches(Object object) {
        if (operator == LogicalOperator.AND)
            return ((FilterExpression) op1).matches(object) && ((FilterExpression) op2).matches(object);
        if (operator == LogicalOperator.OR)
            return ((FilterExpression) op1).matches(object) || ((FilterExpression) op2).matches(object);
        Object value = readAttribute(object, (String) op1);
        if (operator == LogicalOperator.EQUALS)
            return anyElement(value, false);
        if (operator == LogicalOperator.CONTAINS)
            return anyElement(value, true);
        if (operator == LogicalOperator.NOT_CONTAINS)
            return !anyElement(value, true);
        throw new IllegalStateException("operator " + operator + " cannot be evaluated");
    }

    static boolean isJunction(LogicalOperator op) {
        return (op == LogicalOperator.AND) || (op == LogicalOperator.OR);
    }

    static LogicalOperator toOperator(String symbol) {
        String s = (symbol == null) ? "" : symbol.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "=":
            case "==":
            case "eq":
            case "equals":
                return LogicalOperator.EQUALS;
            case "~=":
            case "contains":
                return LogicalOperator.CONTAINS;
            case "!~=":
            case "!contains":
            case "notcontains":
                return LogicalOperator.NOT_CONTAINS;
            case "&":
            case "&&":
            case "and":
                return LogicalOperator.AND;
            case "|":
            case "||":
            case "or":
                return LogicalOperator.OR;
            default:
                throw new IllegalArgumentException("unknown filter operator '" + symbol + "'");
        }
    }

    private boolean anyElement(Object attrValue, boolean contains) {
        if (attrValue == null)
            return false;
        if (attrValue instanceof Collection) {
            for (Object e : (Collection<?>) attrValue) {
                if (valueMatches(e, false))
                    return true;
            }
            return false;
        }
        if (attrValue.getClass().isArray() && !(attrValue instanceof char[])) {
            for (int i = 0; i < Array.getLength(attrValue); i++) {
                if (valueMatches(Array.get(attrValue, i), false))
                    return true;
            }
            return false;
        }
        return valueMatches(attrValue, contains);
    }

    /**
     * Compares one attribute value (or element of a collection attribute) with this filter's value.
     *
     * @param substring for a text attribute and a text value: the value may occur anywhere in it
     */
    private boolean valueMatches(Object attr, boolean substring) {
        Object value = op2;
        if ((attr == null) || (value == null))
            return (attr == null) && (value == null);
        POID<?> attrPOID = poidOf(attr);
        POID<?> valuePOID = poidOf(value);
        if (valuePOID != null)
            return (attrPOID != null) && valuePOID.matches(attrPOID);
        if (value instanceof String) {
            String pattern = (String) value;
            if (attrPOID != null)
                return textMatchesPOID(pattern, attrPOID);
            String text = (attr instanceof Enum) ? ((Enum<?>) attr).name() : String.valueOf(attr);
            return glob(substring ? "*" + pattern + "*" : pattern).matcher(text).matches();
        }
        if (attr.equals(value))
            return true;
        String a = (attr instanceof Enum) ? ((Enum<?>) attr).name() : String.valueOf(attr);
        String v = (value instanceof Enum) ? ((Enum<?>) value).name() : String.valueOf(value);
        return a.equals(v);
    }

    private static boolean textMatchesPOID(String pattern, POID<?> poid) {
        if (glob(pattern).matcher(poid.toString()).matches())
            return true;
        // a POID pattern such as "*/Part:ASSY1—P7@*" (see POID.toLDAPSearchExpr): '*' parts are wildcards
        if (pattern.indexOf(':') > 0) {
            try {
                POID<?> p = new POID<>(pattern.replace("*", ""));
                return p.matches(poid);
            } catch (RuntimeException ex) {
                return false;
            }
        }
        return false;
    }

    private static POID<?> poidOf(Object o) {
        if (o instanceof POID)
            return (POID<?>) o;
        if (o instanceof ObjectInstance)
            return ((ObjectInstance<?>) o).getPOID();
        return null;
    }

    private static Pattern glob(String pattern) {
        StringBuilder re = new StringBuilder();
        int start = 0;
        for (int i = pattern.indexOf('*'); i >= 0; i = pattern.indexOf('*', start)) {
            re.append(Pattern.quote(pattern.substring(start, i))).append(".*");
            start = i + 1;
        }
        re.append(Pattern.quote(pattern.substring(start)));
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /**
     * Reads an attribute of an object for a filter.
     *
     * @return the value, or null if the object has no such attribute
     */
    static Object readAttribute(Object object, String attrName) {
        if ((object == null) || (attrName == null) || attrName.isEmpty())
            return null;
        if (attrName.equalsIgnoreCase("poid"))
            return poidOf(object);
        String name = attrName.equals("cn") ? "commonName" : attrName.equals("tgisParent") ? "parents" : attrName;
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method m = object.getClass().getMethod(prefix + cap);
                if (m.getParameterCount() == 0) {
                    m.setAccessible(true);
                    return m.invoke(object);
                }
            } catch (NoSuchMethodException ex) {
                // try the next form
            } catch (IllegalAccessException | RuntimeException ex) {
                log.debug("cannot read attribute " + name + " of " + object + ": " + ex);
                return null;
            } catch (InvocationTargetException ex) {
                log.debug("cannot read attribute " + name + " of " + object + ": " + ex.getCause());
                return null;
            }
        }
        if (object instanceof AttributeAccessor) {
            try {
                return ((AttributeAccessor) object).getAttributeValue(name);
            } catch (RuntimeException ex) {
                return null;
            }
        }
        return null;
    }

    /** parser of the text form */
    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("malformed filter expression at position " + pos + " (" + what + "): " + text);
        }

        void expect(char c) {
            skipBlanks();
            if ((pos >= text.length()) || (text.charAt(pos) != c))
                throw error("'" + c + "' expected");
            pos++;
        }

        void skipBlanks() {
            while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        FilterExpression filter() {
            expect('(');
            skipBlanks();
            if (pos >= text.length())
                throw error("filter expected");
            char c = text.charAt(pos);
            FilterExpression result;
            if ((c == '&') || (c == '|')) {
                pos++;
                LogicalOperator op = (c == '&') ? LogicalOperator.AND : LogicalOperator.OR;
                result = filter();
                skipBlanks();
                int n = 1;
                while ((pos < text.length()) && (text.charAt(pos) == '(')) {
                    result = new FilterExpression(result, op, filter());
                    n++;
                    skipBlanks();
                }
                if (n < 2)
                    throw error("'" + c + "' needs at least two filters");
            } else if (c == '!') {
                pos++;
                FilterExpression inner = filter();
                if (inner.getOperator() != LogicalOperator.CONTAINS)
                    throw error("only (!(attribute~=value)) can be negated");
                result = new FilterExpression(inner.getOp1(), LogicalOperator.NOT_CONTAINS, inner.getOp2());
            } else {
                result = comparison();
            }
            expect(')');
            return result;
        }

        FilterExpression comparison() {
            int start = pos;
            while ((pos < text.length()) && ("=~()".indexOf(text.charAt(pos)) < 0))
                pos++;
            String attr = text.substring(start, pos).trim();
            if (attr.isEmpty())
                throw error("attribute name expected");
            LogicalOperator op;
            if (text.startsWith("~=", pos)) {
                op = LogicalOperator.CONTAINS;
                pos += 2;
            } else if (text.startsWith("=", pos)) {
                op = LogicalOperator.EQUALS;
                pos += 1;
            } else {
                throw error("'=' or '~=' expected");
            }
            start = pos;
            while ((pos < text.length()) && (text.charAt(pos) != ')')) {
                if (text.charAt(pos) == '(')
                    throw error("unescaped '(' in value");
                pos++;
            }
            String raw = text.substring(start, pos);
            Object value;
            if (raw.startsWith("<") && raw.endsWith(">") && (raw.length() >= 2))
                value = new POID<>(ExpressionEvaluatorToLdap.unescape(raw.substring(1, raw.length() - 1)));
            else
                value = ExpressionEvaluatorToLdap.unescape(raw);
            return new FilterExpression(attr, op, value);
        }
    }
}
