/*
 * Records simulation events for one monitored object into a SimulationLog, and turns a log's
 * events back into time series. A writing processor is built from a case or an object manager.
 * createLog attaches a new log and starts the sequence counter, createEvent appends events whose
 * timestamps never go backwards, and seal ends writing. The constructor taking a log POID opens an
 * existing log read-only. getAllTimeSeries walks the events in time order and builds one
 * SLPTimeSeries per numeric attribute key, with its unit chosen by preferredUnit. sequenceNo,
 * lastEvent and lastTimeStamp are the state that createLog and createEvent share.
 */
package org.bradetia.component.simlog;

import desmoj.core.simulator.TimeInstant;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.FacilitySimulationEvent;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.PeriodType;
import org.bradetia.binding.erm.ProductSimulationEvent;
import org.bradetia.binding.erm.RecordedEventLog;
import org.bradetia.binding.erm.RecordedEventState;
import org.bradetia.binding.erm.ResourcePoolSimulationEvent;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.SimulationEvent;
import org.bradetia.binding.erm.SimulationEventState;
import org.bradetia.binding.erm.SimulationLog;
import org.bradetia.binding.erm.StoreSimulationEvent;
import org.bradetia.binding.erm.TransportationEquipmentSimulationEvent;
import org.bradetia.binding.erm.ValueType;
import org.bradetia.binding.erm.WorkcenterSimulationEvent;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.Assertions;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.NumberHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;
import org.bradetia.util.unit.CostRate;
import org.bradetia.wrapper.erm.toolbox.InformationObjectToolBox;
import org.bradetia.wrapper.erm.toolbox.RuleSetToolBox;
import org.bradetia.wrapper.erm.toolbox.SimulationLogToolBox;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jscience.economics.money.Currency;

/**
 * This class can be used to manage an RecordedEventLog instance and to insert the desired simulation events to it.
 *
 * These events can be used to extract sampled time series (right-continuous piecewise constant functions) of numerical
 * values of interest for further data analysis or plotting.
 *
 */
public class SimulationLogProcessor {
    private static final Logger log = Logger.getLogger(SimulationLogProcessor.class);

    /**
     * The discrete-event simulation model (AKA AnalysisCase) this processor belongs to.
     */
    private AnalysisCase simCase;

    /**
     * The object manager which hosts the recorded logs.
     */
    private final ObjectManager logOM;

    /**
     * The object the log is created for.
     */
    private final POID<InformationObject> monitoredPOID;

    /**
     * Result the log is attached to. It is set when an existing log is opened, by the protected
     * constructor or by setParentResult, and may stay null.
     */
    private EvaluationResult evalResult;

    /**
     * The log linked to this event logger
     */
    private SimulationLog simulationLog;

    /**
     * The sequence counter for new events; null if the log is not writable.
     */
    private AtomicInteger sequenceNo;

    /**
     * Most recently created event, which createEvent hands back again when it rewrites the first
     * event's state instead of adding a new event.
     */
    private SimulationEvent lastEvent;

    /**
     * Time of the last event created through this processor. It stays null for a log opened for
     * reading, and createEvent rejects any timestamp before it.
     */
    private TimeStamp lastTimeStamp;

    /**
     * Shared, stateless-looking toolbox instances fetched once for all processors.
     */
    private static final SimulationLogToolBox sltb = ToolBox.getInstance(SimulationLogToolBox.class);

    private static final RuleSetToolBox rstb = ToolBox.getInstance(RuleSetToolBox.class);

    /**
     * No log exists yet; the log object manager is found through the case's RCID, and createLog
     * must be called before any events are written.
     */
    public SimulationLogProcessor(AnalysisCase simCase, POID<InformationObject> monitoredPOID) {
        this.simCase = Assertions.notNull("simCase", simCase);
        this.logOM = ObjectManager.lookupManagerByRCID(simCase.getPOID().getRCID());
        this.monitoredPOID = Assertions.notNull("monitoredPOID", monitoredPOID);
    }

    /**
     * simCase stays null here, so use createLog(String, TimeInstant), because
     * createLog(TimeInstant) takes its group name from the case.
     */
    public SimulationLogProcessor(ObjectManager logOM, POID<InformationObject> monitoredPOID) {
        this.logOM = Assertions.notNull("logOM", logOM);
        this.simCase = null;
        this.monitoredPOID = Assertions.notNull("monitoredPOID", monitoredPOID);
    }

    /**
     * Opens an existing log for reading; monitored object, case and parent result are read from
     * the log's relations. sequenceNo stays null, so isCreating is false and every method guarded
     * by checkIsCreating throws.
     */
    public SimulationLogProcessor(POID<SimulationLog> logPOID) {
        this.logOM = InformationObjectToolBox.getObjectManager(logPOID);
        this.simulationLog = logOM.getObjectById(logPOID);
        if ( this.simulationLog == null ) throw new IllegalArgumentException("SimulationLog "+logPOID.getName()+" does not exist or cannot be retrieved");
        this.monitoredPOID = sltb.getObservedObject(simulationLog, null).getPOID();
        this.simCase = sltb.getCase(simulationLog, null);
        this.evalResult = sltb.getParentResult(simulationLog, null);
    }

    /**
     * For subclasses that monitor the evaluation result itself; no log is attached and the case is
     * looked up as the result's parent.
     */
    protected SimulationLogProcessor(EvaluationResult evalResult) {
        this.logOM = InformationObjectToolBox.getObjectManager(evalResult.getPOID());
        this.simulationLog = null;
        this.simCase = InformationObjectToolBox.getParent(evalResult, AnalysisCase.class);
        this.monitoredPOID = evalResult.getPOID();
        this.evalResult = evalResult;
    }

    public AnalysisCase getCase() {
        return simCase;
    }

    public EvaluationResult getParentResult() {
        return evalResult;
    }

    public POID<InformationObject> getMonitoredObject() {
        return monitoredPOID;
    }

    public ObjectManager getLogObjectManager() {
        return logOM;
    }

    public SimulationLog getLog() {
        return simulationLog;
    }

    public SimulationLog createLog(TimeInstant startTime) {
        return createLog(simCase.getPathName(), startTime);
    }

    /**
     * The log is named group plus object name, for example group "plant.case1" and object "Press"
     * give "plant.case1.Press". Its parents are the case and the monitored POID. A second call on
     * the same processor throws.
     */
    public SimulationLog createLog(String logGroupName, TimeInstant startTime) {
        if ( simulationLog != null ) throw new IllegalStateException("SimulationLogProcessor is already connected to a SimulationLog");
        this.simulationLog = logOM.createInformationObject(SimulationLog.class, Assertions.notNull("logGroupName", logGroupName)+"."+monitoredPOID.getObjectName());
        // Must come before setStartTime below, which goes through checkIsCreating and would throw
        // while the counter is still null.
        sequenceNo = new AtomicInteger();
        List parents = new ArrayList();
        parents.add(simCase);
        parents.add(monitoredPOID);
        simulationLog.setParents(parents);
        simulationLog.setPeriod(PeriodType.PROCESS_DURATION);
        setStartTime(startTime);
        log.info("creating SimulationLog for "+ monitoredPOID.getType().getSimpleName() + " '" + monitoredPOID.getName()+"'");
        return simulationLog;
    }

    /**
     * Guard for every write: a log must be attached, and it must not have been opened read-only or
     * sealed.
     */
    private void checkIsCreating() {
        if ( this.simulationLog == null ) throw new IllegalStateException("SimulationLog not initialized");
        if ( this.sequenceNo == null ) throw new IllegalStateException("SimulationLog is not writable");
    }

    public boolean isCreating() {
        return this.sequenceNo != null;
    }

    /**
     * Returns null when no log is attached or it has no start time; otherwise it parses the stored
     * ISO high-resolution string.
     */
    public TimeStamp getStartTime() {
        if ( simulationLog==null || simulationLog.getStartTime() == null ) return null;
        try {
            return DateHelper.parseIsoHiResDate(simulationLog.getStartTime());
        } catch (ParseException ex) {
            throw new IllegalStateException("could not read SimulationLog start time", ex);
        }
    }

    public void setStartTime(TimeStamp timeStamp) {
        checkIsCreating();
        this.simulationLog.setStartTime(DateHelper.formatIsoHiResDate(timeStamp));
    }

    public void setStartTime(TimeInstant timeInstant) {
        checkIsCreating();
        this.simulationLog.setStartTime(DateHelper.formatIsoHiResDate(new TimeStamp(timeInstant.getTimeAsDate())));
    }

    /**
     * Builds a new parent list from the current parents plus the result, and leaves the list
     * returned by getParents unchanged.
     */
    public void setParentResult(EvaluationResult evalResult) {
        checkIsCreating();
        this.evalResult = evalResult;
        List<InformationObject> iParents = simulationLog.getParents();
        List<InformationObject> iNewParents = new ArrayList<InformationObject>(iParents);
        iNewParents.add(evalResult);
        simulationLog.setParents(iNewParents);
    }

    /**
     * Null until the first createEvent call on this processor.
     */
    public TimeStamp getLatestEventTimeStamp() {
        return lastTimeStamp;
    }

    /**
     * Clearing the counter makes isCreating false, so later writes guarded by checkIsCreating
     * throw IllegalStateException.
     */
    public void seal() {
        checkIsCreating();
        log.info("log "+this.simulationLog.getPathName()+" is closed");
        this.sequenceNo = null;
    }

    /**
     * Exact event class to name prefix; an event is named prefix plus sequence number, for example
     * "wcse-3". Lookup is by exact class, so subclasses are rejected as unknown.
     */
    private static final Map<Class,String> evtNameMap;
    static {
        evtNameMap = new HashMap<Class, String>();
        evtNameMap.put(WorkcenterSimulationEvent.class, "wcse-");
        evtNameMap.put(FacilitySimulationEvent.class, "fse-");
        evtNameMap.put(StoreSimulationEvent.class, "sse-");
        evtNameMap.put(ResourcePoolSimulationEvent.class, "rpse-");
        evtNameMap.put(TransportationEquipmentSimulationEvent.class, "tese-");
        evtNameMap.put(ProductSimulationEvent.class, "pse-");
    }

    /**
     * Display units for built-in attribute keys. The "total-" entry is multiplied into the units
     * of totals, and "duration." applies to durations. If no reference currency is set, this block
     * sets the process-wide jscience reference currency to EUR before the cost-rate units are
     * registered.
     */
    private static final Map<String,Unit> preferredUnits;
    static {
        preferredUnits = new HashMap<String, Unit>();
        preferredUnits.put("total-", NonSI.HOUR);
        preferredUnits.put("duration.", NonSI.HOUR);
        if ( Currency.getReferenceCurrency() == null ) {
            Currency.setReferenceCurrency(Currency.EUR);
            LoggingSystem.setUp();
            log.warn("no reference currency has been defined, using default currency "+Currency.EUR);
        }
        preferredUnits.put("depreciation", CostRate.PER_HOUR_UNIT);
        preferredUnits.put("operating cost", CostRate.PER_HOUR_UNIT);
    }

    /**
     * Same as the four-argument form with parallel events at the same first timestamp disallowed.
     */
    public <T extends SimulationEvent> T createEvent(Class<T> evtType, TimeInstant timeInstant, ActivityTemplate stateReached) {
        return createEvent(evtType, timeInstant, stateReached, false);
    }

    /**
     * Needs a writable log from createLog, because it uses the sequence counter directly. A
     * timestamp earlier than the last one throws. An equal timestamp while only one event exists,
     * with parallel events disallowed, rewrites that event's state and returns it. Any other equal
     * timestamp adds a further event with the same time, for example two events at t=0 followed by
     * a third at t=0 gives events 0, 1 and 2.
     */
    public <T extends SimulationEvent> T createEvent(Class<T> evtType, TimeInstant timeInstant, ActivityTemplate stateReached, boolean allowParallelEvents) {
        String evtNamePrefix = evtNameMap.get(evtType);
        if ( evtNamePrefix == null ) throw new IllegalArgumentException("unknown event type "+ evtType.getName());
        TimeStamp timeStamp = new TimeStamp(timeInstant.getTimeAsDate());
        // The first call has no previous time, so nothing is compared.
        if ( lastTimeStamp != null ) {
            if ( !timeStamp.after(lastTimeStamp) ) {
                if ( lastTimeStamp.after(timeStamp) ) {
                    throw new IllegalArgumentException("next event timestamp "+timeStamp+" is before last event timestamp "+lastTimeStamp);
                }
                // only the first event so far: update its state instead of adding a parallel event
                if ( sequenceNo.get() == 1 && !allowParallelEvents ) {
                    // Only SimulationEventState states take the new activity; any other state is
                    // left as it is, and the first event is still returned.
                    RecordedEventState lastState = lastEvent.getState();
                    if ( lastState instanceof SimulationEventState) {
                        ((SimulationEventState) lastState).setState(stateReached);
                    }
                    return (T)lastEvent;
                } else {
                    log.debug("stop");
                }
            }
        }
        // getAndIncrement gives 0 for the first event, so after one event get() returns 1, which
        // is what the parallel-event check above tests.
        int eventSeqNo = sequenceNo.getAndIncrement();
        // The event is clustered under the log and its state under the event, so both live with
        // the log object.
        T simEv = ObjectManager.createClusteredChildObject(evtType, simulationLog, evtNamePrefix + eventSeqNo);
        SimulationEventState state = ObjectManager.createClusteredObject(SimulationEventState.class, simEv, "state");
        state.setState(stateReached);
        simEv.setState(state);
        simEv.setTimeStamp(DateHelper.formatIsoHiResDate(timeStamp));
        simEv.setSequenceNumber(eventSeqNo);
        // Updated only after the event is fully built, so a failure above leaves the previous
        // event as the reference.
        this.lastEvent = simEv;
        this.lastTimeStamp = timeStamp;
        return simEv;
    }

    /**
     * Needs an attached log. It returns a map sorted by attribute key, with one step series per
     * numeric attribute in its preferred unit. If suppressZeroSeries is set, series whose event
     * values are all within tolerance of zero are dropped.
     */
    public Map<String, SLPTimeSeries> getAllTimeSeries(boolean suppressZeroSeries) {
        Set<SimulationEvent> eventsSortedByTime = sltb.getEventsSortedByTime(simulationLog, null);
        String rcid = monitoredPOID.getRCID();
        // Falls back to the log's own RCID when the monitored POID carries none.
        if (StringHelper.isNullOrEmpty(rcid)) {
            rcid = simulationLog.getPOID().getRCID();
        }

        // fetch UDA ruleset for monitored object. This ruleset defines unit-aware inputs and results,
        // which can be used to obtain the default unit for the respective value.
        RuleSet udaRuleSet = null;
        // A missing monitored object is tolerated only for the global product log target; then
        // there are no parameters, and units come from the built-ins or the recorded measures.
        try {
            udaRuleSet = sltb.getUDARuleSet(ObjectManager.lookupManagerByRCID(rcid).getObjectById(monitoredPOID),null);
        } catch (ObjectNotFoundException ex) {
            if ( !monitoredPOID.equals(SimulationLogToolBox.GLOBAL_PRODUCT_LOG_TARGET) ) {
                throw ex;
            }
        }
        Set<Parameter> parameters = new HashSet<Parameter>();
        if ( udaRuleSet != null ) {
            parameters.addAll(rstb.getInputParameters(udaRuleSet, null));
            parameters.addAll(rstb.getParametricFunctionResults(udaRuleSet, null));
        }
        Map<String, SLPTimeSeries> tsc = new TreeMap<String, SLPTimeSeries>();
        TimeStamp startTime = getStartTime();
        int iEvent = 0;
        for (SimulationEvent event : eventsSortedByTime) {
            iEvent++;
            // True only for the final event in time order. It lets an unchanged rate value still
            // get a closing point at the end time.
            boolean lastEventProcessed = (iEvent >= eventsSortedByTime.size()); // take value if equal to last event
            TimeStamp timeStamp;
            try {
                timeStamp = DateHelper.parseIsoHiResDate(event.getTimeStamp());
            } catch (ParseException ex) {
                throw new IllegalStateException("invalid timestamp for event " + event, ex);
            }
            // Events are expected to carry SimulationEventState; any other state type fails this
            // cast.
            SimulationEventState state = (SimulationEventState) event.getState();
            Set<KeyValue> valuesForState = state.getValues();
            if (CollectionsHelper.isNotEmpty(valuesForState)) {
                for (KeyValue valueForState : valuesForState) {
                    String attributeKey = valueForState.getKey();
                    Measure measureValue = SimulationLogToolBox.extractNumericEventStateValue(valueForState);
                    if ( measureValue == null ) continue; // skip non-numeric values
                    SLPTimeSeries series = tsc.get(attributeKey);
                    boolean isRateValue = SimulationLogToolBox.isRateAttribute(attributeKey);
                    // A series' unit is fixed by its first value. If that value comes after the
                    // start time, a 0.0 point at the start precedes it, for example start 08:00
                    // and first value at 08:30 give 08:00=0 and then 08:30=value.
                    if (series == null) {
                        Unit preferredUnit = preferredUnit(parameters, preferredUnits, attributeKey, measureValue.getUnit());
                        series = new SLPTimeSeries(attributeKey, preferredUnit);
                        // add starting value of 0.0 if timestamp is after start of simulation
                        if (timeStamp.after(startTime)) series.add(new TimeSeriesDataItem(new FixedMillisecond(startTime.getTime()),0.0));
                        tsc.put(attributeKey,series);
                    }
                    // Later values only need convertible units, for example minutes into an hour
                    // series; a currency value in an hour series throws.
                    if ( !series.getUnit().isCompatible(measureValue.getUnit()) ) {
                        throw new IllegalStateException("incompatible units "+series.getUnit() + " and "+measureValue.getUnit() + " detected for attribute "+attributeKey);
                    }
                    // The series' current last point, used by the rate logic to keep the step
                    // shape.
                    Number previousValue = null;
                    long previousTime = 0;
                    if ( series.getItemCount() > 0 ) {
                        TimeSeriesDataItem dataItem = series.getDataItem(series.getItemCount()-1);
                        previousTime = dataItem.getPeriod().getFirstMillisecond();
                        previousValue = dataItem.getValue();
                    }

                    FixedMillisecond fixedMillisecond = new FixedMillisecond(timeStamp.getTime());
                    long newTime = fixedMillisecond.getFirstMillisecond();
                    // Converted into the series unit, for example 90 minutes in an hour series
                    // gives 1.5.
                    double doubleValue = measureValue.doubleValue(series.getUnit());
                    // Unchanged rate values are skipped except at the final event. A change adds
                    // the old value 1 ms before the new one, so plotted lines stay flat until the
                    // change. For example, a last point 1000=2.0 and a new 5.0 at 4000 add
                    // 3999=2.0 and then 4000=5.0.
                    if ( isRateValue ) { // rate
                        if ( NumberHelper.epsilonEquals(doubleValue, previousValue ) ) {
                            if ( lastEventProcessed ) {
                                series.addOrUpdate(new TimeSeriesDataItem(fixedMillisecond, doubleValue));
                            }
                        } else {
                            // With no earlier point (first value at or before the start), the
                            // series starts with 0.0 one millisecond before it.
                            if ( previousValue == null ) {
                                series.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(timeStamp.getTime()-1), 0.0)); // start at 0
                            } else if ( newTime > previousTime ) {
                                // When the new time is exactly 1 ms after the last point, t-1 is
                                // that point, so no extra item is needed.
                                if ( (newTime-1) > previousTime ) {
                                    series.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(timeStamp.getTime()-1), previousValue)); // increment 1ms before new value
                                }
                            } else {
                                // Same or earlier millisecond: the item at this time ends up
                                // holding the new value after the next line.
                                series.addOrUpdate(new TimeSeriesDataItem(fixedMillisecond, previousValue)); // update old value
                            }
                            series.addOrUpdate(new TimeSeriesDataItem(fixedMillisecond, doubleValue)); // update new value
                        }
                    } else {
                        // Non-rate values get one point per event; a later event in the same
                        // millisecond overwrites the earlier one through addOrUpdate.
                        series.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(timeStamp.getTime()), doubleValue));
                    }
                    // Only event values set the flag; the inserted 0.0 start and step points never
                    // do.
                    if ( !NumberHelper.epsilon2Equals(doubleValue, 0.0 ) ) {
                        series.hasNonZeroValues = true;
                    }
                }
            }
        }
        if ( suppressZeroSeries ) {
            // Iterates over a copy so entries can be removed from the map inside the loop.
            Collection<SLPTimeSeries> series = new ArrayList<SLPTimeSeries>(tsc.values());
            for (SLPTimeSeries ts : series ) {
                if ( !ts.isHasNonZeroValues() ) {
                    tsc.remove(ts.getKey().toString());
                }
            }
        }
        return tsc;
    }

    /**
     * Only parameters of measure type with a non-empty default value are considered, and the first
     * one for which a rule yields a unit decides. An exact name match uses the parameter's default
     * unit. "total-X" uses X's parameter unit or built-in unit times hour, so "total-depreciation"
     * gives cost per hour times hour. "duration.X" uses hour unless X has a parameter. Any other
     * name uses its built-in entry.
     */
    private static Unit preferredUnit(Set<Parameter> parameters, Map<String, Unit> unitsForBuiltins, String attributeName, Unit defaultUnit) {
    for(Parameter p : parameters) {
        if ( p.getTypeX() == ValueType.T_MEASURE && StringHelper.isNotEmpty(p.getDefaultValue()) ) {
            Unit preferredUnit;
            if (p.getCommonName().equals(attributeName)) {
                preferredUnit = Unit.valueOf(p.getDefaultValue());
                return preferredUnit;
            } else if (SimulationLogToolBox.isTotalsAttribute(attributeName)) {
                if ( p.getCommonName().equals(attributeName.substring("total-".length())) && StringHelper.isNotEmpty(p.getDefaultValue())) {
                    preferredUnit = Unit.valueOf(p.getDefaultValue());
                } else {
                    preferredUnit = unitsForBuiltins.get(attributeName.substring("total-".length()));
                }
                if (preferredUnit != null) {
                    Unit totalUnit = unitsForBuiltins.get("total-");
                    preferredUnit = preferredUnit.times(totalUnit);
                    return preferredUnit;
                }
            } else if (SimulationLogToolBox.isDurationAttribute(attributeName)) {
                preferredUnit = unitsForBuiltins.get("duration.");
                if ( p.getCommonName().equals(attributeName.substring("duration.".length())) && StringHelper.isNotEmpty(p.getDefaultValue())) {
                    preferredUnit = Unit.valueOf(p.getDefaultValue());
                }
                if (preferredUnit != null) return preferredUnit;
            } else {
                preferredUnit = unitsForBuiltins.get(attributeName);
                if ( preferredUnit != null) return preferredUnit;
            }
        }
    }
    // Same built-in rules when no qualifying parameter decided, for example "duration.setup" gives
    // hour.
    if (SimulationLogToolBox.isTotalsAttribute(attributeName)) {
            Unit preferredUnit = unitsForBuiltins.get(attributeName.substring("total-".length()));
            if ( preferredUnit != null) {
                Unit totalUnit = unitsForBuiltins.get("total-");
                preferredUnit = preferredUnit.times(totalUnit);
                return preferredUnit;
            }
    } else if (SimulationLogToolBox.isDurationAttribute(attributeName)) {
            Unit preferredUnit = unitsForBuiltins.get("duration.");
            if (preferredUnit != null) return preferredUnit;
    }
    return defaultUnit; // no default unit found, use plain unit
}

    /**
     * checks monotomy for causal relationship between TimeStamps and corresponding integral curve values up to the given index
     * @param timeSeries produced by {@link #getAllTimeSeries(boolean)}
     * @param upToIndex only check up to this index
     */
    protected void checkMonotomy(SLPTimeSeries timeSeries, int upToIndex) {
        TimeSeriesDataItem lastItem = null;
        for(int i=0; i<timeSeries.getItemCount(); i++) {
            // upToIndex is inclusive; a negative value checks nothing.
            if ( i>upToIndex ) break;
            TimeSeriesDataItem dataItem = timeSeries.getDataItem(i);
            if ( lastItem != null ) {
                if ( lastItem.getPeriod().getMiddleMillisecond() > dataItem.getPeriod().getMiddleMillisecond() ) {
                    throw new IllegalStateException("time series "+timeSeries.getKey() + " entry "+i+" has non-monotonous time sequence: "+formatTSDI(lastItem)+" -> "+formatTSDI(dataItem));
                }
                // Values may drop by at most 1e-12, so 5.0 followed by 4.9999999999999 still
                // passes as float noise.
                if ( lastItem.getValue().doubleValue() > dataItem.getValue().doubleValue() + 1.e-12 ) {
                    throw new IllegalStateException("time series "+timeSeries.getKey() + " entry "+i+" has non-monotonous value: "+formatTSDI(lastItem)+" -> "+formatTSDI(dataItem));
                }
            }
            lastItem = dataItem;
        }
    }


    @Override
    public String toString() {
        // Reports 0 entries when no log is attached.
        return "for "+(simulationLog != null ? simulationLog.getPathName() : null)+": log has "+
                Optional.ofNullable(simulationLog).map(RecordedEventLog::getEvents).map(Set::size).orElse(0)+" entries";
    }

    protected String formatTSDI(TimeSeriesDataItem tsdi) {
        return tsdi.getPeriod()+"="+tsdi.getValue();
    }

    /**
     * Time series keyed by attribute name, with one fixed unit. getAllTimeSeries sets
     * hasNonZeroValues directly from the enclosing class.
     */
    public static class SLPTimeSeries extends TimeSeries {
        private boolean hasNonZeroValues = false;

        private final Unit unit;

        public SLPTimeSeries(Comparable name, Unit unit) {
            super(name);
            this.unit = unit;
        }

        public boolean isHasNonZeroValues() {
            return hasNonZeroValues;
        }

        public Unit getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            List<String> items = new ArrayList<String>();
            for(int i=0; i<this.getItemCount(); i++) {
                TimeSeriesDataItem dataItem = this.getDataItem(i);
                // Lists each point as its first millisecond and value, for example "3999: 2.0".
                items.add(dataItem.getPeriod().getFirstMillisecond() + ": " + dataItem.getValue());
            }
            return getKey() + " " + getUnit() + " :: "+ CollectionsHelper.formatAsColumn(items);
        }

        /**
         * Turns a prefix into a word, wraps long text near 25 characters and puts the unit in
         * brackets on the last line. For example "total-operating cost" in cost units gives "Total
         * operating cost", then a new line with the unit in brackets.
         */
        public String formatAxisLabel() {
            String labelText = getKey().toString();
            String labelUnitText = getUnit().toString();
            StringBuilder s = new StringBuilder();
            if (labelText.startsWith("total-")) {
                s.append("Total ");
                labelText = labelText.substring("total-".length());
            } else if (labelText.startsWith("limit-")) {
                s.append("Limit ");
                labelText = labelText.substring("limit-".length());
            } else if (labelText.startsWith("alloc-")) {
                s.append("Allocated ");
                labelText = labelText.substring("alloc-".length());
            }
            // Only labels longer than 25 characters with their prefix are split; the comma, hyphen
            // and semicolon separators are dropped and the parts are joined by spaces.
            if (labelText.length() + s.length() > 25) {
                // split string
                String[] labelParts = labelText.split("[,\\-;]");
                int iPos = 0;
                for (int i = 0; i < labelParts.length; i++) {
                    String labelPart = labelParts[i].trim();
                    // s.length() - iPos is the length of the current line, including any "Total "
                    // style prefix on the first line and the trailing space.
                    if (s.length() - iPos + labelPart.length() > 25) {
                        s.append("\n");
                        iPos = s.length();
                    }
                    s.append(labelPart);
                    if ( i<labelParts.length-1 ) {
                        s.append(" ");
                    }
                }
            } else {
                s.append(labelText);
            }
            // No unit line is added when the unit prints as empty text.
            if (StringHelper.isNotEmpty(labelUnitText)) {
                s.append("\n[");
                s.append(labelUnitText);
                s.append("]");
            }
            return s.toString();
        }

    }

}
