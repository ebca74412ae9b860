package org.bradetia.wrapper.erm.toolbox;

public class InformationObjectToolBox {
}
