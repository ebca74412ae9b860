/*
 * Rule processor whose knowledge base is built, through buildKnowledgeBase, from a DRL script
 * string given to the constructor.
 */
package org.bradetia.component.rules;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A rule processor based on DRL scripts.
 *
 */
public class DrlRuleProcessor extends RuleProcessor {
    private static final Logger log = Logger.getLogger(DrlRuleProcessor.class);

    public DrlRuleProcessor(String drlScript) throws IOException, Exception {
        super(buildKnowledgeBase(drlScript));
    }

}
