package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import org.bradetia.directory.DirectoryEntry;

/**
 * Stand-in for the information server: a person entry of the directory (common name and surname).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Person extends DirectoryEntry {

    @XmlAttribute(name = "surname")
    private String surname;

    protected Person() {
    }

    public String getSurname() {
        return surname;
    }
}
