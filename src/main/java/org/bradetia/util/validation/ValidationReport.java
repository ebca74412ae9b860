package org.bradetia.util.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The issues found by a validation, in the order found. A report may belong to an item (e.g. the
 * POID of the validated object) and an attribute.
 *
 * @param <T> the type of the item identifiers
 */
public class ValidationReport<T> implements Iterable<ValidationRecord<T>> {

    private final Object id;
    private final String attributeName;
    private final List<ValidationRecord<T>> records = new ArrayList<>();

    public ValidationReport() {
        this(null, null);
    }

    /** A report about the item with the id (e.g. the POID of the validated object). */
    public ValidationReport(Object id) {
        this(id, null);
    }

    /** A report about the attribute of the item with the id. */
    public ValidationReport(Object id, String attributeName) {
        this.id = id;
        this.attributeName = attributeName;
    }


    public void add(ValidationRecord<T> record) {
        if (record != null) {
            records.add(record);
        }
    }

    public void addAll(Collection<? extends ValidationRecord<T>> more) {
        if (more != null) {
            for (ValidationRecord<T> r : more) {
                add(r);
            }
        }
    }

    /** Adds an error about the item of this report (and its attribute). */
    @SuppressWarnings("unchecked")
    public void addError(String issue) {
        add(new ValidationRecord<>(Level.ERROR, issue, (T) id, attributeName == null ? null : new String[] { attributeName }));
    }

    /** Adds an error about the given item and attributes. */
    public void addError(String issue, T item, String[] attributes) {
        add(new ValidationRecord<>(Level.ERROR, issue, item, attributes));
    }

    /** The records, in the order added (unmodifiable view). */
    public List<ValidationRecord<T>> getRecords() {
        return Collections.unmodifiableList(records);
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    /** Whether a record has level ERROR or higher. */
    public boolean hasErrors() {
        return records.stream().anyMatch(r -> r.getLevel().isGreaterOrEqual(Level.ERROR));
    }

    /** Whether a record has level WARN or higher (warnings and errors). */
    public boolean hasWarnings() {
        return records.stream().anyMatch(r -> r.getLevel().isGreaterOrEqual(Level.WARN));
    }

    @Override
    public Iterator<ValidationRecord<T>> iterator() {
        return getRecords().iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("validation report");
        if (id != null) {
            sb.append(" of ").append(id);
        }
        if (attributeName != null) {
            sb.append(" (").append(attributeName).append(')');
        }
        if (records.isEmpty()) {
            sb.append(": no issues");
        }
        for (ValidationRecord<T> r : records) {
            sb.append("\n  ").append(r);
        }
        return sb.toString();
    }
}
