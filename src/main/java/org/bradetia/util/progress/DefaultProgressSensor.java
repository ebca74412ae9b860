package org.bradetia.util.progress;

public class DefaultProgressSensor {
}
