package org.bradetia.objects;

public class ObjectsWorkingSet {
}
