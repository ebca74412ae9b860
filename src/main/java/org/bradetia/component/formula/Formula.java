package org.bradetia.component.formula;

import java.util.Collections;
import java.util.Map;

import javax.measure.unit.Unit;

import org.antlr.runtime.tree.Tree;

/**
 * A compiled formula of a {@link FormulaProcessor}: the text, its syntax tree, the name of the
 * parameter it computes and the parameters it reads (with the units written in the text).
 */
public class Formula {

    private final String id;
    private final String text;
    private final String resultName;
    private final Tree tree;
    private final Map<String, Unit> parameterUnits;

    Formula(String id, String text, String resultName, Tree tree, Map<String, Unit> parameterUnits) {
        this.id = id;
        this.text = text;
        this.resultName = resultName;
        this.tree = tree;
        this.parameterUnits = Collections.unmodifiableMap(parameterUnits);
    }

    public String getId() {
        return id;
    }

    String getText() {
        return text;
    }

    /** name under which the value of the formula is stored */
    String getResultName() {
        return resultName;
    }

    Tree getTree() {
        return tree;
    }

    /** the parameters named in the text with their unit (null if none was written) */
    Map<String, Unit> getParameterUnits() {
        return parameterUnits;
    }

    @Override
    public String toString() {
        return id + ": " + text;
    }
}
