package org.bradetia.binding.erm;

/**
 * A transition from one activity (template) to another, with an optional condition.
 */
public interface Transition extends ErmObject {

    ActivityTemplate getFrom();

    void setFrom(ActivityTemplate from);

    ActivityTemplate getTo();

    void setTo(ActivityTemplate to);

    String getCondition();
}
