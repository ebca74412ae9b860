/*
 * Configuration item for one entry, with a required id and the optional integer attributes
 * ignore_lines_after, ignore_lines_before, max and min, each read straight from XML and returned
 * unchanged.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entry")
public class Entry
    extends ConfigItem
{

    @XmlAttribute(name = "id", required = true)
    protected String id;
    /**
     * All four Integer attributes are null when absent from the XML, so callers must treat null as
     * unset before unboxing; the setters also accept null to clear a value.
     */
    @XmlAttribute(name = "ignore_lines_after")
    protected Integer ignoreLinesAfter;
    @XmlAttribute(name = "ignore_lines_before")
    protected Integer ignoreLinesBefore;
    @XmlAttribute(name = "max")
    protected Integer max;
    @XmlAttribute(name = "min")
    protected Integer min;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public Integer getIgnoreLinesAfter() {
        return ignoreLinesAfter;
    }

    public void setIgnoreLinesAfter(Integer value) {
        this.ignoreLinesAfter = value;
    }

    public Integer getIgnoreLinesBefore() {
        return ignoreLinesBefore;
    }

    public void setIgnoreLinesBefore(Integer value) {
        this.ignoreLinesBefore = value;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer value) {
        this.max = value;
    }

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer value) {
        this.min = value;
    }

}
