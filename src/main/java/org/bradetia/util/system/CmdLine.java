package org.bradetia.util.system;

public class CmdLine {

    public static class ArgType {
    }

    public static class Opt {
    }

    public static class OptType {
    }
}
