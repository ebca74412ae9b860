package org.bradetia.binding.erm;

/**
 * The content of a document.
 */
public interface DocumentContent extends ErmObject {
}
