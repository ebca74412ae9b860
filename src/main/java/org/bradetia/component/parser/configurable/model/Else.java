/*
 * Holds the children of an else branch as one mixed list that keeps warn, entry and error elements
 * in document order.
 */
package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "else", propOrder = {
    "warnOrEntryOrError"
})
public class Else
    extends ConfigItem
{

    // Each element name maps to its own class, so list items are Warn, Entry or Error objects and
    // callers must check their type. The getter creates the list on first use and returns it live.
    @XmlElements({
        @XmlElement(name = "warn", type = Warn.class),
        @XmlElement(name = "entry", type = Entry.class),
        @XmlElement(name = "error", type = Error.class)
    })
    protected List<Object> warnOrEntryOrError;

    public List<Object> getWarnOrEntryOrError() {
        if (warnOrEntryOrError == null) {
            warnOrEntryOrError = new ArrayList<Object>();
        }
        return this.warnOrEntryOrError;
    }

}
