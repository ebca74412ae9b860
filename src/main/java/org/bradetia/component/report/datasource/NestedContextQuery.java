package org.bradetia.component.report.datasource;

/**
 * A query whose result rows bind variables (the names of nested contexts, such as a project, an
 * assembly and its parts) to objects. A report data source steps through the rows and reads the
 * bound objects.
 */
public interface NestedContextQuery {

    /**
     * Moves to the next result row.
     *
     * @return false when there is no further row
     */
    boolean next();

    /**
     * @return the object bound to the variable in the current row, or null if it is not bound
     */
    Object getValue(String variableName);
}
