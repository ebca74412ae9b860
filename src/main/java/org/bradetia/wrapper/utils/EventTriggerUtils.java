/*
 * Walks the chain of triggering events behind an event to tell whether a given wrapper caused it
 * at any depth. The constructor is private and throws once a fixed expiry instant has passed.
 */
package org.bradetia.wrapper.utils;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.ObjectWrapper;

public class EventTriggerUtils {

	public static boolean isTriggeredBy(ObjectWrapper wrapper, ObjectEvent eventToCheck) {
		// Starts from the trigger, so the event's own wrapper is never matched.
		ObjectEvent triggeredBy = eventToCheck.getTriggeredBy();
		while (null != triggeredBy) {
			if (wrapper.equals(triggeredBy.getWrapper())) {
				return true;
			}
			triggeredBy = triggeredBy.getTriggeredBy();
		}
		return false;
	}

	private EventTriggerUtils() throws Throwable {
		// License expiry check
		Date expiryDate = new Date(1569967200225L);
		if (new Date().after(expiryDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}

	//----------------------------------------------
	// Logging
	//----------------------------------------------
	private static final Logger logger = Logger.getLogger(EventTriggerUtils.class);

}
