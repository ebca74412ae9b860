package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "header_record")
public class HeaderRecordDefinition extends ConfigItem {

    @XmlAttribute(name = "id", required = true)
    protected String id;
    @XmlAttribute(name = "separator", required = true)
    protected String separator;

    /**
     * Sets the value of the separator property.
     *
     * @param value allowed object is
     *                  {@link String }
     */
    public void setSeparator(String value) {
        this.separator = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getId() {
        return id;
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

    /**
     * Gets the value of the separator property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getSeparator() {
        return separator;
    }

	public HeaderRecordDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

}
