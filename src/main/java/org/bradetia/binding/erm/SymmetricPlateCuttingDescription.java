package org.bradetia.binding.erm;

/**
 * The description of cutting a pair of symmetric plates.
 */
public interface SymmetricPlateCuttingDescription extends PlateCuttingDescription {
}
