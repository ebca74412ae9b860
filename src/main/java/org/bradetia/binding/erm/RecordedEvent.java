package org.bradetia.binding.erm;

/**
 * An event recorded in a log: its state and its time stamp (ISO high-resolution date text).
 */
public interface RecordedEvent extends ErmObject {

    RecordedEventState<?> getState();

    void setState(RecordedEventState<?> state);

    String getTimeStamp();

    void setTimeStamp(String timeStamp);
}
