package org.bradetia.directory.schema;

import org.bradetia.binding.erm.CatalogueItemInstance;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.wrapper.erm.toolbox.ErmObjectToolBox;

/**
 * Stand-in for the information server: helpers for the directory's search filters and searchable
 * attributes.
 */
public final class Tiss {

    private Tiss() {
    }

    /**
     * @param attribute the attribute name
     * @param value     the value, already in filter form (escaped as in RFC 4515, '*' a wildcard)
     * @return the equality filter {@code (attribute=value)}
     */
    public static String tEQ(String attribute, String value) {
        return "(" + attribute + "=" + value + ")";
    }

    /**
     * Makes a numeric property of a catalogue item searchable: the value of the property with that
     * name is copied into the extended attribute of the same name (see
     * {@link ErmObjectToolBox#setExtendedAttr}). Nothing happens if the item has no such property.
     */
    public static void setExtendedAttrFromNumericAttr(CatalogueItemInstance instance, String name) {
        if ((instance.getProperties() == null) || (name == null))
            return;
        for (KeyValue property : instance.getProperties()) {
            if (name.equals(property.getKey())) {
                ToolBox.getInstance(ErmObjectToolBox.class).setExtendedAttr(instance, name, property.getValue(), null);
                return;
            }
        }
    }
}
