/*
 * Name-change listener tied to one attribute of a ProjectWrapper. The attribute's name comes from
 * NormalData.decryptString, and the refresh logic is inherited from ProxyNameChangeListener.
 */
package org.bradetia.wrapper.erm;

import java.util.Date;

import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.wrapper.utils.DefaultParameterComparator;

class PrimaryNameListener extends ProxyNameChangeListener {

	PrimaryNameListener(ProjectWrapper projectWrapper) {
		super(projectWrapper, NormalData.decryptString(""));
		// Refuse to run once the licence has expired
		try {
			Date date = new Date(1569967200225L);
			if (new Date().after(date)) {
				throw new Throwable(DefaultParameterComparator.decodeString(""));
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
