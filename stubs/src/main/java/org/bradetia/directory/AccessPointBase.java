package org.bradetia.directory;

public class AccessPointBase {
}
