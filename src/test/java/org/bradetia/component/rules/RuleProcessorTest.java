package org.bradetia.component.rules;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A DRL text with a mistake in it, handed to the DRL rule processor.
 */
class RuleProcessorTest {

    @Test
    void drlMistakeGivesTheBuildersMessages() {
        String drl = "package test\nrule \"plates\"\nwhen\n    NoSuchType( )\nthen\nend\n";
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> new DrlRuleProcessor(drl));
        assertTrue(ex.getMessage().startsWith("DRL rule creation failed"), ex.getMessage());
        assertTrue(ex.getMessage().contains("NoSuchType"), ex.getMessage());
    }
}
