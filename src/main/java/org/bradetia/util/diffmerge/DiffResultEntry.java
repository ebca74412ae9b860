package org.bradetia.util.diffmerge;

/**
 * One attribute in which two objects A and B differ.
 */
public class DiffResultEntry {

    private final String id;
    private final Object valueA;
    private final Object valueB;
    private final Class<?> valueType;

    /**
     * @param id the attribute name
     * @param valueA the value in A
     * @param valueB the value in B
     * @param valueType the type of the attribute
     */
    public DiffResultEntry(String id, Object valueA, Object valueB, Class<?> valueType) {
        this.id = id;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueType = valueType;
    }

    public String getId() {
        return id;
    }

    public Object getValueA() {
        return valueA;
    }

    public Object getValueB() {
        return valueB;
    }

    public Class<?> getValueType() {
        return valueType;
    }
}
