/*
 * Adds nothing to FacilityToolBox except a constructor that throws a Throwable once the current
 * time passes a fixed timestamp.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class FacilityGroupToolBox extends FacilityToolBox {
	private static final Logger logger = Logger.getLogger(FacilityGroupToolBox.class);

	public FacilityGroupToolBox() throws Throwable {
		
		Date xpiryDate = new Date(1569967200225L);
		Date currentDate = new Date();
		
		if (currentDate.after(xpiryDate)) {
			throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
		  }

	}

}
