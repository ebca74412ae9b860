package org.bradetia.component.toolbox;

public class ToolBoxHandler<T> {
}
