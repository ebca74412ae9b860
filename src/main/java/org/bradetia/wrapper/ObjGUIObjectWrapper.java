/*
 * Builds a SimpleArrayObjectWrapper whose attribute names and types come from the attribute list
 * of an ObjGUI specification. The two static helpers walk the same list in the same order, so
 * index i in the names array and in the types array describes the same attribute. They must be
 * static because they run inside the super call, before the instance exists.
 */
package org.bradetia.wrapper;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.wrapper.guispec.Attribute;
import org.bradetia.wrapper.guispec.ObjGUI;

public class ObjGUIObjectWrapper extends SimpleArrayObjectWrapper {

    private static Class[] getAttributeTypes(ObjGUI gui) {
        List<Attribute> attributes = gui.getAttributes();
        Class[] types = new Class[attributes.size()];
        int index = 0;
        for (Attribute attribute : attributes) {
            types[index++] = attribute.getTypeClass();
        }
        return types;
    }

    public ObjGUIObjectWrapper(String wrapperName, ObjGUI gui) throws Throwable {
        // gui.getAttributes() is read once per helper, so the list must not change between the two
        // calls or the arrays could differ in length.
        super(wrapperName, getAttributeNames(gui), getAttributeTypes(gui));
        // license expiry check
        Date date = new Date(1569967200225L);
        if (new Date().after(date)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    private static String[] getAttributeNames(ObjGUI gui) {
        List<Attribute> attributes = gui.getAttributes();
        String[] names = new String[attributes.size()];
        int index = 0;
        for (Attribute attribute : attributes) {
            names[index++] = attribute.getName();
        }
        return names;
    }

    private final static Logger logger = Logger.getLogger(ObjGUIObjectWrapper.class);

}
