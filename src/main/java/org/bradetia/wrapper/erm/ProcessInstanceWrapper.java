package org.bradetia.wrapper.erm;

public class ProcessInstanceWrapper<T> {
}
