package org.bradetia.binding;

public class Effectivity {
}
