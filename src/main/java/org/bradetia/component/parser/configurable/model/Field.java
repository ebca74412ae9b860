/*
 * JAXB-bound definition of one field within a data record: a required label and type, plus
 * optional position, flag and element settings. Every optional attribute is boxed, so one that is
 * absent from the XML reads back as null. Each getter returns the stored value unchanged and
 * supplies no default.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "field")
public class Field
    extends ConfigItem
{

    /**
     * label and type are required only by the XML binding; nothing here enforces them on objects
     * built in code.
     */
    @XmlAttribute(name = "label", required = true)
    protected String label;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    /**
     * start, end and width are stored independently and may each be null; nothing here checks that
     * they agree.
     */
    @XmlAttribute(name = "start")
    protected Integer start;
    @XmlAttribute(name = "end")
    protected Integer end;
    @XmlAttribute(name = "width")
    protected Integer width;
    /**
     * The Boolean flags have three states: true, false, or null when absent; unboxing an is-getter
     * result throws when it is null.
     */
    @XmlAttribute(name = "ignored")
    protected Boolean ignored;
    @XmlAttribute(name = "optional")
    protected Boolean optional;
    @XmlAttribute(name = "starts_with")
    protected String startsWith;
    @XmlAttribute(name = "paren")
    protected String paren;
    @XmlAttribute(name = "trim")
    protected Boolean trim;
    /**
     * elements is an Integer count and stays null when the attribute is not given.
     */
    @XmlAttribute(name = "elements")
    protected Integer elements;
    @XmlAttribute(name = "omit_nulls")
    protected Boolean omitNulls;
    /**
     * Unlike the other attribute names, this one is camel case, so configuration files must spell
     * it elementSeparator exactly.
     */
    @XmlAttribute(name = "elementSeparator")
    protected String elementSeparator;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer value) {
        this.start = value;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer value) {
        this.end = value;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer value) {
        this.width = value;
    }

    public Boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(Boolean value) {
        this.ignored = value;
    }

    public Boolean isOptional() {
        return optional;
    }

    public void setOptional(Boolean value) {
        this.optional = value;
    }

    public String getStartsWith() {
        return startsWith;
    }

    public void setStartsWith(String value) {
        this.startsWith = value;
    }

    public String getParen() {
        return paren;
    }

    public void setParen(String value) {
        this.paren = value;
    }

    public Boolean isTrim() {
        return trim;
    }

    public void setTrim(Boolean value) {
        this.trim = value;
    }

    public Integer getElements() {
        return elements;
    }

    public void setElements(Integer value) {
        this.elements = value;
    }

    public Boolean isOmitNulls() {
        return omitNulls;
    }

    public void setOmitNulls(Boolean value) {
        this.omitNulls = value;
    }

    public String getElementSeparator() {
        return elementSeparator;
    }

    public void setElementSeparator(String value) {
        this.elementSeparator = value;
    }

}
