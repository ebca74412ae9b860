package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entry")
public class EntryDefinition extends ConfigItem {

    @XmlAttribute(name = "ignore_lines_before")
    protected Integer ignoreLinesBefore;
    @XmlAttribute(name = "ignore_lines_after")
    protected Integer ignoreLinesAfter;
    @XmlAttribute(name = "min")
    protected Integer min;
    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "max")
    protected Integer max;

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getId() {
        return id;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * Sets the value of the ignoreLinesAfter property.
     *
     * @param value allowed object is
     *                         {@link Integer }
     */
    public void setIgnoreLinesAfter(Integer value) {
        this.ignoreLinesAfter = value;
    }

    /**
     * Gets the value of the ignoreLinesAfter property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getIgnoreLinesAfter() {
        return ignoreLinesAfter;
    }

    public Integer getIgnoreLinesBefore() {
        return ignoreLinesBefore;
    }

    /**
     * Sets the value of the ignoreLinesBefore property.
     *
     * @param value allowed object is
     *                          {@link Integer }
     */
    public void setIgnoreLinesBefore(Integer value) {
        this.ignoreLinesBefore = value;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *           {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

    public void setMax(Integer value) {
        this.max = value;
    }

    public EntryDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

    public void setMin(Integer value) {
        this.min = value;
    }

}
