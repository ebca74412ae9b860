package org.bradetia.wrapper.tasks;

public class TG {
}
