package org.bradetia.util;

public class CollectionsHelper {
}
