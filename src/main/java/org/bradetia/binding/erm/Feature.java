package org.bradetia.binding.erm;

/**
 * A feature of a part.
 */
public interface Feature extends ErmObject {
    /** @return the designation of the feature (for boundaries the number of the boundary edge) */
    String getDesignation();

    void setDesignation(String designation);
}
