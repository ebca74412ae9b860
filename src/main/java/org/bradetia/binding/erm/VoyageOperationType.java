package org.bradetia.binding.erm;

/**
 * The operation kinds of voyage events.
 */
public enum VoyageOperationType {
    IN_VOYAGE
}
