/*
 * Error message whose required stop attribute is a primitive boolean, so an instance built in code
 * reports false until it is set; the message text comes from Message.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "error")
public class Error
    extends Message
{

    @XmlAttribute(name = "stop", required = true)
    protected boolean stop;

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean value) {
        this.stop = value;
    }

}
