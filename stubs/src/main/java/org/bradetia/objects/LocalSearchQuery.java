package org.bradetia.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * Stand-in for the information server: a search in memory, over the objects of an
 * {@link ObjectSetRegistry} (the current one if none is given), with a {@link FilterExpression}.
 * A text value {@code $1}, {@code $2}, ... of the filter is a parameter bound by position
 * ({@link #executeWithArrayGeneric}), a text value {@code $name} one bound by name
 * ({@link #executeWithMapGeneric}).
 */
public class LocalSearchQuery {

    protected static final Logger logger = Logger.getLogger(LocalSearchQuery.class);

    private final ObjectSetRegistry registry;
    private FilterExpression rootExpression;

    public LocalSearchQuery(ObjectSetRegistry registry) {
        this(registry, null);
    }

    /**
     * @param registry       the registry searched; null for the current registry at execution
     * @param rootExpression the filter; null finds all objects
     */
    public LocalSearchQuery(ObjectSetRegistry registry, FilterExpression rootExpression) {
        this.registry = registry;
        this.rootExpression = rootExpression;
    }

    /**
     * @return the objects (not proxies) of the result type that pass the filter
     */
    protected List<Object> executeGeneric(Class<?> resultType) {
        return search(resultType, rootExpression);
    }

    /**
     * @param args the values of the parameters {@code $1, $2, ...}
     */
    protected List<Object> executeWithArrayGeneric(Class<?> resultType, Object[] args) {
        return search(resultType, bind(rootExpression, name -> {
            int i = Integer.parseInt(name) - 1;
            if ((args == null) || (i < 0) || (i >= args.length))
                throw new IllegalArgumentException("no value for parameter $" + name);
            return args[i];
        }));
    }

    /**
     * @param parameters the values of the parameters {@code $name}
     */
    protected List<Object> executeWithMapGeneric(Class<?> resultType, Map<?, ?> parameters) {
        return search(resultType, bind(rootExpression, name -> {
            if ((parameters == null) || !parameters.containsKey(name))
                throw new IllegalArgumentException("no value for parameter $" + name);
            return parameters.get(name);
        }));
    }

    private List<Object> search(Class<?> resultType, FilterExpression filter) {
        ObjectSetRegistry r = (registry != null) ? registry : ObjectSetRegistry.getCurrentRegistry();
        List<Object> result = new ArrayList<>();
        if (r == null)
            return result;
        for (EarlyBoundObject o : r.lookupAll(new POID<>("", "", "", ""))) {
            if (!o.isProxy() && resultType.isInstance(o) && ((filter == null) || filter.matches(o)))
                result.add(o);
        }
        logger.debug("local search " + filter + " found " + result.size() + " objects");
        return result;
    }

    private static FilterExpression bind(FilterExpression f, java.util.function.Function<String, Object> values) {
        if (f == null)
            return null;
        if (FilterExpression.isJunction(f.getOperator()))
            return new FilterExpression(bind((FilterExpression) f.getOp1(), values), f.getOperator(), bind((FilterExpression) f.getOp2(), values));
        Object v = f.getOp2();
        if ((v instanceof String) && ((String) v).startsWith("$") && (((String) v).length() > 1))
            v = values.apply(((String) v).substring(1));
        return new FilterExpression(f.getOp1(), f.getOperator(), v);
    }
}
