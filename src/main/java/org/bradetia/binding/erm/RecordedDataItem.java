package org.bradetia.binding.erm;

/**
 * A recorded data item holding its value as text.
 */
public interface RecordedDataItem extends AbstractRecordedDataItem {

    String getValue();

    void setValue(String value);

    void setRecordingTime(String recordingTime);
}
