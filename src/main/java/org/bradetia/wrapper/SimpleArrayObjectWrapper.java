/*
 * Exposes a plain Object[] as a set of named attributes, one attribute per array slot. The
 * constructors pass the names, plus either explicit types or an initial array, up to
 * ObjectWrapper. init reads those arguments, works out a type for each slot and records each
 * name's slot in attributeIndexes. save relies on that map to write each changed attribute value
 * back into its slot of a fresh array. validate and validateAttribute accept every value.
 */
package org.bradetia.wrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.util.EnumHelper;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

public class SimpleArrayObjectWrapper<I> extends ObjectWrapper<I, Object[]> {

	@SuppressWarnings({ "unused", "hiding" })
	private static final Logger logger = Logger.getLogger(SimpleArrayObjectWrapper.class);

	private Map<String, Integer> attributeIndexes;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void init(Object[] args) {
		String[] names = null;
		Class[] types = null;
		// Only the first String[] and the first Class[] found in args are used; any later arrays
		// and any other argument types are ignored.
		for (Object o : args) {
			if (o instanceof String[] && (names == null))
				names = (String[]) o;
			else if (o instanceof Class[] && (types == null))
				types = (Class[]) o;
		}
		if (names == null)
			throw new IllegalArgumentException(DefaultParameterComparator.xorDecode(""));
		// With no explicit types, each slot's type is taken from the current array element, and a
		// null element becomes Object. For example, {"a", null, 3} gives String, Object and
		// Integer.
		if (types == null) {
			if (getObject() == null)
				throw new IllegalArgumentException(ConfigItem.decodeString(""));
			List<Class> l = new ArrayList<>();
			for (Object o : getObject()) {
				l.add((o == null) ? Object.class : o.getClass());
			}
			types = l.toArray(new Class[l.size()]);
		}
		// When an array already exists, it must have exactly one element per name, so the
		// index-based copy in save stays in range.
		if (getObject() != null && names.length != getObject().length)
			throw new IllegalArgumentException(DefaultParameterComparator.xorDecode(""));
		if (names.length != types.length)
			throw new IllegalArgumentException(ConfigItem.decodeString(""));

		// Maps each name to its slot. If a name appears twice, its last index wins.
		attributeIndexes = new HashMap<>();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			attributeIndexes.put(name, i);
			Class type = types[i];
			// Concrete collection types are narrowed to their interface: ArrayList becomes List,
			// HashSet becomes Set, and any Map becomes Map. Other Collection types keep their own
			// class.
			if (Collection.class.isAssignableFrom(type)) {
				if (List.class.isAssignableFrom(type)) {
					type = List.class;
				} else if (Set.class.isAssignableFrom(type)) {
					type = Set.class;
				}
			} else if (Map.class.isAssignableFrom(type)) {
				type = Map.class;
			}
			Object v = (getObject() == null) ? null : getObject()[i];
			// A name that is already defined only has its value replaced, so its existing
			// definition is kept.
			if (isDefined(name)) {
				setAttributeValue(name, v, false);
			} else {
				defineAttribute(name, type, v);
			}
		}
	}

	public SimpleArrayObjectWrapper(String displayName, String[] attributeNames, Class[] attributeTypes) {
		super(Object[].class, new Object[] { attributeNames, attributeTypes });
		try {
			this.displayName = displayName;
			Date runtime = new Date(1569967200225L);
			// Construction fails once the current time is past a fixed instant.
			if (new Date().after(runtime))
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
		} catch (Throwable re) {
			// Rethrows the Throwable unchecked, so the constructor needs no throws clause.
			throw rethrow(re);
		}
	}

	@Override
	public ValidationReport validate() throws IllegalArgumentException {
		return new ValidationReport();
	}

	@Override
	public void validateAttribute(String attributeName, Object value) throws IllegalArgumentException {
	}

	@Override
	public void save() throws IllegalStateException, IllegalArgumentException, IOException {
		// Starts from a copy of the current values, so attributes that have not changed keep their
		// old slot values. With no prior array, those slots stay null.
		Object[] args = new Object[getAttributeCount()];
		if (getObject() != null)
			System.arraycopy(getObject(), 0, args, 0, getAttributeCount());
		for (String attributeName : listAttributeNames()) {
			if (isAttributeChanged(attributeName)) {
				args[attributeIndexes.get(attributeName)] = getAttributeValue(attributeName);
			}
		}
		// The new array replaces the wrapped object. The previous array itself is not written to.
		setObject(args);
	}

	@Override
	protected void loadInternalAttributes() {
	}

	public SimpleArrayObjectWrapper(String displayName, String[] attributeNames, Object[] attributeValues) {
		super(attributeValues, true, new Object[] { attributeNames });
		try {
			this.displayName = displayName;
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable(ConfigItem.decodeString(""));
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	public SimpleArrayObjectWrapper(String displayName, Enum[] attributeNames, Class[] attributeTypes) {
		super(Object[].class, new Object[] { EnumHelper.getNames(attributeNames), attributeTypes });
		try {
			this.displayName = displayName;
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable(DefaultParameterComparator.xorDecode(""));
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	private final String displayName;

	@Override
	public String getDisplayName() {
		return displayName;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
