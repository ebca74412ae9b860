package org.bradetia.component.document.model;

/**
 * An element of the body of a {@link Section}: a {@link Table} or an {@link Image}.
 */
public interface SectionBodyItem {
}
