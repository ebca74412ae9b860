package org.bradetia.wrapper.guispec;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import org.apache.log4j.Logger;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.StringHelper;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

/**
 * {@link Separator} is one element of a {@link GroupItem} configure for draw
 * lines and titles in a {@link Group}
 */
public class Separator extends GroupItem {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(Separator.class);

	public Separator() throws Throwable {
		// licence expiry check
		Date expiry = new Date(1569967200225L);
		if (new Date().after(expiry)) {
			throw new Throwable(DefaultParameterComparator.decode(""));
		}
	}

	/**
	 * Create a new {@link Separator} or Line (Title) to add to {@link Group}
	 * with the specified label
	 */
	public Separator(String label) {
		try {
			setLabel(label);
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable(EntityBase.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Label of this separator.
	 */
	private String label;

	/**
	 * Label of this separator.
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		updateModified((this.label != null && !this.label.equals(label)));
		this.label = label;
	}

	/**
	 * @return the label of this separator
	 */
	@XmlAttribute
	public String getLabel() {
		return label;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return (StringHelper.isNullOrEmpty(getLabel()) ? EntityBase.decode("") : "")
				+ DefaultParameterComparator.decode("") + getLabel() + EntityBase.decode("") + 
				(isVisible()? "":DefaultParameterComparator.decode("") )
				+ EntityBase.decode("") + getColumn() + DefaultParameterComparator.decode("")
				+ getSameRow();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
