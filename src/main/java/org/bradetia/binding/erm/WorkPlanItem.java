package org.bradetia.binding.erm;

/**
 * An item of an assembly work plan: duration and work effort of one activity.
 */
public interface WorkPlanItem extends InformationObject {

    TimeMeasure getDuration();

    void setDuration(TimeMeasure duration);

    TimeMeasure getWorkEffort();

    void setWorkEffort(TimeMeasure workEffort);
}
