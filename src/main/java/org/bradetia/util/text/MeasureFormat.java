package org.bradetia.util.text;

public class MeasureFormat {
}
