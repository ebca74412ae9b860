package org.bradetia.binding.erm;

public class GenericEvent {
}
