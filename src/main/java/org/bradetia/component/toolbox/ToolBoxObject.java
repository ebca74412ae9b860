package org.bradetia.component.toolbox;

public interface ToolBoxObject {
}
