package org.bradetia.jeb;

public class ObjectCommittedException {
}
