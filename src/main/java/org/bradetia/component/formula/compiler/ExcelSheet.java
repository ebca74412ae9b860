package org.bradetia.component.formula.compiler;

public class ExcelSheet {
}
