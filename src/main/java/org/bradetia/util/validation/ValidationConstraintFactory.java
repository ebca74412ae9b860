/*
 * Turns a constraint type and its arguments into a constraint object: the constructor fills a
 * type-to-class table, and createConstraint looks up the class and builds it by reflection.
 * ValidationConfigurationBuilder.build reaches this through the configuration's
 * getConstraintFactory for each definition it holds, so the table decides which class handles
 * every configured type.
 */
package org.bradetia.util.validation;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.Map;

import org.bradetia.util.validation.ValidationConstraint.ValidationConstraintType;
import org.bradetia.util.validation.constraints.ContainsDependencyValidationConstraint;
import org.bradetia.util.validation.constraints.ContainsValidationConstraint;
import org.bradetia.util.validation.constraints.CountRangeValidationConstraint;
import org.bradetia.util.validation.constraints.DependencyValidationConstraint;
import org.bradetia.util.validation.constraints.MaxValidationConstraint;
import org.bradetia.util.validation.constraints.MinCountValidationConstraint;
import org.bradetia.util.validation.constraints.MinValidationConstraint;
import org.bradetia.util.validation.constraints.NotNullValidationConstraint;
import org.bradetia.util.validation.constraints.RangeValidationConstraint;
import org.bradetia.util.validation.constraints.RequiredAttributesValidationConstraint;
import org.bradetia.util.validation.constraints.SingleReferenceValidationConstraint;
import org.bradetia.util.validation.constraints.UniqueValidationConstraint;

/**
 * Makes the constraint object for a constraint type. The class for each type is kept in
 * {@link #classMap}; a subclass may put its own classes there. A constraint class has the
 * constructor {@code (ValidationConfiguration, String attributeName, Object... args)}.
 */
public class ValidationConstraintFactory {

    /**
     * An EnumMap cannot hold a null key, and each type maps to at most one class, so a later put
     * for the same type replaces the earlier one.
     */
    protected final Map<ValidationConstraintType, Class<? extends ValidationConstraint>> classMap = new EnumMap<>(ValidationConstraintType.class);

    /**
     * Registers a class for all twelve types; a subclass constructor can call put after this one
     * runs to swap in its own class for a type.
     */
    public ValidationConstraintFactory() {
        classMap.put(ValidationConstraintType.notNull, NotNullValidationConstraint.class);
        classMap.put(ValidationConstraintType.min, MinValidationConstraint.class);
        classMap.put(ValidationConstraintType.max, MaxValidationConstraint.class);
        classMap.put(ValidationConstraintType.range, RangeValidationConstraint.class);
        classMap.put(ValidationConstraintType.countRange, CountRangeValidationConstraint.class);
        classMap.put(ValidationConstraintType.minCount, MinCountValidationConstraint.class);
        classMap.put(ValidationConstraintType.requiredAttributes, RequiredAttributesValidationConstraint.class);
        classMap.put(ValidationConstraintType.unique, UniqueValidationConstraint.class);
        classMap.put(ValidationConstraintType.singleReference, SingleReferenceValidationConstraint.class);
        classMap.put(ValidationConstraintType.dependency, DependencyValidationConstraint.class);
        classMap.put(ValidationConstraintType.contains_dependency, ContainsDependencyValidationConstraint.class);
        classMap.put(ValidationConstraintType.contains, ContainsValidationConstraint.class);
    }

    /**
     * A new constraint of the type.
     *
     * @throws IllegalArgumentException when the type has no class or the class cannot be made
     */
    public ValidationConstraint createConstraint(ValidationConfiguration configuration, ValidationConstraintType type,
            String attributeName, Object... args) {
        // A null type or an unregistered type both give null here and end in the exception below.
        Class<? extends ValidationConstraint> c = classMap.get(type);
        if (c == null) {
            throw new IllegalArgumentException("no constraint class for " + type);
        }
        try {
            // At runtime the varargs parameter is Object[], so only a public constructor with
            // exactly these three parameter types matches; a null argument array becomes an empty
            // one, so a constraint never receives null arguments.
            return c.getConstructor(ValidationConfiguration.class, String.class, Object[].class)
                    .newInstance(configuration, attributeName, args == null ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            // The constructor's own failure is unwrapped here.
            Throwable cause = e.getCause();
            // A runtime exception, such as a constraint rejecting its arguments, reaches the
            // caller unchanged.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // A checked exception or an Error thrown by the constructor ends up wrapped here.
            throw new IllegalArgumentException("cannot create " + type + " constraint", cause);
        } catch (ReflectiveOperationException e) {
            // This covers a missing matching constructor, an abstract class and a constructor that
            // cannot be accessed.
            throw new IllegalArgumentException("cannot create " + type + " constraint with " + c.getName(), e);
        }
    }
}
