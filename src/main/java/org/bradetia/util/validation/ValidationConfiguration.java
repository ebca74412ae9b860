package org.bradetia.util.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The validation constraints, by target class. A target is given as class name (fully qualified
 * or simple); the constraints of a class are those of the class itself, its superclasses and
 * its interfaces. Simple class names are resolved in the packages of the class search path.
 */
public class ValidationConfiguration {

    private static final Logger log = Logger.getLogger(ValidationConfiguration.class);

    private static final List<String> classSearchPath = new CopyOnWriteArrayList<>();

    private static ValidationConfiguration instance;

    private final Map<String, List<ValidationConstraint>> constraintsByTarget = new LinkedHashMap<>();

    private ValidationConstraintFactory constraintFactory = new ValidationConstraintFactory();

    /** The configuration the application validates with. */
    public static synchronized ValidationConfiguration getInstance() {
        if (instance == null) {
            instance = new ValidationConfiguration();
        }
        return instance;
    }

    /** Adds a package in which simple class names of targets and types are looked up. */
    public static void appendClassSearchPathItem(String packageName) {
        if (packageName != null && !packageName.isEmpty() && !classSearchPath.contains(packageName)) {
            classSearchPath.add(packageName);
        }
    }

    /** The class of the name (fully qualified, or simple and in a package of the search path), or null. */
    public static Class<?> resolveClass(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        List<String> candidates = new ArrayList<>();
        candidates.add(name);
        for (String p : classSearchPath) {
            candidates.add(p + "." + name);
        }
        for (String c : candidates) {
            try {
                return Class.forName(c, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next package
            }
        }
        log.debug("class not found for validation target: " + name);
        return null;
    }

    public ValidationConstraintFactory getConstraintFactory() {
        return constraintFactory;
    }

    /** Sets the factory that makes the constraints (e.g. one with constraints for wrappers). */
    public void setConstraintFactory(ValidationConstraintFactory constraintFactory) {
        this.constraintFactory = constraintFactory;
    }

    /** Adds a constraint for the target class (fully qualified or simple name). */
    public synchronized void addConstraint(String targetClassName, ValidationConstraint constraint) {
        constraintsByTarget.computeIfAbsent(targetClassName, k -> new ArrayList<>()).add(constraint);
    }

    /** The constraints for the class, its superclasses and interfaces (empty set if none). */
    public synchronized Set<ValidationConstraint> getValidationConstraintsByClass(Class<?> type) {
        if (type == null || constraintsByTarget.isEmpty()) {
            return Collections.emptySet();
        }
        Set<ValidationConstraint> result = new LinkedHashSet<>();
        for (Class<?> c : supertypes(type)) {
            addAll(result, constraintsByTarget.get(c.getName()));
            addAll(result, constraintsByTarget.get(c.getSimpleName()));
        }
        return result;
    }

    private static void addAll(Set<ValidationConstraint> result, List<ValidationConstraint> constraints) {
        if (constraints != null) {
            result.addAll(constraints);
        }
    }

    private static Set<Class<?>> supertypes(Class<?> type) {
        Set<Class<?>> types = new LinkedHashSet<>();
        List<Class<?>> todo = new ArrayList<>();
        todo.add(type);
        while (!todo.isEmpty()) {
            Class<?> c = todo.remove(0);
            if (c != null && c != Object.class && types.add(c)) {
                todo.add(c.getSuperclass());
                Collections.addAll(todo, c.getInterfaces());
            }
        }
        return types;
    }
}
