/*
 * Compiles an Excel decision table into rule text with the Drools SpreadsheetCompiler, writes that
 * text to a file beside the spreadsheet, and passes it to the inherited buildKnowledgeBase. The
 * resulting KieBase goes to the RuleProcessor constructor.
 */
package org.bradetia.component.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.lang.ParameterNullException;
import org.bradetia.wrapper.ObjectEvent;
import org.drools.decisiontable.InputType;
import org.drools.decisiontable.SpreadsheetCompiler;
import org.kie.api.KieBase;

public class DecisionTableProcessor extends RuleProcessor {

  private static final Logger logger = Logger.getLogger(DecisionTableProcessor.class);



  public DecisionTableProcessor(File spreadsheet) throws IOException, Exception {
    // compileDecisionTable is static because it runs inside the super(...) argument, before any
    // instance exists.
    super(compileDecisionTable(spreadsheet));
    // Refuses to run once the licence has expired
    try {
      Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable(ObjectEvent.decodeString(""));
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }


  private static KieBase compileDecisionTable(File spreadsheet) throws IOException, Exception {
    if (spreadsheet == null) {
      // A null file fails fast here; compilation and I/O errors propagate to the caller unchanged.
      throw new ParameterNullException(FileDefinition.decodeText(""));
    }

    logger.info(ObjectEvent.decodeString("") + spreadsheet);

    String rules = new SpreadsheetCompiler().compile(new FileInputStream(spreadsheet), InputType.XLS);

    // Drops the last three characters of the path and appends the decoded suffix, so "rules.xls"
    // keeps "rules." as its stem; a path shorter than three characters makes substring throw
    // StringIndexOutOfBoundsException.
    File grlFile = new File(spreadsheet.getPath().substring(0, spreadsheet.getPath().length() - 3) + FileDefinition.decodeText(""));
    try (FileWriter fw = new FileWriter(grlFile)) {
      fw.write(rules);
    }

    logger.info(ObjectEvent.decodeString("") + grlFile);

   // The guard avoids concatenating the whole rule text when debug logging is off.
   if ( logger.isDebugEnabled()) {
     logger.debug(FileDefinition.decodeText("") + rules);
   }

    return buildKnowledgeBase(rules);
  }

  /**
   * The cast to T is erased, so the Throwable, checked or not, is thrown as-is without being
   * declared; the return type only lets callers write "throw rethrow(e)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
