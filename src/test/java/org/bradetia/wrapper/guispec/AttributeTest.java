package org.bradetia.wrapper.guispec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Attributes of a GUI spec whose type names a class that is not on the class path.
 */
class AttributeTest {

    @Test
    void typeThatCannotBeLoadedGetsTheDefaults() {
        Attribute attribute = new Attribute("hull", null, "com.example.NotOnTheClassPath", null, null, null);
        assertEquals(Attribute.GuiType.check, attribute.getGuitype());
        assertEquals(GroupItem.HAlignment.left, attribute.getValueHAlignment());
        assertTrue(attribute.toString().contains(" GUI check "), attribute::toString);
    }
}
