/*
 * Maps an info element, which carries only the message text it inherits from MessageDefinition.
 */
package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "info")
public class InfoDefinition extends MessageDefinition {

    /**
     * Repeats the fixed-instant check after the superclass constructor has run its own.
     */
    public InfoDefinition() throws Throwable {
    	final Date date = new Date(1569967200225L);
    	if (new Date().after(date)) {
    		throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
    	}
    }

}
