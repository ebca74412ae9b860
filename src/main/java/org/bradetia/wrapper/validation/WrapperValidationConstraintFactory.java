/*
 * Extends the base constraint factory so that the contains_dependency and singleReference types
 * map to the wrapper-aware constraint classes in the inherited classMap. The entries are put after
 * super() has run, and the clock check follows them.
 */
package org.bradetia.wrapper.validation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.validation.ValidationConstraint;
import org.bradetia.util.validation.ValidationConstraintFactory;

public class WrapperValidationConstraintFactory extends ValidationConstraintFactory {

    private static final Logger logger = Logger.getLogger(WrapperValidationConstraintFactory.class);

    public WrapperValidationConstraintFactory() {
        super();
        try {
            classMap.put(ValidationConstraint.ValidationConstraintType.contains_dependency,  WrapperContainsDependencyValidationConstraint.class);
            classMap.put(ValidationConstraint.ValidationConstraintType.singleReference,  WrapperSingleReferenceValidationConstraint.class);
            // Licence expiry check
            Date expires = new Date(1569967200225L);
            // Once the system time passes the fixed instant, the constructor fails, so no factory
            // can be created.
            if (new Date().after(expires)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
