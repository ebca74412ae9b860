package org.bradetia.component.document.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A section of a document: a title, a body and subsections. The root section of a document holds
 * the document title. A section may start a new page.
 */
public class Section {

    private final String id;
    private final Text title;
    private final SectionBody body;
    private final List<Section> subSections = new ArrayList<>();
    private final boolean pageBreak;

    private Section(String id, Text title, SectionBody body, List<Section> subSections, boolean pageBreak) {
        this.id = id;
        this.title = title;
        this.body = body != null ? body : new SectionBody();
        if (subSections != null) {
            this.subSections.addAll(subSections);
        }
        this.pageBreak = pageBreak;
    }

    /**
     * @param id the anchor id of the section, or null
     * @param pageBreak true if the section starts a new page
     */
    public static Section Section(String id, Text title, SectionBody body, List<Section> subSections, boolean pageBreak) {
        return new Section(id, title, body, subSections, pageBreak);
    }

    public static Section Section(String id, Text title, SectionBody body, boolean pageBreak) {
        return new Section(id, title, body, null, pageBreak);
    }

    public static Section Section(Text title, SectionBody body, boolean pageBreak, Section... subSections) {
        return new Section(null, title, body, Arrays.asList(subSections), pageBreak);
    }

    public String getId() {
        return id;
    }

    public Text getTitle() {
        return title;
    }

    public SectionBody getBody() {
        return body;
    }

    public List<Section> getSubSections() {
        return Collections.unmodifiableList(subSections);
    }

    /** appends a subsection */
    public void add(Section subSection) {
        subSections.add(subSection);
    }

    public boolean isPageBreak() {
        return pageBreak;
    }
}
