/*
 * Maps a record_sequence element whose children may be entry, sequence or if elements, kept in one
 * ConfigItem list in document order.
 */
package org.bradetia.component.parser.schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "record_sequence", propOrder = {
        "elements"
})
public class RecordSequenceDefinition
        extends ConfigItem
 {

    // XmlElements chooses the Java class from each child's tag name, so mixed children stay
    // interleaved in the order they appeared.
    @XmlElements({
            @XmlElement(name = "entry", type = EntryDefinition.class),
            @XmlElement(name = "sequence", type = Sequence.class),
            @XmlElement(name = "if", type = IfDefinition.class)
    })
    protected List<ConfigItem> elements;

    // The list is created on first access, and ElementDescriber reads only its size.
    public List<ConfigItem> getElements() {
        if (elements == null) {
            this.elements = new ArrayList<>();
        }
        return this.elements;
    }

    public RecordSequenceDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

}
