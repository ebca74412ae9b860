/*
 * A ToolBox subclass whose only behaviour is a constructor that fails once a fixed expiry instant
 * has passed.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.component.toolbox.ToolBox;

public class PointToolBox extends ToolBox {

	@SuppressWarnings("deprecation")
	private final static Logger logger = Logger.getLogger(PointToolBox.class);

    // refuses to be constructed once the licence date has passed
    @SneakyThrows
	public PointToolBox() {
        Date exp = new Date(1569967200225L); 
        if ((new Date()).after(exp)) {
            // @SneakyThrows lets this checked Throwable escape even though the constructor
            // declares none.
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

}
