package org.bradetia.wrapper.erm.toolbox.parser;

public class ActivitySpec {

    public static class Detail {
    }

    public static class Term {
    }
}
