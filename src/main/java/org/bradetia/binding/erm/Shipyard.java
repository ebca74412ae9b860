package org.bradetia.binding.erm;

public interface Shipyard {
}
