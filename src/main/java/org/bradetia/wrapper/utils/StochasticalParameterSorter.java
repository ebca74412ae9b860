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
	    // If o1 has a null or empty name, it sorts after o2.
	    if (StringHelper.isNullOrEmpty(o1.getName()))
	        return Integer.MAX_VALUE;
	    int names = o1.getName().compareTo(o2.getName());
	    if (names != 0)
	        return names;
	    // Parameters with equal names fall back to their own ordering.
	    return o1.compareTo(o2);
	}
}
