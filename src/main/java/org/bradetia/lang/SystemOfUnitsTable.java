package org.bradetia.lang;

public class SystemOfUnitsTable {
}
