package org.bradetia.wrapper;

/**
 * How the text of an {@link ObjectGUIDescriptionEvent} is to be shown.
 */
public enum GuiDescriptionMode {
    /** the text is shown in the usual way */
    DEFAULT
}
