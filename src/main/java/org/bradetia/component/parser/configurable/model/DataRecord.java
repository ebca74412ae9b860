/*
 * JAXB-bound definition of a data record: its ordered field definitions, a required id, and
 * optional settings for ignoring it, multiple lines, line handling, separator and first line. An
 * optional attribute that is absent stays null; only getSeparator supplies a default.
 */
package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data_record", propOrder = {
    "fields"
})
public class DataRecord
    extends ConfigItem
{

    // JAXB fills this field directly in document order, and getFields creates it on first use.
    @XmlElement(name = "field", required = true)
    protected List<Field> fields;
    @XmlAttribute(name = "id", required = true)
    protected String id;
    // These boxed Booleans stay null when the attribute is absent, so the is-getters can return
    // null and unboxing that value throws.
    @XmlAttribute(name = "ignored")
    protected Boolean ignored;
    @XmlAttribute(name = "multiple_lines")
    protected Boolean multipleLines;
    @XmlAttribute(name = "new_line_ignore")
    protected Integer newLineIgnore;
    @XmlAttribute(name = "separator")
    protected String separator;
    @XmlAttribute(name = "first_line")
    protected String firstLine;

    // Returns the live list, not a copy, so callers add fields through it; there is no setter.
    public List<Field> getFields() {
        if (fields == null) {
            fields = new ArrayList<Field>();
        }
        return this.fields;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public Boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(Boolean value) {
        this.ignored = value;
    }

    public Boolean isMultipleLines() {
        return multipleLines;
    }

    public void setMultipleLines(Boolean value) {
        this.multipleLines = value;
    }

    public Integer getNewLineIgnore() {
        return newLineIgnore;
    }

    public void setNewLineIgnore(Integer value) {
        this.newLineIgnore = value;
    }

    // Without a separator attribute this returns the text \s, the regular-expression class for one
    // whitespace character. The field itself stays null, so setSeparator(null) brings the default
    // back.
    public String getSeparator() {
    	
    	if(separator==null)
    		return "\\s";
    	
        return separator;
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String value) {
        this.firstLine = value;
    }

}
