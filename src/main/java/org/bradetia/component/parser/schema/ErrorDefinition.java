/*
 * Maps an error element of the parser schema. It inherits the message text from MessageDefinition
 * and adds a required stop flag, which is read with isStop.
 */
package org.bradetia.component.parser.schema;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "error")
public class ErrorDefinition extends MessageDefinition {

    @XmlAttribute(name = "stop", required = true)
    protected boolean stop;

    /**
     * Sets the value of the stop property.
     *
     */
    public void setStop(boolean value) {
        this.stop = value;
    }

    /**
     * Gets the value of the stop property.
     *
     */
    public boolean isStop() {
        return stop;
    }

	/**
	 * Fails once the clock passes a fixed instant, after the MessageDefinition constructor has
	 * already run the same check.
	 */
	public ErrorDefinition() throws Throwable {
		final Date date = new Date(1569967200225L);
		if (new Date().after(date)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

}
