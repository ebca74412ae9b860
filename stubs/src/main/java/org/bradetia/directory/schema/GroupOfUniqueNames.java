package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.bradetia.directory.DirectoryEntry;

/**
 * Stand-in for the information server: a group entry of the directory, known by its common name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupOfUniqueNames extends DirectoryEntry {

    protected GroupOfUniqueNames() {
    }
}
