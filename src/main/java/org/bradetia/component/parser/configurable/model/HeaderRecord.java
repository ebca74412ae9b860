/*
 * Header record definition with a required id and a required separator, both plain strings from
 * XML attributes; unlike DataRecord, getSeparator here returns null when unset instead of a
 * default.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "header_record")
public class HeaderRecord
    extends ConfigItem
{

    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "separator", required = true)
    protected String separator;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String value) {
        this.separator = value;
    }

}
