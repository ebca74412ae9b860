package org.bradetia.binding.erm;

/**
 * A parameter of a rule set or analysis case: value type, default value (as text),
 * characteristic and whether it may be assigned.
 */
public interface Parameter extends InformationObject {

    ValueType getTypeX();

    void setTypeX(ValueType typeX);

    String getDefaultValue();

    void setDefaultValue(String defaultValue);

    void setCharacteristic(ParameterCharacteristic characteristic);

    void setAssignable(boolean assignable);
}
