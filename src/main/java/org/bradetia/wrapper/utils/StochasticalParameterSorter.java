/*
 * Orders parameters with nulls first, then those with non-empty names before null or empty ones,
 * then by name, with the parameters' own ordering breaking ties.
 */
package org.bradetia.wrapper.utils;

import java.util.Comparator;

import org.bradetia.component.formula.DefaultParameter;
import org.bradetia.util.StringHelper;

public class StochasticalParameterSorter implements Comparator<DefaultParameter> {

	@Override
	public int compare(DefaultParameter o1, DefaultParameter o2) {
	    if (o1 == null)   
	        return Integer.MIN_VALUE; // -> null erst am Anfang ausgeben
	    if (o2 == null)
	        return Integer.MAX_VALUE;
	    // A null or empty name sorts after a non-empty one.
	    boolean empty1 = StringHelper.isNullOrEmpty(o1.getName());
	    boolean empty2 = StringHelper.isNullOrEmpty(o2.getName());
	    if (empty1 != empty2)
	        return empty1 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
	    // Two empty names count as a tie, so such pairs go straight to the parameters' compareTo.
	    int names = empty1 ? 0 : o1.getName().compareTo(o2.getName());
	    if (names != 0)
	        return names;
	    return o1.compareTo(o2);
	}
}
