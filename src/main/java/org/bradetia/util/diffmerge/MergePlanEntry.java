package org.bradetia.util.diffmerge;

/**
 * What a merge does with one attribute: which value the target gets.
 */
public class MergePlanEntry {

    /** The value the target gets. */
    public enum Operation {
        /** the value of A */
        USE_A,
        /** the value of B */
        USE_B,
        /** the collections joined: the elements of A, then those of B not in A */
        MERGE
    }

    private final DiffResultEntry difference;
    private final Operation operation;

    /**
     * @param difference the difference of the attribute
     * @param operation what the target gets
     */
    public MergePlanEntry(DiffResultEntry difference, Operation operation) {
        this.difference = difference;
        this.operation = operation;
    }

    /** @return the attribute name */
    public String getId() {
        return difference.getId();
    }

    public Object getValueA() {
        return difference.getValueA();
    }

    public Object getValueB() {
        return difference.getValueB();
    }

    /** @return the type of the attribute */
    public Class<?> getValueType() {
        return difference.getValueType();
    }

    public Operation getOperation() {
        return operation;
    }
}
