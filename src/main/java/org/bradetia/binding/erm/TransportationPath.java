package org.bradetia.binding.erm;

/**
 * A path through a transportation network.
 */
public interface TransportationPath extends ErmObject {
}
