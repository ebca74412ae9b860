package org.bradetia.binding.erm;

/**
 * A function of parameters whose value is assigned to a result parameter.
 */
public interface ParametricFunction extends InformationObject {

    Parameter getResult();

    void setResult(Parameter result);
}
