package org.bradetia.binding.erm;

/**
 * A geometry given by an image.
 */
public interface ImageGeometry extends ErmObject {
    ImageDefinition getDefinition();

    void setDefinition(ImageDefinition definition);
}
