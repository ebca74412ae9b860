package org.bradetia.binding.erm;

import java.util.Set;

/**
 * The state recorded with an event: the state reached and the values recorded with it.
 *
 * @param <T> the type of the state reached
 */
public interface RecordedEventState<T> extends InformationObject {

    T getState();

    void setState(T state);

    Set<KeyValue> getValues();
}
