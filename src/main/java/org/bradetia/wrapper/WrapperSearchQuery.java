/*
 * A LocalSearchQuery whose three execute variants, with no arguments, with positional array
 * arguments or with a parameter map, each run the matching generic execution with
 * AbstractInformationObjectWrapper as the result class. It is built either from a root
 * FilterExpression, with null given as the first base-class argument, or from an
 * ObjectSetRegistry. Both constructors fail once the current time is past a fixed instant, and
 * they raise that failure unchecked through rethrow.
 */
package org.bradetia.wrapper;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.LocalSearchQuery;

public class WrapperSearchQuery extends LocalSearchQuery {

	@SuppressWarnings({ "hiding", "unused" })
	private static final Logger logger = Logger.getLogger(WrapperSearchQuery.class);

	@SuppressWarnings("unused")
    private static final long versionStamp = 100120190208161701L;

	@SuppressWarnings("rawtypes")
	public Object executeWithArray(Object[] args) {
		return executeWithArrayGeneric(AbstractInformationObjectWrapper.class, args);
	}

	public WrapperSearchQuery(FilterExpression rootExpression) {
		super(null, rootExpression);
		try {
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	@SuppressWarnings("rawtypes")
	public Object executeWithMap(Map parameters) {
		return executeWithMapGeneric(AbstractInformationObjectWrapper.class, parameters);
	}

	@SuppressWarnings("rawtypes")
	public Object execute() {
		return executeGeneric(AbstractInformationObjectWrapper.class);
	}

	public WrapperSearchQuery(ObjectSetRegistry registry) {
		super(registry);
		try {
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// Erasure makes the cast a no-op, so the Throwable propagates without a throws clause.
		throw (E) thrown;
	}

}
