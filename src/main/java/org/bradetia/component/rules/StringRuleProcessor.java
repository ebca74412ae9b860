/*
 * Builds a rule processor straight from rule source text: the string goes to the inherited
 * buildKnowledgeBase, and the resulting KieBase goes to the RuleProcessor constructor.
 */
package org.bradetia.component.rules;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class StringRuleProcessor extends RuleProcessor {

  private static final Logger logger = Logger.getLogger(StringRuleProcessor.class);

  public StringRuleProcessor(String rules) throws IOException, Exception {
    super(buildKnowledgeBase(rules));
    // Refuses to run once the licence has expired
    try {
      Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  /**
   * The erased generic cast lets any Throwable, checked ones included, leave the constructor
   * undeclared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
