package org.bradetia.wrapper.erm;

public class TransportationSegmentWrapper<T> {
}
