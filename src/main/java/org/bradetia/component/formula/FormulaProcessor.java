package org.bradetia.component.formula;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
 * Evaluates a set of formulas over input parameters. Formulas are defined by an id and a text
 * ("name = expression", or a plain expression whose value is stored as "result$", the name the
 * expression tools give to an expression without assignment);
 * a formula reading the result of another one is evaluated after it.
 */
public interface FormulaProcessor {

    /**
     * Compiles and registers a formula; a formula with the same id is replaced.
     *
     * @throws ParseException if the text is not a valid formula
     */
    Formula defineFormula(String id, String text) throws ParseException;

    /** sets (or replaces) an input parameter, known by its name */
    void setParameter(Parameter parameter);

    /** makes the methods callable as functions in the formulas, under their method names */
    void addAllMethods(List<Method> methods);

    /** evaluates every defined formula that has no result yet */
    void evaluate();

    /** evaluates the formula with the given id (and the formulas it depends on) */
    void evaluate(String formulaId);

    /** @return the results of the formulas evaluated since the last reset, in evaluation order */
    Collection<Parameter> getResults();

    /** @return the value of the named result, or null if there is no such result */
    Object getResult(String name);

    /**
     * @throws IllegalStateException if there is no such result or it is not a truth value
     */
    boolean getBooleanResult(String name);

    /** forgets the results, keeps the formulas and the parameters */
    void resetResults();

    /** forgets the formulas, the parameters and the results (the methods stay) */
    void reset();
}
