package org.bradetia.util.diffmerge;

public class DiffMergeFactory {
}
