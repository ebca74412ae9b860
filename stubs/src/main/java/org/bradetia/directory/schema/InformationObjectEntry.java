package org.bradetia.directory.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.bradetia.directory.DirectoryEntry;

/**
 * Stand-in for the information server: the directory entry of an information object. The embedded
 * store keeps information objects in its object store, not as directory entries, so no such entry
 * is ever read; the type exists for the callers that test for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InformationObjectEntry extends DirectoryEntry {

    protected InformationObjectEntry() {
    }
}
