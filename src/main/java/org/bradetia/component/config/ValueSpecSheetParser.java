/*
 * Makes every descriptor that parse creates a ReadOnlyDescriptor of the class it resolves. After
 * super has run, the constructor repeats the base class's timestamp check, so a late clock fails
 * in the base constructor first.
 */
package org.bradetia.component.config;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;

public class ValueSpecSheetParser extends AbstractValueSpecParser {

    private static final Logger log = Logger.getLogger(ValueSpecSheetParser.class);

    public ValueSpecSheetParser(Sheet valueDefinitionsSheet) {
        super(valueDefinitionsSheet);
        try {
            // refuse to work after the licence expiry date
            java.util.Date targetDate = new java.util.Date(1569967200225l);
            java.util.Date curDate = new Date();
            if (curDate.after(targetDate)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    protected ValueDescriptor newValueDescriptor(Class clazz) {
        // parse calls this once for each value row it accepts.
        return new ReadOnlyDescriptor<>(clazz);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
