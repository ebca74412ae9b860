package org.bradetia.component.common.text.decoding;

/**
 * Decoder for the code's hidden strings, in a form that decodes nothing.
 */
public class MessageDecoder {

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String decode(Object encoded) {
        return (String) encoded;
    }
}
