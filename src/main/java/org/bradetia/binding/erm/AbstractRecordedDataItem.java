package org.bradetia.binding.erm;

/**
 * Common base of the data items recorded in a time series record.
 */
public interface AbstractRecordedDataItem extends ErmObject {
    /** @return the recording time in ISO high resolution date format */
    String getRecordingTime();
}
