package org.bradetia.jeb;

public class JEBException {
}
