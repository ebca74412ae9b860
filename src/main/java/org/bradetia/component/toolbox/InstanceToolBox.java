package org.bradetia.component.toolbox;

public class InstanceToolBox {
}
