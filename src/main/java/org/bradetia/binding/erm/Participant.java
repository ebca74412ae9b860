package org.bradetia.binding.erm;

/**
 * A participant of an activity.
 */
public interface Participant extends ErmObject {
}
