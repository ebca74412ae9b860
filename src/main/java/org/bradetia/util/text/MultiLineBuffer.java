package org.bradetia.util.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A cursor over the lines of a text read from a reader, for parsers that read fields from the
 * current line and go on line by line.
 * <p>
 * The cursor stands in the current line (line 1 = first line, column 0 = first character). Lines
 * are read from the reader when the cursor reaches them and are kept, so that the cursor can be
 * set back to any position seen before ({@link #getPosition()} / {@link #setPosition(int, int)}).
 * Reading a field moves the cursor within the current line; only {@link #consumeCurrentLine()}
 * and a line end separator ({@code '\n'} in {@link #consumeUpTo(char, boolean)}) move it to the
 * next line. {@link #matchPattern(Pattern)} and {@link #getCurrentLineBuffer()} only look ahead.
 * <p>
 * An I/O error of the reader is thrown as {@link UncheckedIOException}.
 */
public class MultiLineBuffer {

    private final BufferedReader reader;
    private final List<String> lines = new ArrayList<>();
    private boolean endOfInput;
    /** index of the current line in lines (0-based); lines.size() or more after the last line */
    private int lineIndex;
    private ParseBuffer current;

    /** A buffer over the lines of the reader, the cursor at the start of the first line. */
    public MultiLineBuffer(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        moveToLine(0);
    }

    /**
     * @return true while there is text left: characters after the cursor in the current line, or
     *         another line
     */
    public boolean hasMore() {
        return current.remainingLength() > 0 || isLineAvailable(lineIndex + 1);
    }

    /** @return the position of the cursor */
    public TextPosition getPosition() {
        return new TextPosition(lineIndex + 1, current.getPos());
    }

    /**
     * Sets the cursor to a position (usually one got from {@link #getPosition()}). A column after
     * the end of the line sets it to the end of the line; a line after the last line sets it
     * after the end of the text.
     *
     * @param line the line, 1 for the first line
     * @param column the column, 0 for the first character
     * @throws IllegalArgumentException for a line before the first line or a negative column
     */
    public void setPosition(int line, int column) {
        if (line < 1) {
            throw new IllegalArgumentException("no line " + line + " (the first line is 1)");
        }
        if (column < 0) {
            throw new IllegalArgumentException("negative column " + column);
        }
        moveToLine(line - 1);
        current.setPos(column);
    }

    /**
     * Sets the cursor to a column of the current line (after its end: to the end of the line).
     *
     * @throws IllegalArgumentException for a negative column
     */
    public void setColumnPos(Integer column) {
        current.setPos(column);
    }

    /** Moves the cursor to the start of the next line (the rest of the current line is skipped). */
    public void consumeCurrentLine() {
        moveToLine(lineIndex + 1);
    }

    /** @return the number of characters from the cursor to the end of the current line */
    public int remainingLength() {
        return current.remainingLength();
    }

    /**
     * Reads the next characters of the current line: at most length, fewer at the end of the
     * line. The cursor moves by the number of characters read (never into the next line).
     */
    public String getString(int length) {
        return current.getString(length);
    }

    /**
     * Reads the current line from the cursor up to the separator (not included) or to the end
     * of the line when the separator does not follow.
     * <p>
     * The separator {@code '\n'} stands for the line end: the rest of the line is read, and with
     * consumeSeparator the cursor moves to the start of the next line.
     *
     * @param consumeSeparator true if the cursor also moves past the separator found
     * @return the text read; null when nothing is left to read (for {@code '\n'}: no text left at
     *         all, for another separator: at the end of the current line)
     */
    public String consumeUpTo(char separator, boolean consumeSeparator) {
        if (separator == '\n') {
            if (!hasMore()) {
                return null;
            }
            String s = current.getString(current.remainingLength());
            if (consumeSeparator) {
                consumeCurrentLine();
            }
            return s;
        }
        return current.consumeUpTo(separator, consumeSeparator);
    }

    /**
     * Matches the pattern against the current line from the cursor to the end of the line. The
     * cursor does not move.
     *
     * @return the matcher (the caller asks it, e.g. {@code matches()} or {@code lookingAt()})
     */
    public Matcher matchPattern(Pattern pattern) {
        return pattern.matcher(current.peekRemaining());
    }

    /**
     * @return a buffer over the current line with its own cursor, starting at this buffer's
     *         cursor: reading from it does not move this buffer's cursor
     */
    public ParseBuffer getCurrentLineBuffer() {
        return new ParseBuffer(current.getText(), current.getPos());
    }

    private void moveToLine(int index) {
        lineIndex = index;
        current = new ParseBuffer(isLineAvailable(index) ? lines.get(index) : "");
    }

    /** reads lines from the reader until the line with the index is read or the input ends */
    private boolean isLineAvailable(int index) {
        while (lines.size() <= index && !endOfInput) {
            try {
                String line = reader.readLine();
                if (line == null) {
                    endOfInput = true;
                } else {
                    lines.add(line);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read line " + (lines.size() + 1), e);
            }
        }
        return index < lines.size();
    }
}
