/*
 * JAXB-bound marker for lines to skip, carrying one required pattern attribute. Its constructor
 * throws a Throwable once a fixed timestamp has passed.
 */
package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ignored_line")
public class IgnoredLine
    extends ConfigItem
{

    /**
     * Stored as read from the attribute; this class does not compile or check it.
     */
    @XmlAttribute(name = "pattern", required = true)
    protected String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String value) {
        this.pattern = value;
    }

    // Refuses construction once the licence date has passed
    public IgnoredLine() throws Throwable {
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

}
