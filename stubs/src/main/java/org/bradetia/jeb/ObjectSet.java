package org.bradetia.jeb;

public class ObjectSet {

    public static class OpMode {
    }

    public static class VersioningModel {
    }
}
