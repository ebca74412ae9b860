package org.bradetia.lang;

public class ValueTypeChoice {
}
