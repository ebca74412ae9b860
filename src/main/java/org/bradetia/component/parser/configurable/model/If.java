package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A conditional block: when the current line starts with the pattern, the entries are read
 * (and the info message is given); otherwise the else block applies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "if", propOrder = {
    "entry",
    "info",
    "_else"
})
public class If
    extends ConfigItem
{

    @XmlElement(required = true)
    protected List<Entry> entry;
    protected Info info;
    @XmlElement(name = "else")
    protected Else _else;
    @XmlAttribute(name = "line_starts_with", required = true)
    protected String lineStartsWith;

    /**
     * Never returns null. The list is live.
     */
    public List<Entry> getEntry() {
        if (entry == null) {
            entry = new ArrayList<Entry>();
        }
        return this.entry;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info value) {
        this.info = value;
    }

    public Else getElse() {
        return _else;
    }

    public void setElse(Else value) {
        this._else = value;
    }

    /** @return the regular expression the current line is matched against */
    public String getLineStartsWith() {
        return lineStartsWith;
    }

    public void setLineStartsWith(String value) {
        this.lineStartsWith = value;
    }
}
