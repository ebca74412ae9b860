/*
 * Joins the Parameter binding with information object access and exposes its value as a formula
 * parameter.
 */
package org.bradetia.wrapper.erm.dao;

import org.bradetia.binding.erm.Parameter;

public interface ParameterDAO extends Parameter, InformationObjectDAO {

    org.bradetia.component.formula.Parameter getValue();
}
