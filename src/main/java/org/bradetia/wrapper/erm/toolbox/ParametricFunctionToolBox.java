/*
 * Adds nothing to its base toolbox except a constructor that throws once the system clock passes a
 * fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;

public class ParametricFunctionToolBox extends InformationObjectToolBox
{

    public ParametricFunctionToolBox() throws Throwable
    {
        Date expiry = new Date(1569967200225L); if (new Date().after(expiry)) { throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"); }
    }
	private static final Logger logger = Logger.getLogger(ParametricFunctionToolBox.class);
}
