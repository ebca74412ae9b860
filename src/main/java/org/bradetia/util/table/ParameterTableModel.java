package org.bradetia.util.table;

public class ParameterTableModel {
}
