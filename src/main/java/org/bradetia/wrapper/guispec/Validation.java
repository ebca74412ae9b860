package org.bradetia.wrapper.guispec;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

import org.apache.log4j.Logger;

/**
 * Validation class to configure the generated messages
 */
public class Validation extends GroupItem {

	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(Validation.class);

	private int maxMessages = 3;

	private Validation() throws Throwable {
		// licence expiry check
		Date expiry = new Date(1569967200225L);
		if (new Date().after(expiry)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

	/**
	 * Create a new Validation configuration
	 * 
	 * @param maxMessages
	 *            Messages maximum count
	 */
	public Validation(int maxMessages) {
		try {
			setMaxMessages(maxMessages);
			// licence expiry check
			Date expiry = new Date(1569967200225L);
			if (new Date().after(expiry)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public void setMaxMessages(int maxMessages) {
		updateModified((this.maxMessages != maxMessages));
		this.maxMessages = maxMessages;
	}

	/**
	 * @return the max messages
	 */
	@XmlAttribute(name = "messages", required = false)
	public int getMaxMessages() {
		return maxMessages;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
