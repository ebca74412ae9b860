package org.bradetia.wrapper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.parser.schema.ConfigItem;

public abstract class AbstractObjectWrapperListener {
	private static final Logger log = Logger.getLogger( AbstractObjectWrapperListener.class );

	/**
	 * Updates the listener.
	 *
	 * @param objWrapper
	 * @param attributeName
	 * @param oldValue
	 * @param newValue
	 * @throws IllegalArgumentException
	 */
	public void update(ObjectWrapper objWrapper, String attributeName, Object oldValue, Object newValue) throws IllegalArgumentException {
		throw new UnsupportedOperationException(ObjectEvent.decode(""));
	}

	/**
	 * @return <code>true</code> if this listener is enabled.
	 */
	abstract boolean isEnabled();

	/**
	 * Sets the eventBroker.
	 *
	 * @param objWrapper
	 * @param attributeName
	 * @param eventBroker
	 */
	public abstract void setObjectEventBroker(final ObjectWrapper objWrapper, final String attributeName, final ObjectEventBroker eventBroker);

	/**
	 * @return <code>true</code> if this object's state has changed.
	 */
	abstract boolean isChanged();

	/**
	 * Initializes this listener after objects have been loaded.
	 *
	 * @param objectWrapper a ObjectWrapper instance
	 * @param attributeName
	 * @param rootType
	 * @param recursive
	 */
	public abstract void afterLoading(ObjectWrapper objectWrapper, String attributeName, Class rootType, boolean recursive);

	public abstract void beforeSaving(ObjectWrapper objectWrapper, String attributeName, WrapperBidiMap parts);

	public AbstractObjectWrapperListener() {
		// refuses to create instances once the built-in expiry date has passed
		try {
			if (new Date().after(new Date(1569967200225L))) {
				throw new Throwable(ConfigItem.decode(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public abstract void refreshVirtual(ObjectWrapper objWrapper, String virtualAttrName);

	public abstract void remove(ObjectWrapper object, String attributeName);

	/**
	 * Formats a message.
	 *
	 * @param messageIdentifier identifies the message template.
	 * @param arguments
	 * @return a <code>String</code> of the formatted terminology string.
	 * @throws IllegalArgumentException
	 */
	abstract String formatMessage(String messageIdentifier, Object... arguments) throws IllegalArgumentException;

	/**
	 * Builds the internal name of an attribute from its external name and additional information;
	 * by default this is the {@link #formatMessage(String, Object...)} form.
	 *
	 * @param attributeName the external attribute name
	 * @param additionalInfo further name parts
	 * @return the internal name
	 * @throws IllegalArgumentException
	 */
	String formatName(String attributeName, Object... additionalInfo) throws IllegalArgumentException {
		return formatMessage(attributeName, additionalInfo);
	}

	/**
	 * Localizes a <code>String</code>.
	 *
	 * @param s
	 * @return
	 */
	abstract String localize(final String s);

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
