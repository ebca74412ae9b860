package org.bradetia.component.report;

public interface ReportGenerator {
}
