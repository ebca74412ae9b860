package org.bradetia.component.config;

public enum SpecColumn {
}
