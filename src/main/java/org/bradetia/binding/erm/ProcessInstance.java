package org.bradetia.binding.erm;

/**
 * An instance of a process (an executed or scheduled run).
 */
public interface ProcessInstance extends ActivityInstance {
}
