package org.bradetia.lang;

public class FormulaType {
}
