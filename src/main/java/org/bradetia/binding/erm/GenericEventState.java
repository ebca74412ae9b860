package org.bradetia.binding.erm;

/**
 * A state of a generic event.
 */
public interface GenericEventState extends InformationObject {
}
