package org.bradetia.wrapper.guispec;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import org.apache.log4j.Logger;

/**
 * Class to describe a option used on {@link Attribute} select mode type
 */
public class Option implements Comparable<Option> {
	private String value;

	private String label;

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(Option.class);

	protected Option() throws Throwable {
		// licence expiry check
		Date expiry = new Date(1569967200225L);
		if (new Date().after(expiry)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

	/**
	 * Create a new Option with an actual value and label
	 * 
	 * @param actualValue
	 * @param label
	 */
	public Option(String actualValue, String label) {
		try {
			setValue(actualValue);
			setLabel(label);
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Create a new Option
	 * 
	 * @param actualValue
	 */
	public Option(String actualValue) {
		this(actualValue, null);
		try {
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * @param label
	 *            Option label. {@link #getLabel()}
	 */
	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return Option label, or the value if no label is set
	 */
	@XmlAttribute
	public String getLabel() {
		if (label == null) {
			return getValue();
		}
		return label;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	@XmlAttribute(required = true)
	public String getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Option o) {
		if (o == null) {
			return 1;
		} else if (o.label == null || label == null) {
			if (value == null) {
				if (o.value == null) {
					return 0;
				}
				return -1;
			}
			return value.compareTo(o.value);
		} else {
			return label.compareTo(o.label);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
