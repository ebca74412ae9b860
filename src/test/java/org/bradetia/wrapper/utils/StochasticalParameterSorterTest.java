/*
 * Sorts three parameters with StochasticalParameterSorter: one named, one with an empty name and
 * one with a null name. It tells them apart by their distinct values.
 */
package org.bradetia.wrapper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bradetia.component.formula.DefaultParameter;
import org.junit.jupiter.api.Test;

/**
 * Parameters without a name sort after named ones, in both directions of a comparison.
 */
class StochasticalParameterSorterTest {

    @Test
    void parametersWithoutNameSortLast() {
        StochasticalParameterSorter sorter = new StochasticalParameterSorter();
        DefaultParameter empty = new DefaultParameter("", 1.0);
        DefaultParameter unnamed = new DefaultParameter(null, 2.0);
        DefaultParameter length = new DefaultParameter("length", 3.0);
        // Swapping the two unnamed parameters must flip the sign of the comparison, so the order
        // stays consistent.
        assertEquals(-Integer.signum(sorter.compare(empty, unnamed)), Integer.signum(sorter.compare(unnamed, empty)));
        List<DefaultParameter> parameters = new ArrayList<>(List.of(empty, unnamed, length));
        parameters.sort(sorter);
        // The values 3.0, 2.0, 1.0 mean length comes first, then the null name, then the empty
        // name.
        assertEquals(List.of(3.0, 2.0, 1.0), parameters.stream().map(DefaultParameter::getValue).collect(Collectors.toList()));
    }
}
