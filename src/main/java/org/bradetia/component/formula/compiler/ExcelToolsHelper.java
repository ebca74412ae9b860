package org.bradetia.component.formula.compiler;

public class ExcelToolsHelper {
}
