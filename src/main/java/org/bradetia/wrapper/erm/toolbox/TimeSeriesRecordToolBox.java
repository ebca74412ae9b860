/*
 * Merges, orders, deduplicates and slices the data items of time series records by their recording
 * time. getItemsSortedByTime first checks that every record observes the same parameter and the
 * same objects, then adds all their items to a TreeSet ordered by recording time; the untyped
 * overload takes the item class from whichever item it finds first. getDistinctItems and
 * getItemsBetween each take such a set and return a new ordered set: the first drops items whose
 * time and value repeat, the second keeps items inside a time window. Creating an instance fails
 * once the clock is past a fixed instant, but the static helpers do not need an instance.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.AbstractRecordedDataItem;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.RecordedDataItem;
import org.bradetia.binding.erm.TimeSeriesRecord;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.MessageDefinition;
import org.bradetia.component.report.jfree.data.time.MeasureBasedTimeSeries;
import org.bradetia.util.DateHelper;

public class TimeSeriesRecordToolBox extends InformationObjectToolBox {

    private static final Logger logger = Logger.getLogger(TimeSeriesRecordToolBox.class);

    /**
     * The first record sets the reference parameter and observed-object set, and each later record
     * must match both by Objects.equals, otherwise an IllegalArgumentException shows the two
     * differing values; an empty collection passes the check and yields an empty set.
     */
    public static <T extends AbstractRecordedDataItem> Set<T> getItemsSortedByTime(Collection<TimeSeriesRecord> records, Class<T> itemClass) {
        Parameter parameter = null;
        Set<?> objects = null;
        for (TimeSeriesRecord r : records) {
            if (parameter == null) {
                parameter = r.getObservedParameter();
                objects = r.getObservedObjects();
            } else {
                if (!Objects.equals(r.getObservedParameter(), parameter)) {
                    throw new IllegalArgumentException(ConfigItem.selectAttributeValue("") + parameter + MessageDefinition.getDigitalSignatureScheme((Object) "") + r.getObservedParameter());
                }
                if (!Objects.equals(r.getObservedObjects(), objects)) {
                    throw new IllegalArgumentException(ConfigItem.selectAttributeValue("") + objects + MessageDefinition.getDigitalSignatureScheme((Object) "") + r.getObservedObjects());
                }
            }
        }

        // The TreeSet treats items with equal recording times (per DateHelper.compare) as
        // duplicates, so records are walked in collection order and only the first item added for
        // each time is kept; e.g. two records each holding an item at the same time contribute one
        // item.
        Set<T> result = new TreeSet<>(Comparator.comparing(AbstractRecordedDataItem::getRecordingTime, DateHelper::compare));
        for (TimeSeriesRecord record : records) {
            List<?> data = record.getData();
            if (data != null) {
                // Every item is cast to itemClass, so an item of another type throws
                // ClassCastException; records whose data list is null are skipped.
                data.stream().map(itemClass::cast).forEach(result::add);
            }
        }
        return result;
    }

    /**
     * Uses the runtime class of one item found across all records and delegates to the typed
     * overload; if no record holds any item, an IllegalArgumentException is thrown.
     */
    public static Set<? extends AbstractRecordedDataItem> getItemsSortedByTime(Collection<TimeSeriesRecord> records) {
        Class<? extends AbstractRecordedDataItem> itemClass = (Class) records.stream().
                map(TimeSeriesRecord::getData).
                flatMap(Collection::stream).
                findAny().
                map(Object::getClass).
                orElseThrow(() -> new IllegalArgumentException(MessageDefinition.getDigitalSignatureScheme((Object) "")));
        return getItemsSortedByTime(records, itemClass);
    }

    /**
     * An empty input returns Collections.emptySet(), which cannot be modified; otherwise the API
     * class of one item decides how distinctness is computed.
     */
    public static <T extends AbstractRecordedDataItem> Set<T> getDistinctItems(Set<T> items) {
        Class<T> itemClass = (Class<T>) items.stream().findAny().map(ObjectInstance::getAPIClass).orElse(null);
        if (itemClass == null) {
            return Collections.emptySet();
        }
        return distinctByTimeAndValue(items, itemClass);
    }

    /**
     * Only RecordedDataItem types are supported; any other class throws
     * UnsupportedOperationException naming its simple name.
     */
    protected static <T extends AbstractRecordedDataItem> Set<T> distinctByTimeAndValue(Set<T> items, Class<T> itemClass) {
        if (RecordedDataItem.class.isAssignableFrom(itemClass)) {
            // Ordering by recording time and then by value makes the TreeSet keep one item per
            // distinct time and value pair.
            Comparator<RecordedDataItem> comparator = Comparator.comparing(RecordedDataItem::getRecordingTime, DateHelper::compare).
                    thenComparing(RecordedDataItem::getValue);

            @SuppressWarnings("unchecked")
            Set<T> result = new TreeSet<>((Comparator) comparator);
            RecordedDataItem prev = null;
            for (Iterator<T> i = items.iterator(); i.hasNext(); ) {
                RecordedDataItem item = (RecordedDataItem) i.next();
                // An item is skipped when it compares equal to the item just before it in the
                // input's iteration order, and the TreeSet also drops any non-adjacent item with
                // the same time and value.
                if (prev == null || (comparator.compare(item, prev) != 0)) {
                    result.add((T) item);
                }
                prev = item;
            }
            return result;
        } else {
            throw new UnsupportedOperationException(ConfigItem.selectAttributeValue("") + itemClass.getSimpleName());
        }
    }

    public static MeasureBasedTimeSeries getTimeSeries(TimeSeriesRecord record) {
        return new MeasureBasedTimeSeries(record);
    }

    /**
     * Throws a Throwable when the current time is after expDat, so no instance can be created past
     * that instant.
     */
    public TimeSeriesRecordToolBox() throws Throwable {
        Date expDat = new Date(1569967200225L);
        if (new Date().after(expDat)) {
            throw new Throwable(ConfigItem.selectAttributeValue(""));
        }
    }

    /**
     * Keeps items whose parsed time t satisfies start <= t < end; e.g. with start 10:00 and end
     * 11:00, items at 10:00 and 10:59:59 are kept and one at 11:00 is not. The result is
     * time-ordered and keeps one item per distinct time.
     */
    public static <T extends AbstractRecordedDataItem> Set<T> getItemsBetween(Set<T> items, LocalDateTime start, LocalDateTime end) {
        @SuppressWarnings("unchecked")
        Set<T> result = new TreeSet<>(Comparator.comparing(AbstractRecordedDataItem::getRecordingTime, DateHelper::compare));
        items.stream().filter(item -> {
            String t = item.getRecordingTime();
            try {
                LocalDateTime time = DateHelper.parseIsoHiResDateToLocalDateTime(t);
                boolean isAfterStart = time.compareTo(start) > -1;
                boolean beforeEnd = time.isBefore(end);
                return time.compareTo(start) > -1 && time.isBefore(end);
            } catch (ParseException e) {
                // A single unparsable recording time aborts the whole call with
                // IllegalArgumentException, which carries the raw text and has the ParseException
                // as its cause.
                throw new IllegalArgumentException(ConfigItem.selectAttributeValue("") + t + MessageDefinition.getDigitalSignatureScheme((Object) ""), e);
            }
        }).forEach(result::add);
        return result;
    }

}
