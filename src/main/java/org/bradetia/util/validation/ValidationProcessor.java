package org.bradetia.util.validation;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;

/**
 * Checks objects against the constraints of the validation configuration.
 */
public class ValidationProcessor {

    /** The log of the validations. */
    public static final Logger vLog = Logger.getLogger("org.bradetia.validation");

    private static final ValidationProcessor instance = new ValidationProcessor();

    public static ValidationProcessor getInstance() {
        return instance;
    }

    /** Makes the constraints the builder defines and adds them to its configuration. */
    public void addValidationConfiguration(ValidationConfigurationBuilder builder) {
        if (builder != null) {
            builder.build();
        }
    }

    /**
     * Checks the target against the applicable constraints of its class; the issues go to the
     * descriptor's report.
     *
     * @param configuration the constraints to use; null for {@link ValidationConfiguration#getInstance()}
     * @return whether all applicable constraints hold
     */
    public static boolean validate(AttributeAccessor target, ValidationDescriptor descriptor, ValidationConfiguration configuration) {
        ValidationConfiguration config = configuration == null ? ValidationConfiguration.getInstance() : configuration;
        boolean valid = true;
        for (ValidationConstraint constraint : config.getValidationConstraintsByClass(target.getClass())) {
            if (constraint.isApplicable(target, descriptor)) {
                boolean ok = constraint.evaluate(target, descriptor);
                if (vLog.isDebugEnabled()) {
                    vLog.debug(constraint + " on " + descriptor + ": " + (ok ? "ok" : "failed"));
                }
                valid &= ok;
            }
        }
        return valid;
    }
}
