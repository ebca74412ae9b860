package org.bradetia.binding.erm;

/**
 * Binary document content, e.g. an image.
 */
public interface Blob extends DocumentContent {
    byte[] getData();
}
