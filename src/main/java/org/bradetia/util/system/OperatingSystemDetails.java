package org.bradetia.util.system;

public class OperatingSystemDetails {
}
