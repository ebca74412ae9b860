package org.bradetia.util.logging;

public class LoggingSystem {
}
