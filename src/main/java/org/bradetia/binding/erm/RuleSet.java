package org.bradetia.binding.erm;

public interface RuleSet<T> {
}
