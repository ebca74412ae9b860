package org.bradetia.wrapper.erm.toolbox.parser;

public class ActivitySpecParser {
}
