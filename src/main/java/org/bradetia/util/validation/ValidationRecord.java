package org.bradetia.util.validation;

import java.util.Arrays;

import org.apache.log4j.Level;

/**
 * One issue found by a validation: its level (log4j), the text, the item it concerns (e.g. the
 * POID of the object) and the attributes involved.
 *
 * @param <T> the type of the item identifiers
 */
public class ValidationRecord<T> {

    private final Level level;
    private final String issue;
    private final T item;
    private final String[] attributes;

    public ValidationRecord(Level level, String issue) {
        this(level, issue, null, null);
    }

    public ValidationRecord(Level level, String issue, T item, String[] attributes) {
        this.level = level == null ? Level.ERROR : level;
        this.issue = issue;
        this.item = item;
        this.attributes = attributes == null ? new String[0] : attributes.clone();
    }

    public Level getLevel() {
        return level;
    }

    public String getIssue() {
        return issue;
    }

    public T getItem() {
        return item;
    }

    public String[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public String toString() {
        return level + ": " + issue + (item == null ? "" : " [" + item + "]")
                + (attributes.length == 0 ? "" : " " + Arrays.toString(attributes));
    }
}
