package org.bradetia.component.report.jfree.data.time;

public class MeasureBasedTimeSeries {
}
