package org.bradetia.component.formula;

/**
 * A value computed by a {@link FormulaProcessor} (or taken over from an input as the result of a
 * rule). Its type is the declared type, or else the class of its value.
 */
public class ResultParameter extends DefaultParameter {

    public ResultParameter(String name, Object value) {
        super(name, value, value == null ? null : value.getClass(), AccessMode.RW);
    }

    public ResultParameter(Parameter parameter) {
        super(parameter.getName(), parameter.getValue(),
                parameter.getType() != null ? parameter.getType()
                        : parameter.getValue() == null ? null : parameter.getValue().getClass(),
                AccessMode.RW);
    }
}
