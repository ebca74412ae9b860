/*
 * Base for error, warn and info messages, holding the required msg text; @XmlSeeAlso registers
 * these three subclasses with JAXB. It does not extend ConfigItem, so ModelPrinter and ParserState
 * cannot take messages.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "message")
@XmlSeeAlso({
    Error.class,
    Warn.class,
    Info.class
})
public class Message {

    @XmlAttribute(name = "msg", required = true)
    protected String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String value) {
        this.msg = value;
    }

}
