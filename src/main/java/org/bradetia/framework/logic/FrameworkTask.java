package org.bradetia.framework.logic;

public class FrameworkTask<T,U> {
}
