/*
 * JAXB-bound section with an optional id and an ordered mix of child items of five kinds. The
 * child list is created lazily and handed out live. The constructor throws a Throwable after a
 * fixed timestamp.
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
@XmlType(name = "section", propOrder = {
    "configItems"
})
public class Section2
    extends ConfigItem
{

    // Each element name maps to its own ConfigItem subclass, and all of them land in one list in
    // document order, so callers tell the kinds apart by instanceof.
    @XmlElements({
        @XmlElement(name = "ignored_line", type = IgnoredLine.class),
        @XmlElement(name = "header_record", type = HeaderRecordDefinition.class),
        @XmlElement(name = "data_record", type = DataRecord.class),
        @XmlElement(name = "sequence", type = Sequence.class),
        @XmlElement(name = "record_sequence", type = RecordSequenceDefinition.class)
    })
    protected List<ConfigItem> configItems;
    @XmlAttribute(name = "id")
    protected String id;

    // There is no setter; callers change the section's children through this returned list.
    public List<ConfigItem> getConfigItems() {
        if (configItems == null) {
            configItems = new ArrayList<ConfigItem>();
        }
        return this.configItems;
    }

    public void setId(String value) {
        this.id = value;
    }

    // Refuses construction once the licence date has passed
    public Section2() throws Throwable {
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    public String getId() {
        return id;
    }
}
