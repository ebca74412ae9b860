/*
 * Walks back through the chain of events that triggered an event to tell whether a given wrapper
 * already appears somewhere upstream in that chain.
 */
package org.bradetia.wrapper.utils;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;

public class EventUtils {

	private static final Logger log = Logger.getLogger(EventUtils.class);

	private EventUtils() {
	}

	public static boolean isInEventPath(ObjectWrapper wrapper, ObjectEvent event) {

		// The walk starts at the trigger, so the wrapper of the event passed in is never checked
		// itself.
		ObjectEvent currentEvent = event.getTriggeredBy();

		while (null != currentEvent) {
			if (wrapper.equals(currentEvent.getWrapper())) {
				return true;
			}
			currentEvent = currentEvent.getTriggeredBy();
		}
		return false;
	}

}
