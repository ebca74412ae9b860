package org.bradetia.wrapper;

public class TG {
}
