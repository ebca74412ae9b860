package org.bradetia.component.formula;

public class StochasticalParameter {
}
