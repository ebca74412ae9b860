/*
 * Name-change listener for a second reference attribute of a ProjectWrapper, named through
 * ObjectFactory.decodeText. It adds only the expiry check to ProxyNameChangeListener.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.generator.shape3d.NormalData;

class SecondaryNameListener extends ProxyNameChangeListener {

	SecondaryNameListener(ProjectWrapper projectWrapper) {
		super(projectWrapper, ObjectFactory.decodeText(""));
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(NormalData.decryptString(""));
			}
		} catch (Throwable throwable) {
			// sneakyThrow never returns, so the caught Throwable leaves the constructor unwrapped
			// and undeclared.
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
