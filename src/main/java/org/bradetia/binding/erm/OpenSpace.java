package org.bradetia.binding.erm;

/**
 * An open space (outdoor area) of a location.
 */
public interface OpenSpace extends Location {
}
