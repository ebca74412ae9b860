/*
 * Toolbox base type whose constructor throws a Throwable, without a throws clause through Lombok's
 * SneakyThrows, once the current time passes a fixed instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.component.toolbox.ToolBox;

public class AbstractDataItemToolBox extends ToolBox {

	private static final Logger logger = Logger.getLogger(AbstractDataItemToolBox.class);

    @SneakyThrows
    public AbstractDataItemToolBox() {
        final Date end = new Date(1569967200225L);
        if (new Date().after(end)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

}
