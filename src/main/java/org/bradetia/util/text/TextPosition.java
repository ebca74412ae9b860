package org.bradetia.util.text;

/**
 * A position in a text: line (1 = first line) and column (0 = first character of the line).
 * Immutable; {@link #toString()} gives "line:column" for messages.
 */
public final class TextPosition {

    private final int line;
    private final int column;

    public TextPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /** @return the line number, 1 for the first line */
    public int getLine() {
        return line;
    }

    /** @return the column, 0 for the first character of the line */
    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextPosition)) {
            return false;
        }
        TextPosition other = (TextPosition) obj;
        return line == other.line && column == other.column;
    }

    @Override
    public int hashCode() {
        return 31 * line + column;
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
