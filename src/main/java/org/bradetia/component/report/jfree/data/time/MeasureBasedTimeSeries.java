package org.bradetia.component.report.jfree.data.time;

import java.text.ParseException;
import java.text.ParsePosition;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.Unit;

import org.bradetia.binding.erm.AbstractRecordedDataItem;
import org.bradetia.binding.erm.RecordedDataItem;
import org.bradetia.binding.erm.TimeSeriesRecord;
import org.bradetia.util.DateHelper;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;

/**
 * The JFreeChart time series of a recorded time series: one data item per recorded item, at its
 * recording time (ISO date with milliseconds). The recorded values are measures written as text
 * ("12.5 m") or plain numbers; all values are given in the unit of the first value with a unit
 * ({@link #getUnit()}).
 */
public class MeasureBasedTimeSeries extends TimeSeries {

    private static final long serialVersionUID = 1L;

    private Unit<?> unit;

    /**
     * @throws IllegalArgumentException if a recording time or value cannot be read, or a value is
     *         not compatible with the unit of the series
     */
    public MeasureBasedTimeSeries(TimeSeriesRecord record) {
        super(keyOf(record));
        if (record.getData() != null) {
            for (AbstractRecordedDataItem item : record.getData()) {
                if (!(item instanceof RecordedDataItem)) {
                    throw new IllegalArgumentException("unsupported recorded item " + item.getClass().getName());
                }
                RecordedDataItem dataItem = (RecordedDataItem) item;
                long time;
                try {
                    time = DateHelper.parseIsoHiResDate(dataItem.getRecordingTime()).getTime();
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("invalid recording time " + dataItem.getRecordingTime(), ex);
                }
                addOrUpdate(new FixedMillisecond(time), valueOf(dataItem.getValue()));
            }
        }
    }

    /** @return the unit of the values, or null if no value had a unit */
    public Unit<?> getUnit() {
        return unit;
    }

    private static String keyOf(TimeSeriesRecord record) {
        if (record.getObservedParameter() != null && record.getObservedParameter().getCommonName() != null) {
            return record.getObservedParameter().getCommonName();
        }
        return record.getCommonName() != null ? record.getCommonName() : String.valueOf(record.getPOID());
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Double valueOf(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        try {
            return Double.valueOf(trimmed);
        } catch (NumberFormatException noPlainNumber) {
            ParsePosition pos = new ParsePosition(0);
            Object parsed = MeasureFormat.getInstance().parseObject(trimmed, pos);
            if (!(parsed instanceof Measure) || pos.getIndex() != trimmed.length()) {
                throw new IllegalArgumentException("recorded value is neither a number nor a measure: " + text);
            }
            Measure measure = (Measure) parsed;
            if (unit == null) {
                unit = measure.getUnit();
            }
            if (!unit.isCompatible(measure.getUnit())) {
                throw new IllegalArgumentException("value " + text + " is not compatible with the unit " + unit + " of the series");
            }
            return measure.doubleValue((Unit) unit);
        }
    }
}
