package org.bradetia.util.unit;

public class UnitHelper {
}
