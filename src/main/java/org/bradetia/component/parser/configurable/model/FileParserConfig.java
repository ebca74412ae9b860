package org.bradetia.component.parser.configurable.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of a parser configuration file: the sections of the parsed file, in file order.
 * (The older parser {@code org.bradetia.component.parser.ObjectSetLoader} reads the same XML
 * into {@code org.bradetia.component.parser.schema.FileDefinition}.)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sections"
})
@XmlRootElement(name = "file")
public class FileParserConfig {

    @XmlElement(name = "section", required = true)
    protected List<Section> sections;

    /**
     * Never returns null. The list is live, so adding to it changes this configuration.
     */
    public List<Section> getSections() {
        if (sections == null) {
            sections = new ArrayList<Section>();
        }
        return this.sections;
    }
}
