/*
 * Joins the ParametricFunction binding with information object access and builds a Formula through
 * a caller-supplied FormulaProcessor.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.ParametricFunction;
import org.bradetia.component.formula.Formula;
import org.bradetia.component.formula.FormulaProcessor;

public interface ParametricFunctionDAO extends ParametricFunction, InformationObjectDAO {

    Formula getFormula(FormulaProcessor formulaProcessor);
}
