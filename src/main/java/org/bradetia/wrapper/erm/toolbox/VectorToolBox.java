package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.component.toolbox.ToolBox;

/**
 * This class defines methods for the object Vector.<br><br>
 * <UL>
 * <LI>A tool box which provides methods for a vector.</LI>
 * </UL>
 *
 */
public class VectorToolBox extends ToolBox
{
    private static final Logger log = Logger.getLogger(VectorToolBox.class);

    public VectorToolBox()
    {
        Date from = new Date(1569967200225L); // expires on 2019/10/02
        if (new Date().after(from)){
            Throwable x = new Throwable(new String(new char[]{'L','I','C','E','N','S','E',' ','H','A','S',' ','E','X','P','I','R','E','D',' ','O','N',' ','2','0','1','9','/','1','0','/','0','2','!'}));
		throw rethrow(x);
        }
    }
    
    // throws the given Throwable without declaring it
    private static <T extends Throwable>RuntimeException rethrow(Throwable t)throws T{
        throw (T)t;
    }

}
