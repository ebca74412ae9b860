package org.bradetia.wrapper.erm.toolbox.parser;

import java.util.ArrayList;
import java.util.List;

import javax.measure.Measure;

import org.bradetia.binding.erm.TimeMeasure;

/**
 * An activity specification as read by {@link ActivitySpecParser#actSpec()} (grammar
 * ActivitySpec.g): the activity type and its details.
 */
public class ActivitySpec {

    /** the activity type, the name before the colon */
    public String activityType;

    /** the details, in the order written */
    public List<Detail> details = new ArrayList<>();

    /**
     * One demand of the activity.
     */
    public static class Detail {
        /** the demanded resource amount; a RatioMeasure if given without unit */
        @SuppressWarnings("rawtypes")
        public Measure amount;
        /** the demanded duration, null if not given */
        public TimeMeasure duration;
        /** the sub-activity type, null if not given */
        public String subActivityType;
        /** the terms, in the order written */
        public List<Term> terms = new ArrayList<>();
    }

    /**
     * A key with an optional value (a String, a Measure or a name).
     */
    public static class Term {
        public String key;
        public Object value;
    }
}
