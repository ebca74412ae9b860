package org.bradetia.util.diffmerge;

public class Merger {
}
