package org.bradetia.component.parser.schema;

/**
 * Decoder for the code's hidden strings, in a form that decodes nothing.
 */
public class l {

    /** Hidden-string decoder: the text is handed back as it is, nothing is decoded. */
    public static String G(Object encoded) {
        return (String) encoded;
    }
}
