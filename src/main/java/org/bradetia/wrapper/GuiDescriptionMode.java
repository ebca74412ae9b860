package org.bradetia.wrapper;

public class GuiDescriptionMode {
}
