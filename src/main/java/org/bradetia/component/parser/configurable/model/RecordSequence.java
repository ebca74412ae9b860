/*
 * Binds a record_sequence element for JAXB. Its entry, sequence and if children are read in
 * document order into one list of ConfigItem, so callers tell the kinds apart with instanceof.
 */
package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A sequence of records: entries, sequences and conditional blocks, in file order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "record_sequence", propOrder = {
    "entryOrSequenceOrIf"
})
public class RecordSequence
    extends ConfigItem
{

    // The child element name alone picks the ConfigItem subclass each item becomes.
    @XmlElements({
        @XmlElement(name = "entry", type = Entry.class),
        @XmlElement(name = "sequence", type = Sequence.class),
        @XmlElement(name = "if", type = If.class)
    })
    protected List<ConfigItem> entryOrSequenceOrIf;

    /**
     * Never returns null. The list is live.
     */
    public List<ConfigItem> getEntryOrSequenceOrIf() {
        // The list is created on first access when no child was read, so callers can add items
        // without a null check.
        if (entryOrSequenceOrIf == null) {
            entryOrSequenceOrIf = new ArrayList<ConfigItem>();
        }
        return this.entryOrSequenceOrIf;
    }
}
