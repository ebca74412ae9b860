package org.bradetia.component.document.model;

public class TextLink {
}
