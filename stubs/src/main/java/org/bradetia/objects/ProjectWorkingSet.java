package org.bradetia.objects;

public class ProjectWorkingSet {
}
