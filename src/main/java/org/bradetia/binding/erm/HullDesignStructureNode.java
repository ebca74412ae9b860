package org.bradetia.binding.erm;

public interface HullDesignStructureNode {
}
