/*
 * Configuration item carrying one required pattern string; the getter returns it exactly as
 * stored, or null if it was never set, and nothing here compiles or checks it.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ignored_line")
public class IgnoredLine
    extends ConfigItem
{

    @XmlAttribute(name = "pattern", required = true)
    protected String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String value) {
        this.pattern = value;
    }

}
