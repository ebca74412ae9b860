/*
 * Tool box for recorded events that adds no behaviour beyond its parent; its constructor throws a
 * Throwable once the current time passes a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class RecordedEventToolBox extends InformationObjectToolBox {
private static final Logger logger = Logger
			.getLogger(RecordedEventToolBox.class);
public RecordedEventToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		}
	}
}
