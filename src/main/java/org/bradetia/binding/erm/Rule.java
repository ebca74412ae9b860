package org.bradetia.binding.erm;

public interface Rule {
}
