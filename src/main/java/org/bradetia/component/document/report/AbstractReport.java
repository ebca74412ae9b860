package org.bradetia.component.document.report;

public class AbstractReport {
}
