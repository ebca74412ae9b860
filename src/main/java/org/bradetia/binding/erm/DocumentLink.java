package org.bradetia.binding.erm;

/**
 * A link to a document.
 */
public interface DocumentLink extends ErmObject {
}
