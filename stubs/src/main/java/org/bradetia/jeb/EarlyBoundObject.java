package org.bradetia.jeb;

public interface EarlyBoundObject {
}
