/*
 * Joins the RuleSet binding with information object access. It exposes parameters, parameter
 * tables and rules both as loaded objects and as POIDs, and evaluates single parameters.
 */
package org.bradetia.wrapper.erm.dao;

import java.util.List;
import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterTable;
import org.bradetia.binding.erm.Rule;
import org.bradetia.binding.erm.RuleSet;

public interface RuleSetDAO extends RuleSet, InformationObjectDAO {


    /**
     * Returns formula-layer parameters, while getParameters returns the binding's Parameter
     * objects.
     */
    Set<org.bradetia.component.formula.Parameter> getFormulaParameters();

    @Override
    Set<Parameter> getParameters();

    @Override
    Set<Rule> getRules();

    List<POID<Parameter>> getParameterPOIDs();

    List<POID<ParameterTable>> getParameterTablePOIDs();

    List<ParameterTable> getParameterTables();

    /**
     * Converts one binding parameter into a formula parameter and declares
     * UnsupportedOperationException for cases it cannot handle.
     */
    org.bradetia.component.formula.Parameter evaluateParameter(Parameter parameter) throws UnsupportedOperationException;

    List<POID<Rule>> getRulePOIDs();

}
