package org.bradetia.component.report.asciidoc;

/**
 * The sections of a part report written by {@link PartReportWriter}.
 */
public enum ReportSection {
    FULL_ATTRIBUTES,
    EXTENDED_ATTRIBUTES,
    BASIC_ATTRIBUTES,
    SUMMARY_ATTRIBUTES,
    INTERIOR_CUTOUTS,
    BEVELS_AND_CHAMFERS,
    MARKINGS_WITH_SHAPE,
    MARKINGS_WITHOUT_SHAPE,
    /** accepted, but it adds nothing to the report */
    UNKNOWN
}
