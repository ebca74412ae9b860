package org.bradetia.binding.erm;

/**
 * Steel feature that adds material (excess) to a part edge.
 */
public interface AddedMaterial extends SteelFeature {
}
