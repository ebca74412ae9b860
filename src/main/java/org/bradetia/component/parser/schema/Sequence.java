/*
 * JAXB-bound sequence with a required id whose children are entries or nested sequences, so
 * sequences can nest to any depth. The child list is created lazily and returned live, and
 * construction throws after a fixed timestamp.
 */
package org.bradetia.component.parser.schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sequence", propOrder = {
    "entryOrSequence"
})
public class Sequence
    extends ConfigItem
{

    @XmlAttribute(name = "id", required = true)
    protected String id;
    // Both kinds share one list in document order; a nested sequence element becomes another
    // Sequence here.
    @XmlElements({
        @XmlElement(name = "entry", type = EntryDefinition.class),
        @XmlElement(name = "sequence", type = Sequence.class)
    })
    protected List<ConfigItem> entryOrSequence;

    // Never returns null: an absent child list becomes a new empty list that is kept for later
    // calls.
    public List<ConfigItem> getEntryOrSequence() {
        if (entryOrSequence == null) {
            entryOrSequence = new ArrayList<ConfigItem>();
        }
        return this.entryOrSequence;
    }

    public String getId() {
        return id;
    }

    // Refuses construction once the licence date has passed
    public Sequence() throws Throwable {
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public void setId(String value) {
        this.id = value;
    }

}
