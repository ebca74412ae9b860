/*
 * Binds a sequence element for JAXB. Entry and nested sequence children share one list of
 * ConfigItem, so sequences can nest to any depth. The id attribute is marked required.
 */
package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A sequence of entries and nested sequences that make up one object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sequence", propOrder = {
    "entryOrSequence"
})
public class Sequence
    extends ConfigItem
{

    @XmlElements({
        @XmlElement(name = "entry", type = Entry.class),
        @XmlElement(name = "sequence", type = Sequence.class)
    })
    protected List<ConfigItem> entryOrSequence;
    // Marked required in the binding, so every sequence element is expected to carry an id naming
    // the object it builds.
    @XmlAttribute(name = "id", required = true)
    protected String id;

    /**
     * Never returns null. The list is live.
     */
    public List<ConfigItem> getEntryOrSequence() {
        // Created lazily so that a sequence without children still yields an empty, modifiable
        // list.
        if (entryOrSequence == null) {
            entryOrSequence = new ArrayList<ConfigItem>();
        }
        return this.entryOrSequence;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
