package org.bradetia.component.report.asciidoc;

public enum ReportSection {
}
