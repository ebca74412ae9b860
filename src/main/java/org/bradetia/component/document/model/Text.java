package org.bradetia.component.document.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line of text made of text pieces (String) and links ({@link TextLink}).
 */
public class Text {

    private final List<Object> items = new ArrayList<>();

    private Text() {
    }

    /**
     * @param items the pieces of the text: Strings and TextLinks
     */
    public static Text Text(Object... items) {
        Text text = new Text();
        for (Object item : items) {
            text.add(text.items.size(), item);
        }
        return text;
    }

    /** @return the pieces of the text (read only) */
    public List<Object> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Inserts a piece (String or TextLink) at the index.
     */
    public void add(int index, Object item) {
        if (!(item instanceof String) && !(item instanceof TextLink)) {
            throw new IllegalArgumentException("a text is made of Strings and TextLinks, not of "
                    + (item == null ? "null" : item.getClass().getName()));
        }
        items.add(index, item);
    }

    /** @return the text pieces without the links */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (item instanceof String) {
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
