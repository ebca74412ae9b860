package org.bradetia.component.parser.configurable.model;

public class FileParserConfig {
}
