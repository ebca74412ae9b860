/*
 * Wraps another, editable ObjectWrapper and mirrors a chosen set of its attributes. Values are
 * edited here and pushed back to the wrapped wrapper on save. init copies values, and for new
 * names also types, out of the wrapped wrapper. save(ValidationType) writes back only the changed
 * attributes, using the validation mode it is given. save() uses the wrapped wrapper's default
 * mode. The one- and two-argument constructors chain down to the three-argument one, so the
 * editable check and the time check run at every level of the chain.
 */
package org.bradetia.wrapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.util.validation.ValidationType;

/**
 * A wrapper that derives from a wrapper
 */
public class WrapperBasedWrapper<I, T extends ObjectWrapper> extends ObjectWrapper<I, T> {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(WrapperBasedWrapper.class);

	/**
	 * Attributes that have not changed are never written back, so values the wrapped object holds
	 * for them stay untouched.
	 */
	public void save(ValidationType validationType) throws IllegalStateException, IllegalArgumentException, IOException {
		for (String attributeName : getChangedAttributeNames()) {
			Object v = getAttributeValue(attributeName);
			((ObjectWrapper) getObject()).setAttributeValue(attributeName, v, validationType);
		}
	}

	public WrapperBasedWrapper(T w, Collection<String> attributeNames) {
		this(w, attributeNames, true);
		try {
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable(FileDefinition.decodeText(""));
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	@Override
	protected void loadInternalAttributes() {
	}

	@Override
	public String getDisplayName() {
		return new StringBuilder().append(EntityBase.decodeString("")).append(((ObjectWrapper) getObject()).getDisplayName()).toString();
	}

	@Override
	protected void init(Object[] args) {
		// A missing, empty, null or non-collection first argument means refresh: every attribute
		// already defined here is reloaded from the wrapped wrapper, and no new attribute is
		// defined.
		if (null == args || args.length <= 0 || args[0] == null || !(args[0] instanceof Collection)) {
			// Refresh every defined attribute from the wrapped object
			for (String attributeName : listAttributeNames()) {
				Object v = ((ObjectWrapper) getObject()).getAttributeValue(attributeName);
				setAttributeValue(attributeName, v);
			}
			return;
		}
		@SuppressWarnings("unchecked")
		Collection<String> attributeNames = (Collection<String>) args[0];
		for (String attributeName : attributeNames) {
			Object v = ((ObjectWrapper) getObject()).getAttributeValue(attributeName);

			if (isDefined(attributeName)) {
				setAttributeValue(attributeName, v);
			} else {
				// A new name takes its type from the wrapped wrapper, so both wrappers keep the
				// same type for each attribute.
				defineAttribute(attributeName, ((ObjectWrapper) getObject()).getAttributeType(attributeName), v);
			}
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
		save(((ObjectWrapper) getObject()).getDefaultValidationMode());

	}

	public WrapperBasedWrapper(T w) {
		// Mirrors every attribute the wrapped wrapper lists and uses core-object equivalence by
		// way of the chained constructor.
		this(w, w.listAttributeNames());
		try {
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable(FileDefinition.decodeText(""));
		} catch (Throwable re) {
			throw rethrow(re);
		}
	}

	public WrapperBasedWrapper(T w, Collection<String> attributeNames, boolean isCoreObjectEquivalence) {
		super(w, isCoreObjectEquivalence, new Object[]{attributeNames});
		try {
			// Rejects a wrapper that is not editable, because save has to write values back into
			// it.
			if (!w.isEditable())
				throw new IllegalArgumentException(new StringBuilder()
						.append(EntityBase.decodeString(""))
						.append(w.getDisplayName())
						.append(FileDefinition.decodeText(""))
						.toString());
			Date runtime = new Date(1569967200225L);
			if (new Date().after(runtime))
				throw new Throwable(EntityBase.decodeString(""));
		} catch (Throwable re) {
			// Passes both the IllegalArgumentException and the time failure out unchecked.
			throw rethrow(re);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

}
