package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "field")
public class FieldDefinition extends ConfigItem {

    @XmlAttribute(name = "elementSeparator")
    protected String elementSeparator;
    @XmlAttribute(name = "optional")
    protected Boolean optional;
    @XmlAttribute(name = "ignored")
    protected Boolean ignored;
    @XmlAttribute(name = "label", required = true)
    protected String label;
    @XmlAttribute(name = "omit_nulls")
    protected Boolean omitNulls;
    @XmlAttribute(name = "elements")
    protected Integer elements;
    @XmlAttribute(name = "start")
    protected Integer start;
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "trim")
    protected Boolean trim;
    @XmlAttribute(name = "starts_with")
    protected String startsWith;
    @XmlAttribute(name = "width")
    protected Integer width;
    @XmlAttribute(name = "paren")
    protected String paren;
    @XmlAttribute(name = "end")
    protected Integer end;

    /**
     * Sets the value of the label property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Sets the value of the omitNulls property.
     *
     * @param value allowed object is
     *                  {@link Boolean }
     */
    public void setOmitNulls(Boolean value) {
        this.omitNulls = value;
    }

    /**
     * Gets the value of the startsWith property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getStartsWith() {
        return startsWith;
    }

    /**
     * Gets the value of the start property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getStart() {
        return start;
    }

    /**
     * Gets the value of the label property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the value of the width property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getWidth() {
        return width;
    }

    /**
     * Gets the value of the omitNulls property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isOmitNulls() {
        return omitNulls;
    }

    public Boolean isIgnored() {
        return ignored;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the start property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setStart(Integer value) {
        this.start = value;
    }

    public FieldDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *             {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Sets the value of the end property.
     *
     * @param value allowed object is
     *            {@link Integer }
     */
    public void setEnd(Integer value) {
        this.end = value;
    }

    /**
     * Gets the value of the optional property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isOptional() {
        return optional;
    }

    /**
     * Sets the value of the optional property.
     *
     * @param value allowed object is
     *                 {@link Boolean }
     */
    public void setOptional(Boolean value) {
        this.optional = value;
    }

    public Boolean isTrim() {
        return trim;
    }

    /**
     * Gets the value of the elementSeparator property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getElementSeparator() {
        return elementSeparator;
    }

    /**
     * Gets the value of the paren property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getParen() {
        return paren;
    }

    /**
     * Sets the value of the elements property.
     *
     * @param value allowed object is
     *                 {@link Integer }
     */
    public void setElements(Integer value) {
        this.elements = value;
    }

    /**
     * Sets the value of the trim property.
     *
     * @param value allowed object is
     *             {@link Boolean }
     */
    public void setTrim(Boolean value) {
        this.trim = value;
    }

    /**
     * Sets the value of the elementSeparator property.
     *
     * @param value allowed object is
     *                         {@link String }
     */
    public void setElementSeparator(String value) {
        this.elementSeparator = value;
    }

    /**
     * Sets the value of the startsWith property.
     *
     * @param value allowed object is
     *                   {@link String }
     */
    public void setStartsWith(String value) {
        this.startsWith = value;
    }

    /**
     * Sets the value of the width property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setWidth(Integer value) {
        this.width = value;
    }

    public void setIgnored(Boolean value) {
        this.ignored = value;
    }

    /**
     * Sets the value of the paren property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setParen(String value) {
        this.paren = value;
    }

    /**
     * Gets the value of the elements property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getElements() {
        return elements;
    }

    /**
     * Gets the value of the end property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getEnd() {
        return end;
    }

}
