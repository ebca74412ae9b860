package org.bradetia.component.parser.configurable.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A warning message of an else block: it is logged and parsing goes on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "warn")
public class Warn
    extends Message
{
}
