package org.bradetia.binding.erm;

public class ParameterTable {
}
