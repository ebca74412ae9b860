package org.bradetia.lang;

public class StringChoice {
}
