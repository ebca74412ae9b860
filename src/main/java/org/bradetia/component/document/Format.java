package org.bradetia.component.document;

/**
 * Output formats of the {@link DocumentBuilder}.
 */
public enum Format {

    /** AsciiDoc text (UTF-8) */
    ASCIIDOC("adoc");

    private final String ext;

    Format(String ext) {
        this.ext = ext;
    }

    /** @return the file name extension of the format (without the dot) */
    public String getExt() {
        return ext;
    }
}
