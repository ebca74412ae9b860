package org.bradetia.binding.erm;

/**
 * The definition of an explicit geometry.
 */
public interface GeometryDefinition extends InformationObject {
}
