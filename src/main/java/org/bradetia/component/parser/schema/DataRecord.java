/*
 * JAXB-bound description of a data record. It holds a required id, optional settings for ignoring,
 * the first line, multiple lines, the separator and newline skipping, and an ordered list of field
 * definitions. Unset attributes read as null, except that the separator falls back to a decoded
 * default and the field list is created on first access. The constructor throws a Throwable after
 * a fixed timestamp, so any object creation, including by JAXB, fails after that point.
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

import org.bradetia.wrapper.ObjectEvent;

/**
 * Field access makes JAXB read and write the annotated fields directly, so these getters and
 * setters are not on the binding path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data_record", propOrder = {
    "fields"
})
public class DataRecord
    extends ConfigItem
{

    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "ignored")
    protected Boolean ignored;
    @XmlAttribute(name = "first_line")
    protected String firstLine;
    @XmlAttribute(name = "multiple_lines")
    protected Boolean multipleLines;
    @XmlAttribute(name = "separator")
    protected String separator;
    // Left null when the attribute is absent; no default count is applied.
    @XmlAttribute(name = "new_line_ignore")
    protected Integer newLineIgnore;
    @XmlElement(name = "field", required = true)
    protected List<FieldDefinition> fields;

    public void setNewLineIgnore(Integer value) {
        this.newLineIgnore = value;
    }

    public void setMultipleLines(Boolean value) {
        this.multipleLines = value;
    }

    public String getId() {
        return id;
    }

    public void setIgnored(Boolean value) {
        this.ignored = value;
    }

    public void setId(String value) {
        this.id = value;
    }

    public Boolean getMultipleLines() {
        return multipleLines;
    }

    public Boolean getIgnored() {
        return ignored;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public Integer getNewLineIgnore() {
        return newLineIgnore;
    }

    public void setFirstLine(String value) {
        this.firstLine = value;
    }

    // Refuses construction once the licence date has passed
    public DataRecord() throws Throwable {
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable(ObjectEvent.decodeString(""));
        }
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

    // Returns the live list, created on the first call. There is no setter, so entries are added
    // through this list.
    public List<FieldDefinition> getFields() {
        if (fields == null) {
            fields = new ArrayList<FieldDefinition>();
        }
        return this.fields;
    }

    public String getSeparator() {
        if (separator == null) {
            // A null separator, whether from a missing attribute or from setSeparator(null), reads
            // as the decoded default while the field itself stays null.
            return ConfigItem.decodeString("");
        }
        return separator;
    }

}
