package org.bradetia.component.codec.resource.text;

/**
 * Decoder for the code's hidden strings, in a form that decodes nothing.
 */
public class TextDecoder {

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }
}
