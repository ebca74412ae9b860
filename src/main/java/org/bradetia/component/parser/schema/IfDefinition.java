/*
 * Maps an if element, which has a required line prefix attribute, a list of entry definitions, an
 * optional info message and an optional else block. JAXB binds these directly to the fields, and
 * the elements follow the propOrder sequence: entries, info, else.
 */
package org.bradetia.component.parser.schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "if", propOrder = {
        "entries",
        "info",
        "elseBlock"
})
public class IfDefinition
        extends ConfigItem {

    // The field is named elseBlock because else is a Java keyword. The XML name maps it back to
    // the else element, and getElse and setElse expose it.
    @XmlElement(name = "else")
    protected ElseDefinition elseBlock;
    // With field access and no annotation, this binds to a child element named info.
    protected InfoDefinition info;
    @XmlElement(name = "entry", required = true)
    protected List<EntryDefinition> entries;
    // Read from an attribute of the if element, not from a child element.
    @XmlAttribute(name = "line_starts_with", required = true)
    protected String lineStartsWith;

    public InfoDefinition getInfo() {
        return info;
    }

    public String getLineStartsWith() {
        return lineStartsWith;
    }

    /**
     * Sets the value of the info property.
     *
     * @param value allowed object is
     *             {@link InfoDefinition }
     */
    public void setInfo(InfoDefinition value) {
        this.info = value;
    }

    public ElseDefinition getElse() {
        return elseBlock;
    }

    public void setElse(ElseDefinition value) {
        this.elseBlock = value;
    }

    /**
     * Sets the value of the lineStartsWith property.
     *
     * @param value allowed object is
     *                       {@link String }
     */
    public void setLineStartsWith(String value) {
        this.lineStartsWith = value;
    }

    // The list is created on first access, so callers get an empty live list instead of null and
    // can add entries to it directly.
    public List<EntryDefinition> getEntries() {
        if (entries == null) {
            entries = new ArrayList<EntryDefinition>();
        }
        return this.entries;
    }

    // Construction fails with a Throwable once the clock passes a fixed instant.
    public IfDefinition() throws Throwable {
        final Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

}
