/*
 * Checks the expression processor from the factory in two ways: redefining a formula drops the
 * result of the parameter it used to compute, and numbers too large for a long are written and
 * compared as doubles.
 */
package org.bradetia.component.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Formulas of the expression language, computed by the processor the factory hands out.
 */
class FormulaProcessorTest {

    @Test
    void redefinedFormulaDropsItsOldResult() throws Exception {
        FormulaProcessor fp = FormulaProcessorFactory.getProcessor("expr");
        fp.setParameter(new DefaultParameter("width", 2.0));
        fp.defineFormula("f", "width = 3");
        fp.defineFormula("g", "area = width * 5");
        fp.evaluate();
        assertEquals(15.0, fp.getResult("area"));

        // f now computes another parameter, so width is the input again
        fp.defineFormula("f", "height = 3");
        // The first evaluation set width to 3, giving area 3 * 5 = 15; once f no longer computes
        // width, that result is gone, and g reads the parameter value 2, giving 2 * 5 = 10.
        assertNull(fp.getResult("width"));
        fp.evaluate("g");
        assertEquals(10.0, fp.getResult("area"));
    }

    @Test
    void textJoinKeepsWholeNumbersBeyondTheLongRange() throws Exception {
        FormulaProcessor fp = FormulaProcessorFactory.getProcessor("expr");
        fp.defineFormula("f", "label = \"n\" + 1e20");
        fp.defineFormula("g", "same = 1e19 == \"9223372036854775807\"");
        fp.defineFormula("h", "code = 1e20");
        ((AbstractFormulaProcessor) fp).getParameters().get("code").setType(String.class);
        fp.evaluate();
        assertEquals("n1.0E20", fp.getResult("label"));
        // 1e19 is above Long.MAX_VALUE, the text on the right; a false comparison shows the number
        // is not narrowed to a long, where it would end at that bound.
        assertFalse(fp.getBooleanResult("same"));
        assertEquals("1.0E20", fp.getResult("code"));
    }
}
