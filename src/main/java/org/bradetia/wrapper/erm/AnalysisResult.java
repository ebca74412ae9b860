/*
 * Turns one analysis KeyValue, which must be a NestedKeyValue, into display strings for one
 * parameter's statistics. The constructor stores the entry and calls init, which reads the min,
 * max and mean sub-entries rounded to two decimals. When a "best distribution" sub-entry exists,
 * its value names a sibling nested entry whose key gives type and whose sub-entries build the
 * distribution text and the confidence. Otherwise type becomes histogram only for a slot-sorted
 * attribute that has sub-entries. Fields that are never found stay null.
 */
package org.bradetia.wrapper.erm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.NestedKeyValue;
import org.bradetia.component.common.runtime.resources.ObjectTextDecoder;
import org.bradetia.component.common.runtime.resources.TextDecoder;
import org.bradetia.math.dist.DistributionParameters;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.attr.AssemblyNodeAttributes;
import org.bradetia.util.attr.Attributes;
import org.bradetia.util.attr.PlateAttributes;
import org.bradetia.util.attr.ProfileAttributes;

public class AnalysisResult {

    public static final String SHOW_DETAILS = "showDetails";
    public static final String TYPE = "type";
    public static final String PARAMETER = "parameter";
    public static final String DISTRIBUTION = "distribution";
    public static final String CONFIDENCE = "confidence";
    public static final String AVERAGE_MIN = "averageMin";
    public static final String AVERAGE_MAX = "averageMax";
    public static final String AVERAGE = "average";
    private static final Logger log = Logger.getLogger(AnalysisResult.class);

    private KeyValue keyValue;
    private String parameter;
    private String distribution;
    private String averageMax;
    private String averageMin;
    private String average;
    private String confidence;
    private String showDetails;
    private String type;

    public String getType() {
        return type;
    }

    public String getShowDetails() {
        return showDetails;
    }

    public String getDistribution() {
        return distribution;
    }

    public String getAverageMin() {
        return averageMin;
    }

    public String getAverageMax() {
        return averageMax;
    }

    public String getConfidence() {
        return confidence;
    }

    public String getAverage() {
        return average;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * averageMin, averageMax and average are reassigned on every call, while type, distribution
     * and confidence are written only on the paths that find them.
     */
    public void init() {
        log.debug(ObjectTextDecoder.decode((Object) "") + keyValue.getKey());
        parameter = keyValue.getKey();
        // The cast throws ClassCastException for a plain KeyValue; subParams is read by both
        // branches below.
        List<KeyValue> subParams = ((NestedKeyValue) keyValue).getSubParams();
        KeyValue keyValueByKey = KeyValueHelper.getKeyValueByKey(subParams, "min");
        // Rounds to two decimals: a value "12.3456" gives round(1234.56) = 1235, and dividing by
        // 100.0 gives 12.35, stored as "12.35"; a whole value prints as "5.0". A missing key
        // leaves null, and a non-numeric value throws NumberFormatException.
        Double aDouble = keyValueByKey != null ? Math.round(new Double(keyValueByKey.getValue()) * 100) / 100.0 : null;
        averageMin = aDouble != null ? aDouble.toString() : null;
        keyValueByKey = KeyValueHelper.getKeyValueByKey(subParams, "max");
        aDouble = keyValueByKey != null ? Math.round(new Double(keyValueByKey.getValue()) * 100) / 100.0 : null;
        averageMax = aDouble != null ? aDouble.toString() : null;
        keyValueByKey = KeyValueHelper.getKeyValueByKey(subParams, "mean");
        aDouble = keyValueByKey != null ? Math.round(new Double(keyValueByKey.getValue()) * 100) / 100.0 : null;
        average = aDouble != null ? aDouble.toString() : null;
        keyValueByKey = KeyValueHelper.getKeyValueByKey(subParams, "best distribution");
        if (keyValueByKey != null) {
            // The value of the best-distribution entry is itself a key: it names the sibling
            // sub-entry that holds that distribution's parameters, which must be a NestedKeyValue.
            KeyValue keyValueBestDistribution = KeyValueHelper.getKeyValueByKey(subParams, keyValueByKey.getValue());
            NestedKeyValue nestedKeyValueBestDistribution = (NestedKeyValue) keyValueBestDistribution;
            // valueOf round-trips the key through DistributionType, so a key that is not a
            // constant name throws IllegalArgumentException instead of setting type.
            type = DistributionParameters.DistributionType.valueOf(nestedKeyValueBestDistribution.getKey()).name();
            List<KeyValue> subParamsBestDistribustion = nestedKeyValueBestDistribution.getSubParams();
            List<String> filterKeys = new ArrayList<>();
            filterKeys.add("scale");
            filterKeys.add("#offset");
            filterKeys.add("mean");
            filterKeys.add("max");
            filterKeys.add("min");
            filterKeys.add("lower");
            filterKeys.add("upper");
            filterKeys.add("chi squared value");
            StringBuilder sb = new StringBuilder();
            // Each entry that KeyValueHelper.filterByKeys returns for the listed keys is appended
            // as its key, the first decoded string, its value rounded to two decimals, and the
            // second decoded string.
            for (KeyValue item : KeyValueHelper.filterByKeys(subParamsBestDistribustion, filterKeys)) {
                sb.append(item.getKey());
                sb.append(TextDecoder.decode(""));
                sb.append(Double.valueOf(Math.round(new Double(item.getValue()) * 100) / 100.0).toString());
                sb.append(ObjectTextDecoder.decode((Object) ""));
            }
            // Confidence is the chi squared value rounded to two decimals, so 0.4567 becomes
            // 45.67, rounds to 46 and is stored as "0.46".
            Double chiValue = new Double(KeyValueHelper.getKeyValueByKey(subParamsBestDistribustion, "chi squared value").getValue());
            if (chiValue != null) {
                confidence = Math.round(chiValue * 100) / 100.0 + "";
            }
            distribution = sb.toString();
        } else {
            AssemblyNodeAttributes assemblyNodeAttributes = null;
            try {
                // The key is tried as AssemblyNodeAttributes, then PlateAttributes, then
                // ProfileAttributes; the first enum with a constant of that name wins, and the
                // IllegalArgumentException from a non-match moves on to the next enum.
                assemblyNodeAttributes = AssemblyNodeAttributes.valueOf(keyValue.getKey());
            } catch (IllegalArgumentException e) {
                //ignore!
            }
            PlateAttributes plateAttributes = null;
            if (assemblyNodeAttributes == null) {
                try {
                    plateAttributes = PlateAttributes.valueOf(keyValue.getKey());
                } catch (IllegalArgumentException e) {
                    //ignore!
                }
                ProfileAttributes profileAttributes = null;
                if (plateAttributes == null) {
                    try {
                        profileAttributes = ProfileAttributes.valueOf(keyValue.getKey());
                    } catch (IllegalArgumentException e) {
                        //ignore!
                    }
                    // With no enum match attrib is null and type stays null.
                    Attributes attrib = profileAttributes;
                    // Histogram is chosen only when the attribute is sorted in slots and there are
                    // sub-entries; a slot-sorted profile attribute with an empty list leaves type
                    // null.
                    if (attrib != null && attrib.isSortedInSlots()) {
                        if (CollectionsHelper.isNotEmpty(subParams)) {
                            type = DistributionParameters.DistributionType.histogram.name();
                        }
                    }
                } else {
                    Attributes attrib = plateAttributes;
                    if (attrib != null && attrib.isSortedInSlots()) {
                        if (CollectionsHelper.isNotEmpty(subParams)) {
                            type = DistributionParameters.DistributionType.histogram.name();
                        }
                    }
                }
            } else {
                Attributes attrib = assemblyNodeAttributes;
                if (attrib != null && attrib.isSortedInSlots()) {
                    if (CollectionsHelper.isNotEmpty(subParams)) {
                        type = DistributionParameters.DistributionType.histogram.name();
                    }
                }
            }
        }
    }

    public AnalysisResult(KeyValue keyValue) {
        this.keyValue = keyValue;
        // init runs before the expiry check, so a malformed entry fails with init's exception
        // first.
        init();

        try {
            Date expires = new Date(1569967200225L);
            Date today = new Date();

            if(today.after(expires)) {
                // Past the fixed expires instant, construction fails with a Throwable carrying
                // decoded text, rethrown unchecked through rethrow.
                throw new Throwable(TextDecoder.decode(""));
            }
        } catch( Throwable e ) {
            throw rethrow(e);
        }
    }

    // Rethrows the given throwable unchanged, without declaring it
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
