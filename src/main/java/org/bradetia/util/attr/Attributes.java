package org.bradetia.util.attr;

public class Attributes {
}
