package org.bradetia.binding.erm;

public class RecordedEventState<T> {
}
