package org.bradetia.binding.erm;

/**
 * A reference to an image.
 */
public interface ImageReference extends DocumentReference {
    Blob getContent();

    ImageMetaData getMetaData();
}
