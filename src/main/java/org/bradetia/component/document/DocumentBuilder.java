package org.bradetia.component.document;

public class DocumentBuilder {
}
