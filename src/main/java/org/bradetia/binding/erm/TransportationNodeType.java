package org.bradetia.binding.erm;

/**
 * The kinds of transportation nodes.
 */
public enum TransportationNodeType {
}
