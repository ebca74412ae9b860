/*
 * Feeds DRL texts to DrlRuleProcessor. A rule naming an unknown type must fail construction with
 * the builder's messages, an inserted list must become separate facts, and reset must leave an
 * empty session. The last test splits a comma-separated parameter value into doubles.
 */
package org.bradetia.component.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A DRL text with a mistake in it, handed to the DRL rule processor.
 */
class RuleProcessorTest {

    @Test
    void drlMistakeGivesTheBuildersMessages() {
        String drl = "package test\nrule \"plates\"\nwhen\n    NoSuchType( )\nthen\nend\n";
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> new DrlRuleProcessor(drl));
        // The DRL names a missing type, so finding that name shows the message carries the
        // builder's own errors after its prefix.
        assertTrue(ex.getMessage().startsWith("DRL rule creation failed"), ex.getMessage());
        assertTrue(ex.getMessage().contains("NoSuchType"), ex.getMessage());
    }

    @Test
    void aListIsInsertedAsItsElements() throws Exception {
        RuleProcessor processor = new DrlRuleProcessor("package test\n");
        processor.guardedInsert(new ArrayList<>(List.of("a", "b")));
        // Compared as sets, so only which facts exist is checked, not their order.
        assertEquals(Set.of("a", "b"), new HashSet<>(processor.getObjects()));
    }

    @Test
    void resetGivesAnEmptySessionToWorkOn() throws Exception {
        RuleProcessor processor = new DrlRuleProcessor("package test\n");
        processor.insert("a");
        processor.reset();
        processor.insert("b");
        processor.execute();
        // The a inserted before reset is gone; only b, inserted after it, remains.
        assertEquals(List.of("b"), processor.getObjects());
    }

    @Test
    void decimalListParameter() {
        // The space after the comma is dropped when the parts are read as doubles.
        assertEquals(List.of(1.5, 2.25), new ParameterValue("spacing", "1.5, 2.25").getDoubleListValues());
    }
}
