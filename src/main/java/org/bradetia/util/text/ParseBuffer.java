package org.bradetia.util.text;

/**
 * A cursor over one piece of text (one line of input): the text is read from the cursor on, and
 * reading moves the cursor.
 */
public class ParseBuffer {

    private final String text;
    private int pos;

    /** A buffer over the text, the cursor at its start. */
    public ParseBuffer(String text) {
        this(text, 0);
    }

    /** A buffer over the text, the cursor at the position (0 = first character). */
    public ParseBuffer(String text, int pos) {
        this.text = text == null ? "" : text;
        setPos(pos);
    }

    /** @return the number of characters from the cursor to the end of the text */
    public int remainingLength() {
        return text.length() - pos;
    }

    /**
     * Reads the next characters: at most length, fewer at the end of the text. The cursor moves
     * by the number of characters read.
     *
     * @throws IllegalArgumentException for a negative length
     */
    public String getString(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("negative length " + length);
        }
        int end = Math.min(text.length(), pos + length);
        String s = text.substring(pos, end);
        pos = end;
        return s;
    }

    /**
     * Reads the text up to the next occurrence of the separator (not included), or the rest of
     * the text when there is none.
     *
     * @param consumeSeparator true if the cursor also moves past the separator found
     * @return the text read, or null when the cursor is already at the end of the text
     */
    public String consumeUpTo(char separator, boolean consumeSeparator) {
        if (pos >= text.length()) {
            return null;
        }
        int i = text.indexOf(separator, pos);
        if (i < 0) {
            return getString(remainingLength());
        }
        String s = text.substring(pos, i);
        pos = consumeSeparator ? i + 1 : i;
        return s;
    }

    /** @return the text from the cursor on, without moving the cursor */
    public String peekRemaining() {
        return text.substring(pos);
    }

    /** @return the cursor (0 = first character) */
    public int getPos() {
        return pos;
    }

    /**
     * Moves the cursor; a position after the end of the text moves it to the end.
     *
     * @throws IllegalArgumentException for a negative position
     */
    public void setPos(int pos) {
        if (pos < 0) {
            throw new IllegalArgumentException("negative position " + pos);
        }
        this.pos = Math.min(pos, text.length());
    }

    /** @return the whole text */
    public String getText() {
        return text;
    }
}
