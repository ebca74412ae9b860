/*
 * Empty common base type for parser configuration elements; @XmlSeeAlso makes JAXB bind all the
 * listed subclasses whenever a context is built from this class.
 */
package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "config_item")
@XmlSeeAlso({
    HeaderRecord.class,
    IgnoredLine.class,
    Section.class,
    RecordSequence.class,
    Sequence.class,
    Entry.class,
    DataRecord.class,
    Field.class,
    Else.class,
    If.class
})
public class ConfigItem {


}
