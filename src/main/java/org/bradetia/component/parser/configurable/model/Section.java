/*
 * Binds a section element for JAXB. Its ignored_line, header_record, data_record, sequence and
 * record_sequence children go into one list as their mapped ConfigItem subclasses, and the id
 * attribute is kept as a string.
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
 * A section of the parsed file: ignored lines, header and data records, sequences and record
 * sequences, in file order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "section", propOrder = {
    "configItems"
})
public class Section
    extends ConfigItem
{

    // The element name alone picks the subclass, so a new kind of section child needs both a class
    // and an entry here.
    @XmlElements({
        @XmlElement(name = "ignored_line", type = IgnoredLine.class),
        @XmlElement(name = "header_record", type = HeaderRecord.class),
        @XmlElement(name = "data_record", type = DataRecord.class),
        @XmlElement(name = "sequence", type = Sequence.class),
        @XmlElement(name = "record_sequence", type = RecordSequence.class)
    })
    protected List<ConfigItem> configItems;
    // Unlike the id of a sequence, this attribute is optional, so getId may return null.
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Never returns null. The list is live.
     */
    public List<ConfigItem> getConfigItems() {
        if (configItems == null) {
            configItems = new ArrayList<ConfigItem>();
        }
        return this.configItems;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }
}
