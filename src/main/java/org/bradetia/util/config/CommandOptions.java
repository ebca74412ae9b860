package org.bradetia.util.config;

public class CommandOptions {
}
