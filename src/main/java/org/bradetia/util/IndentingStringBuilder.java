package org.bradetia.util;

/**
 * Builds a multi-line text in which each line starts with the current indentation (four blanks
 * per level).
 */
public class IndentingStringBuilder {

    private static final String INDENT = "    ";

    private final StringBuilder sb = new StringBuilder();
    private int level;
    private boolean atLineStart = true;

    /** One level deeper for the lines that follow. */
    public IndentingStringBuilder indent() {
        level++;
        return this;
    }

    /** One level back for the lines that follow. */
    public IndentingStringBuilder unindent() {
        if (level > 0) {
            level--;
        }
        return this;
    }

    /** Appends the text to the current line (indented when the line is new). */
    public IndentingStringBuilder append(String text) {
        if (text == null) {
            text = "null";
        }
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append(StringHelper.LINEFEED);
                atLineStart = true;
            }
            if (!lines[i].isEmpty()) {
                if (atLineStart) {
                    for (int l = 0; l < level; l++) {
                        sb.append(INDENT);
                    }
                    atLineStart = false;
                }
                sb.append(lines[i]);
            }
        }
        return this;
    }

    /** Appends the text and ends the line. */
    public IndentingStringBuilder appendln(String text) {
        append(text);
        return appendln();
    }

    /** Ends the current line. */
    public IndentingStringBuilder appendln() {
        sb.append(StringHelper.LINEFEED);
        atLineStart = true;
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
