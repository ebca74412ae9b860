package org.bradetia.lang;

/**
 * The kind of value a {@link DoubleMeasure} holds: a plain constant, a stochastic distribution
 * (for example {@code uniform(1.0,2.0)}), or a value that depends on a process state.
 */
public enum FormulaType {
    CONSTANT,
    STOCHASTIC_DISTRIBUTION,
    STATE_DEPENDENT
}
