package org.bradetia.util.logical;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.NumberHelper;

/**
 * Evaluates a logical term {@code left OPERATOR right}.
 */
public final class LogicalTerm {

    private LogicalTerm() {
    }

    /**
     * Evaluates the term.
     * <ul>
     * <li>AND / OR: the operands are Booleans (null is false).</li>
     * <li>EQUALS: equal values; a POID compares with a POID or with an object's POID, where the
     * empty fields of a POID act as wildcards ({@link POID#matches(POID)}).</li>
     * <li>CONTAINS: the left operand (a collection, array, the keys of a map, or a text) holds
     * the right operand, each element of it when the right operand is a collection or array;
     * elements are compared as for EQUALS. A null left operand holds nothing.</li>
     * <li>NOT_CONTAINS: not CONTAINS.</li>
     * </ul>
     */
    public static boolean eval(Object left, LogicalOperator operator, Object right) {
        switch (operator) {
        case AND:
            return isTrue(left) && isTrue(right);
        case OR:
            return isTrue(left) || isTrue(right);
        case EQUALS:
            return valueEquals(left, right);
        case CONTAINS:
            return contains(left, right);
        case NOT_CONTAINS:
            return !contains(left, right);
        default:
            throw new IllegalArgumentException("unknown operator " + operator);
        }
    }

    private static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o);
    }

    private static boolean valueEquals(Object a, Object b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        if (a instanceof POID || b instanceof POID) {
            POID<?> pa = toPOID(a);
            POID<?> pb = toPOID(b);
            if (pa == null || pb == null) {
                return false;
            }
            return pa.equals(pb) || pa.matches(pb) || pb.matches(pa);
        }
        if (a instanceof Number && b instanceof Number) {
            return NumberHelper.valueEquals((Number) a, (Number) b);
        }
        return false;
    }

    private static POID<?> toPOID(Object o) {
        if (o instanceof POID) {
            return (POID<?>) o;
        }
        if (o instanceof ObjectInstance) {
            return ((ObjectInstance<?>) o).getPOID();
        }
        return null;
    }

    private static boolean contains(Object container, Object item) {
        if (container == null) {
            return false;
        }
        if (container instanceof CharSequence) {
            if (item instanceof Collection || (item != null && item.getClass().isArray())) {
                for (Object i : toList(item)) {
                    if (i == null || !container.toString().contains(i.toString())) {
                        return false;
                    }
                }
                return true;
            }
            return item != null && container.toString().contains(item.toString());
        }
        List<Object> elements = toList(container);
        if (item instanceof Collection || (item != null && item.getClass().isArray())) {
            for (Object i : toList(item)) {
                if (!containsElement(elements, i)) {
                    return false;
                }
            }
            return true;
        }
        return containsElement(elements, item);
    }

    private static boolean containsElement(List<Object> elements, Object item) {
        for (Object e : elements) {
            if (valueEquals(e, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> toList(Object o) {
        List<Object> list = new ArrayList<>();
        if (o instanceof Collection) {
            list.addAll((Collection<?>) o);
        } else if (o instanceof Map) {
            list.addAll(((Map<?, ?>) o).keySet());
        } else if (o != null && o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                list.add(Array.get(o, i));
            }
        } else {
            list.add(o);
        }
        return list;
    }
}
