package org.bradetia.util.validation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.bradetia.binding.AttributeAccessor;

/**
 * A rule that an attribute (or an object) must obey. A constraint is made from its arguments
 * (see {@link ValidationConfigurationBuilder#createConstraint}) or from a row of a validation
 * configuration workbook (columns: target class, constraint type, attribute, arguments...).
 */
public abstract class ValidationConstraint {

    private static final Logger log = Logger.getLogger(ValidationConstraint.class);

    /** The column of the first argument in a workbook row. */
    public static final int FIRST_ARGUMENT_COLUMN = 3;

    /** The kinds of constraint. */
    public enum ValidationConstraintType {
        /** The attribute has a value. Args: attribute. */
        notNull,
        /** The value is not below the bound. Args: attribute, min. */
        min,
        /** The value is not above the bound. Args: attribute, max. */
        max,
        /** The value lies within the bounds. Args: attribute, min, max. */
        range,
        /** The number of elements lies within the bounds. Args: attribute, min, max. */
        countRange,
        /** The attribute has at least that many elements (of the class, if given). Args: attribute, min[, class]. */
        minCount,
        /** Between min and max (null: all) of the attributes have a value. Args: String[] attributes, min, max. */
        requiredAttributes,
        /** No other object of the type has the same identifier. Args: none. */
        unique,
        /** The value is referenced by no other object of the type. Args: attribute. */
        singleReference,
        /** The value depends on an object of the target type. Args: attribute, target type[, target attribute]. */
        dependency,
        /** The new value contains the value of the attribute. Args: attribute, target type[, target attribute]. */
        contains_dependency,
        /** The value of the attribute contains the new value. Args: attribute, target type. */
        contains
    }

    /** The configuration this constraint belongs to (may be null). */
    protected final ValidationConfiguration parentConfiguration;

    /** The constrained attribute (null or empty for constraints on the whole object). */
    protected String attributeName;

    /** The arguments after the attribute name. */
    protected final Object[] arguments;

    protected ValidationConstraint(ValidationConfiguration parentConfiguration, String attributeName, Object... arguments) {
        this.parentConfiguration = parentConfiguration;
        this.attributeName = attributeName;
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    /** Reads the arguments from the cells of the row from {@link #FIRST_ARGUMENT_COLUMN} on. */
    protected ValidationConstraint(ValidationConfiguration parentConfiguration, String attributeName, Row row) {
        this(parentConfiguration, attributeName, readArguments(row));
    }

    private static Object[] readArguments(Row row) {
        List<Object> args = new ArrayList<>();
        if (row != null) {
            DataFormatter formatter = new DataFormatter();
            for (int i = FIRST_ARGUMENT_COLUMN; i < row.getLastCellNum(); i++) {
                Cell cell = row.getCell(i);
                if (cell == null || cell.getCellType() == CellType.BLANK) {
                    args.add(null);
                } else if (cell.getCellType() == CellType.NUMERIC) {
                    args.add(cell.getNumericCellValue());
                } else if (cell.getCellType() == CellType.BOOLEAN) {
                    args.add(cell.getBooleanCellValue());
                } else {
                    args.add(formatter.formatCellValue(cell));
                }
            }
        }
        while (!args.isEmpty() && args.get(args.size() - 1) == null) {
            args.remove(args.size() - 1);
        }
        return args.toArray();
    }

    public String getAttributeName() {
        return attributeName;
    }

    /** The argument at the index, or null when there are fewer arguments. */
    protected Object getArgument(int index) {
        return index < arguments.length ? arguments[index] : null;
    }

    /**
     * Whether this constraint is to be checked for the validation: always for the whole object
     * (no attribute in the descriptor), else when the descriptor names this constraint's
     * attribute (case ignored).
     */
    public boolean isApplicable(AttributeAccessor target, ValidationDescriptor descriptor) {
        String changed = descriptor == null ? null : descriptor.getAttributeName();
        return changed == null || (attributeName != null && changed.equalsIgnoreCase(attributeName));
    }

    /**
     * Checks the constraint and records the issues in the descriptor's report.
     *
     * @return whether the constraint holds
     */
    public abstract boolean evaluate(AttributeAccessor target, ValidationDescriptor descriptor);

    /** The value of the named attribute of the target. */
    protected Object getAttributeValue(AttributeAccessor target, String name) {
        return target.getAttributeValue(name);
    }

    /**
     * The value to check: the new value when the descriptor changes this constraint's attribute,
     * else the current value of the attribute.
     */
    protected Object getCheckedValue(AttributeAccessor target, ValidationDescriptor descriptor) {
        if (descriptor != null && descriptor.isValueChange() && attributeName != null
                && attributeName.equalsIgnoreCase(descriptor.getAttributeName())) {
            return descriptor.getNewValue();
        }
        return getAttributeValue(target, attributeName);
    }

    /**
     * The message text: the pattern filled with the arguments ({@link MessageFormat}); an empty
     * pattern gives the arguments separated by blanks.
     */
    protected String getTextMessage(String pattern, Object[] args) {
        if (pattern == null || pattern.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args == null ? new Object[0] : args) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(a);
            }
            return sb.toString();
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            log.debug("bad message pattern: " + pattern, e);
            return pattern + " " + Arrays.toString(args);
        }
    }

    /** Records an error about the attribute of the target in the descriptor's report. */
    @SuppressWarnings("unchecked")
    protected void reportError(AttributeAccessor target, ValidationDescriptor descriptor, String text) {
        if (descriptor != null) {
            descriptor.getStateReport().addError(text, target.getID(),
                    attributeName == null ? new String[0] : new String[] { attributeName });
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + attributeName + (arguments.length == 0 ? "" : ", " + Arrays.toString(arguments)) + ")";
    }
}
