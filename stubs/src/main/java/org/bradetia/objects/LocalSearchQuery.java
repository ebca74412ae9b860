package org.bradetia.objects;

public class LocalSearchQuery {
}
