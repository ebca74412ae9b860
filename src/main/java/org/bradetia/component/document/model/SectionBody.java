package org.bradetia.component.document.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content of a {@link Section} before its subsections, in document order.
 */
public class SectionBody {

    public final List<SectionBodyItem> bodyItems = new ArrayList<>();

    public SectionBody(SectionBodyItem... items) {
        bodyItems.addAll(Arrays.asList(items));
    }
}
