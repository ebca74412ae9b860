package org.bradetia.component.formula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Book-keeping of a formula processor: the input parameters, the formulas with the parameters they
 * compute, the results and the methods callable as functions. Formulas are evaluated in the order
 * of their dependencies: a formula reading a parameter that another formula computes is evaluated
 * after that formula; a cycle is an error. How a formula is compiled and computed is left to the
 * subclass.
 */
public abstract class AbstractFormulaProcessor implements FormulaProcessor {

    private static final Logger log = Logger.getLogger(AbstractFormulaProcessor.class);

    /** name of the result of a formula that assigns no parameter */
    protected static final String DEFAULT_RESULT = "result$";

    private final Map<String, Parameter> inputs = new LinkedHashMap<>();
    private final Map<String, Formula> formulas = new LinkedHashMap<>();
    /** per result name the declared result parameter (holds the type the value is converted to) */
    private final Map<String, Parameter> declaredResults = new LinkedHashMap<>();
    private final Map<String, Parameter> results = new LinkedHashMap<>();
    private final Map<String, List<Method>> methods = new HashMap<>();
    private final Map<Class<?>, Object> methodTargets = new HashMap<>();

    /**
     * Compiles the text of a formula.
     *
     * @throws ParseException if the text is not a valid formula
     */
    protected abstract Formula compile(String id, String text) throws ParseException;

    /**
     * Computes the value of a compiled formula.
     *
     * @param variables gives the value of a parameter read by the formula
     */
    protected abstract Object compute(Formula formula, Function<String, Object> variables);

    /**
     * @return the input parameters and the declared results of the formulas, by name
     */
    public Map<String, Parameter> getParameters() {
        Map<String, Parameter> all = new LinkedHashMap<>(inputs);
        all.putAll(declaredResults);
        return Collections.unmodifiableMap(all);
    }

    @Override
    public Formula defineFormula(String id, String text) throws ParseException {
        Objects.requireNonNull(id, "formula id");
        Objects.requireNonNull(text, "formula text of " + id);
        Formula formula = compile(id, text);
        Formula old = formulas.put(id, formula);
        if (old != null && !old.getResultName().equals(formula.getResultName())) {
            declaredResults.remove(old.getResultName());
            results.remove(old.getResultName());
        }
        declaredResults.computeIfAbsent(formula.getResultName(), DefaultParameter::new);
        results.remove(formula.getResultName());
        return formula;
    }

    @Override
    public void setParameter(Parameter parameter) {
        Objects.requireNonNull(parameter, "parameter");
        inputs.put(parameter.getName(), parameter);
    }

    @Override
    public void addAllMethods(List<Method> methodList) {
        for (Method method : methodList) {
            List<Method> overloads = methods.computeIfAbsent(method.getName(), n -> new ArrayList<>());
            if (!overloads.contains(method)) {
                overloads.add(method);
            }
        }
    }

    @Override
    public void evaluate() {
        for (Formula formula : new ArrayList<>(formulas.values())) {
            if (!results.containsKey(formula.getResultName())) {
                evaluate(formula, new LinkedHashSet<>());
            }
        }
    }

    @Override
    public void evaluate(String formulaId) {
        Formula formula = formulas.get(formulaId);
        if (formula == null) {
            throw new IllegalArgumentException("no formula with the id " + formulaId);
        }
        evaluate(formula, new LinkedHashSet<>());
    }

    private Parameter evaluate(Formula formula, Set<String> running) {
        if (!running.add(formula.getId())) {
            throw new IllegalStateException("cyclic formulas: " + String.join(" -> ", running) + " -> " + formula.getId());
        }
        Object value = compute(formula, name -> valueOf(name, formula, running));
        running.remove(formula.getId());
        Parameter declared = declaredResults.get(formula.getResultName());
        Class<?> type = declared == null ? null : declared.getType();
        Parameter result = new ResultParameter(formula.getResultName(), convert(value, type));
        if (type != null) {
            result.setType(type);
        }
        results.remove(formula.getResultName());
        results.put(formula.getResultName(), result);
        if (log.isDebugEnabled()) {
            log.debug("formula " + formula + " -> " + result.getValue());
        }
        return result;
    }

    /**
     * Value of a parameter read by a formula: the result of the formula computing it (evaluated
     * first if needed), else the input parameter.
     */
    private Object valueOf(String name, Formula reader, Set<String> running) {
        Parameter result = results.get(name);
        if (result != null) {
            return result.getValue();
        }
        for (Formula formula : formulas.values()) {
            if (formula != reader && formula.getResultName().equals(name)) {
                return evaluate(formula, running).getValue();
            }
        }
        Parameter input = inputs.get(name);
        if (input != null) {
            return input.getValue();
        }
        throw new IllegalStateException("formula " + reader + ": unknown parameter " + name);
    }

    @Override
    public Collection<Parameter> getResults() {
        return Collections.unmodifiableCollection(new ArrayList<>(results.values()));
    }

    @Override
    public Object getResult(String name) {
        Parameter result = results.get(name);
        return result == null ? null : result.getValue();
    }

    @Override
    public boolean getBooleanResult(String name) {
        Parameter result = results.get(name);
        if (result == null) {
            throw new IllegalStateException("no result " + name);
        }
        return toBoolean(name, result.getValue());
    }

    @Override
    public void resetResults() {
        results.clear();
    }

    @Override
    public void reset() {
        results.clear();
        formulas.clear();
        declaredResults.clear();
        inputs.clear();
    }

    /**
     * @return true if a method of that name was added
     */
    protected boolean hasMethod(String name) {
        return methods.containsKey(name);
    }

    /**
     * Calls the added method of that name whose parameter count matches; the arguments are
     * converted to the parameter types. An instance method is called on an instance of its class
     * made with the no-argument constructor (one per class).
     */
    protected Object callMethod(String name, List<Object> args) {
        List<Method> overloads = methods.get(name);
        if (overloads == null) {
            throw new IllegalStateException("unknown function " + name);
        }
        for (Method method : overloads) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.size()) {
                continue;
            }
            Object[] converted = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                converted[i] = convert(args.get(i), types[i]);
            }
            try {
                Object target = Modifier.isStatic(method.getModifiers()) ? null : targetOf(method.getDeclaringClass());
                method.setAccessible(true);
                return method.invoke(target, converted);
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException("function " + name + " failed: " + ex.getCause(), ex.getCause());
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException ex) {
                throw new IllegalStateException("cannot call function " + name, ex);
            }
        }
        throw new IllegalStateException("no function " + name + " with " + args.size() + " arguments");
    }

    private Object targetOf(Class<?> type) throws InstantiationException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Object target = methodTargets.get(type);
        if (target == null) {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
            methodTargets.put(type, target);
        }
        return target;
    }

    /**
     * Converts a value to a class: numbers (to the primitive or wrapper type), truth values,
     * texts and enum constants (by name); a value of another class is handed back as it is.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == double.class || type == Double.class) {
            return DefaultParameter.toDouble("value", value);
        }
        if (type == float.class || type == Float.class) {
            return (float) DefaultParameter.toDouble("value", value);
        }
        if (type == int.class || type == Integer.class) {
            return (int) Math.round(DefaultParameter.toDouble("value", value));
        }
        if (type == long.class || type == Long.class) {
            return Math.round(DefaultParameter.toDouble("value", value));
        }
        if (type == boolean.class || type == Boolean.class) {
            return toBoolean("value", value);
        }
        if (type == String.class) {
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()
                    && (Double) value >= Long.MIN_VALUE && (Double) value < Long.MAX_VALUE) {
                return String.valueOf(((Double) value).longValue());
            }
            return value.toString();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value.toString().trim());
        }
        return value;
    }

    /**
     * Truth value of a result: a Boolean, a number (not 0) or the texts "true"/"false".
     */
    protected static boolean toBoolean(String name, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(text);
            }
        }
        throw new IllegalStateException(name + " is not a truth value: " + value);
    }
}
