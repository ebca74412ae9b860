package org.bradetia.component.document;

public class Format {
}
