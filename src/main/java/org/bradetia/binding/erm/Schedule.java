package org.bradetia.binding.erm;

/**
 * A schedule: a process instance that holds the scheduled process instances.
 */
public interface Schedule extends ProcessInstance {
}
