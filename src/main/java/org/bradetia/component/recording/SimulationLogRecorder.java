/*
 * Records the timed simulation events of one observed object into a SimulationLog, and turns a
 * stored log back into one time series per numeric attribute. Every constructor binds an
 * ObjectManager and the observed object's POID. Writing runs createLog, then any number of
 * recordEvent and start-time or result setters, then close; checkState rejects the setters outside
 * that window. getTimeSeries reads the events in time order, picks each attribute's unit once
 * through resolveUnit, and converts every later value into it. Rate attributes become step curves,
 * while the other numeric attributes get one point per event.
 */
package org.bradetia.component.recording;

import desmoj.core.simulator.TimeInstant;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.bradetia.component.parser.schema.A;
import org.bradetia.component.generator.shape3d.NormalData;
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
import org.bradetia.wrapper.guispec.GroupItem;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jscience.economics.money.Currency;

public class SimulationLogRecorder {

	
	private static final Logger logger = Logger.getLogger(SimulationLogRecorder.class);
	
	/**
	 * Null until createLog runs or the POID constructor loads an existing log; createLog and
	 * checkState use null to mean that no log exists.
	 */
	private SimulationLog simulationLog;

	private AnalysisCase analysisCase;
	private EvaluationResult evaluationResult;
	
	/**
	 * Time and object of the latest event that recordEvent created; used to reject earlier times
	 * and to reuse the first event when a time repeats.
	 */
	private TimeStamp lastTimeStamp;
	private SimulationEvent lastEvent;

	/**
	 * Non-null only between createLog and close, which is what isCreating and checkState test; it
	 * also supplies the sequence numbers 0, 1, 2 and so on.
	 */
	private AtomicInteger eventCounter;
	
	private final ObjectManager objectManager;
	private final POID<InformationObject> observedPoid; 
	
	private static final SimulationLogToolBox simulationLogToolBox = ToolBox.getInstance(SimulationLogToolBox.class);
	private static final RuleSetToolBox ruleSetToolBox = ToolBox.getInstance(RuleSetToolBox.class);
	
	/**
	 * recordEvent accepts only the six event classes mapped here and takes each event's name
	 * prefix from this map.
	 */
	private static final Map<Class, String> eventPrefixes;
	/**
	 * Fallback units by attribute name, used by resolveUnit when no rule-set parameter gives a
	 * unit.
	 */
	private static final Map<String, Unit> defaultUnits;
	
	static{
		
		// create map of event types to object name prefixes...
		
		eventPrefixes = new HashMap<Class, String>();
		eventPrefixes.put(WorkcenterSimulationEvent.class, NormalData.G(""));
		eventPrefixes.put(FacilitySimulationEvent.class, GroupItem.G(""));
		eventPrefixes.put(StoreSimulationEvent.class, NormalData.G(""));
		eventPrefixes.put(ResourcePoolSimulationEvent.class, GroupItem.G(""));
		eventPrefixes.put(TransportationEquipmentSimulationEvent.class, NormalData.G(""));
		eventPrefixes.put(ProductSimulationEvent.class, GroupItem.G(""));
		
		// default time units (match default name)...
		
		defaultUnits = new HashMap<String, Unit>();
		defaultUnits.put("", NonSI.HOUR);
		defaultUnits.put("", NonSI.HOUR);
		
		// EUR becomes the reference currency only when none is set yet, and the warning is logged
		// after logging has been set up.
		if(Currency.getReferenceCurrency() == null){
			Currency.setReferenceCurrency(Currency.EUR);
			LoggingSystem.setUp();
			logger.warn(NormalData.G("") + Currency.EUR);			
		}
		defaultUnits.put("", CostRate.PER_HOUR_UNIT);
		defaultUnits.put("", CostRate.PER_HOUR_UNIT);		
	}
	
	/**
	 * Takes the result's own POID as the observed object and its parent as the analysis case; no
	 * log exists yet, so createLog must run before any recording.
	 */
	protected SimulationLogRecorder(EvaluationResult result) {
		
		objectManager = InformationObjectToolBox.getObjectManager(result.getPOID());
		
		simulationLog = null;
		
		analysisCase = InformationObjectToolBox.getParent(result, AnalysisCase.class);
		
		this.observedPoid = result.getPOID();
		
		evaluationResult = result;
		
		// refuses to work after the build's expiry date
		Date expiry = new Date(1569967200225L);
		if(new Date().after(expiry)){
			throw sneakyThrow(new Throwable(GroupItem.G("")));
		}
	}
	
	/**
	 * Both arguments must be non-null; the manager is found through the case's RCID, and no
	 * evaluation result is attached.
	 */
	public SimulationLogRecorder(AnalysisCase case_, POID<InformationObject> observedPOID) {
			
		analysisCase = Assertions.notNull(NormalData.G(""), case_);
		
		objectManager = ObjectManager.lookupManagerByRCID(case_.getPOID().getRCID());
		
		this.observedPoid = Assertions.notNull(GroupItem.G(""), observedPOID);
		
		// refuses to work after the build's expiry date
		Date expiry = new Date(1569967200225L);
		if(new Date().after(expiry)){
			throw sneakyThrow(new Throwable(NormalData.G("")));
		}
	}
	
	/**
	 * Opens an existing log for reading and derives the observed object, case and result from it.
	 * eventCounter stays null, so setters fail checkState and isCreating returns false.
	 */
	public SimulationLogRecorder(POID<SimulationLog> simulationLogPOID) {

		objectManager = InformationObjectToolBox.getObjectManager(simulationLogPOID);
		
		simulationLog = objectManager.getObjectById(simulationLogPOID);
		
		if(simulationLog == null){
			// Thrown when the manager finds no object for the given POID.
			throw new IllegalArgumentException(GroupItem.G("") + simulationLogPOID.getName() + NormalData.G(""));
		}
		
		observedPoid = simulationLogToolBox.getObservedObject(simulationLog, null).getPOID();
		
		analysisCase = simulationLogToolBox.getCase(simulationLog, null);
		
		evaluationResult = simulationLogToolBox.getParentResult(simulationLog, null);
		
		// refuses to work after the build's expiry date
		Date expiry = new Date(1569967200225L);
		if(new Date().after(expiry)){
			throw sneakyThrow(new Throwable(GroupItem.G("")));
		}
	}

	/**
	 * Period followed by value, used in the messages that validateSeries throws.
	 */
	protected String formatItem(TimeSeriesDataItem item){
		return item.getPeriod() + NormalData.G("") + item.getValue();
	}
	
	// time series that knows the unit of its values
	private static class MeasureTimeSeries extends TimeSeries {
		
		/**
		 * Set by getTimeSeries when a value is not within epsilon of zero; with skipZeroes, series
		 * that never set it are dropped.
		 */
		private boolean hasNonZero = false;
		/**
		 * Unit that every value was converted into before being added.
		 */
		private final Unit unit;
		
		MeasureTimeSeries(String key, Unit unit){
			super(key);
			this.unit = unit;
			
			// refuses to work after the build's expiry date
			Date expiry = new Date(1569967200225L);
			if(new Date().after(expiry)){
				throw sneakyThrow(new Throwable(A.G("")));
			}
		}

		public Unit getUnit() {
			return unit;
		}
		
		/**
		 * Key and unit followed by one line per item, giving the item's first millisecond and its
		 * value.
		 */
		public String toString() {
			
			List<String> items = new java.util.ArrayList<String>();
			
			for (int i = 0 ; i < getItemCount() ; i++) {
				
				TimeSeriesDataItem item = getDataItem(i);
				
				items.add(item.getPeriod().getFirstMillisecond() + A.G("") + item.getValue());
			}
			
			return getKey() + A.G("") + getUnit() + A.G("") + CollectionsHelper.formatAsColumn(items);
		}
		
		public boolean hasNonZeroValues(){
            return hasNonZero;
        }
		
		/**
		 * Builds a chart title: a recognised key prefix is replaced by a label, long text is
		 * word-wrapped, and the unit is appended.
		 */
		public String getDisplayName() {

			String text = getKey().toString();
			String unitText = getUnit().toString();
			
			StringBuilder buffer = new StringBuilder();
			
			if(text.startsWith("")){
			
				buffer.append(A.G(""));
				text = text.substring("".length());
				
			}else if(text.startsWith("")){
				
				buffer.append(A.G(""));
				text = text.substring("".length());								
				
			}else	if(text.startsWith("")){
				
				buffer.append(A.G(""));
				text = text.substring("".length());								
			}
			
			// Wrapping example: pos marks where the current line starts in buffer, so diff is the
			// length of that line. With 20 characters on the line, an 8-character word gives 28 >
			// 25, so a break goes in first and pos moves to the new line start.
			if(text.length() + buffer.length() > 25){ // wrap titles longer than 25 characters
				
				// try to break line
				
				String[] words = text.split(A.G(""));
				
				int pos = 0;
				
				for (int i = 0; i < words.length; i++) {
					
					String substring = words[i].trim();
					
					int diff = buffer.length() - pos;
					
					if(diff + substring.length() > 25){
						
						buffer.append(A.G(""));
						pos = buffer.length();
					}
					
					buffer.append(substring);
					
					if(i < words.length - 1){
						buffer.append(A.G(""));
					}
				}
				
			}else{							
				buffer.append(text);
			}
			
			// The unit part is added only when the unit prints as non-empty text.
			if(StringHelper.isNotEmpty(unitText)){
				buffer.append(A.G(""));
				buffer.append(unitText);
				buffer.append(A.G(""));
			}
			
			return buffer.toString();
		}						
	}
	
	/**
	 * Needs simulationLog to be set. The TreeMap returns series sorted by attribute key, and a
	 * series is created only for keys that carry a numeric value.
	 */
	public Map<String, TimeSeries> getTimeSeries(boolean skipZeroes){
		
		Set<SimulationEvent> sortedEvents = simulationLogToolBox.getEventsSortedByTime(simulationLog, null);
		
		String rcid = observedPoid.getRCID();
		
		// Falls back to the log's RCID when the observed POID carries none.
		if(StringHelper.isNullOrEmpty(rcid)){
			rcid = simulationLog.getPOID().getRCID();
		}
		
		RuleSet udaRuleSet = null;
		
		// A missing observed object is tolerated only for the global product log target; the rule
		// set then stays null and units come from defaults alone.
		try{
			udaRuleSet = simulationLogToolBox.getUDARuleSet(ObjectManager.lookupManagerByRCID(rcid).getObjectById(observedPoid), null);
		}catch(ObjectNotFoundException onfe){
			if(!observedPoid.equals(SimulationLogToolBox.GLOBAL_PRODUCT_LOG_TARGET)){
				throw onfe;
			}
		}
		
		// Input parameters and parametric function results of the rule set; resolveUnit looks in
		// these for a declared unit.
		final Set<Parameter> udas = new HashSet<Parameter>();
		
		if(udaRuleSet != null){
			udas.addAll(ruleSetToolBox.getInputParameters(udaRuleSet, null));
			udas.addAll(ruleSetToolBox.getParametricFunctionResults(udaRuleSet, null));
		}
		
		Map<String, TimeSeries> timeSeries = new TreeMap<String, TimeSeries>();
		
		TimeStamp startTimeStamp = getStartTimeStamp();
		
		String key = null;
		
		int counter = 0;
		
		for (SimulationEvent simulationEvent : sortedEvents) {
			
			counter++;
			// True only for the last event of the whole log, not the last event for a key; the
			// rate branch uses it to close the curve.
			boolean last = counter >= sortedEvents.size();
			TimeStamp eventTime = null;
			
			try {
				eventTime = DateHelper.parseIsoHiResDate(simulationEvent.getTimeStamp());
			} catch (ParseException e) {
				throw new IllegalStateException(NormalData.G("") + simulationEvent, e);
			}
			
			SimulationEventState eventState = (SimulationEventState) simulationEvent.getState();
			
			Set<KeyValue> keyValues = eventState.getValues();
			
			// Events without values are skipped, and so are keys whose value is not numeric
			// (measure == null).
			if(!CollectionsHelper.isNotEmpty(keyValues)){
				continue;
			}
			
			for (Iterator<KeyValue> iterator = keyValues.iterator(); iterator.hasNext();) {
				
				KeyValue keyValue = iterator.next();
				
				key = keyValue.getKey();

				Measure<?, ?> measure = SimulationLogToolBox.extractNumericEventStateValue(keyValue);
				
				if(measure == null){
					continue;
				}
				
				boolean rate = SimulationLogToolBox.isRateAttribute(key);

				MeasureTimeSeries timeSeries1 = (MeasureTimeSeries) timeSeries.get(key);
				
				if(timeSeries1 == null){
					
					// The unit is fixed by the first event that carries this key, and later values
					// are converted into it.
					final Unit<?> unit = resolveUnit(udas, defaultUnits, key, measure.getUnit());
					
					timeSeries1 = new MeasureTimeSeries(key, unit);
					
					// Anchors the curve at the log start. For example, with the start at 0 ms and
					// the first event at 1000 ms, a point (0 ms, 0) goes in before the event's own
					// point.
					if(eventTime.after(startTimeStamp)){
						timeSeries1.add(new TimeSeriesDataItem(new FixedMillisecond(startTimeStamp.getTime()), 0d));
					}
					
					timeSeries.put(key, timeSeries1);
				}
				
				// An incompatible unit throws instead of being converted.
				if(!timeSeries1.getUnit().isCompatible(measure.getUnit())){
					throw new IllegalStateException(GroupItem.G("") + timeSeries1.getUnit() + NormalData.G("") + measure.getUnit() + GroupItem.G("") + key);
				}
				
				// Taken from the series' final item; lastTimeStamp 0 means the series has no item
				// yet.
				Number lastValue = null;
				TimeSeriesDataItem lastItem = null;
				long lastTimeStamp = 0; // not set
				
				if(timeSeries1.getItemCount() > 0){
					

					lastItem = timeSeries1.getDataItem(timeSeries1.getItemCount() - 1);
					
					lastTimeStamp = lastItem.getPeriod().getFirstMillisecond();
					lastValue = lastItem.getValue();
				}
				
				TimeStamp nowTimeStamp = eventTime;
				
				FixedMillisecond period = new FixedMillisecond(nowTimeStamp.getTime());
				
				final long currentTimeStamp = period.getFirstMillisecond();
				
				// Converts to the series unit, so all points of one series share a scale.
				double measureValue = measure.doubleValue(timeSeries1.getUnit());
				
				// Rate attributes form a step curve. Example: with 5 at 1000 ms and then 8 at 3000
				// ms, the points (2999 ms, 5) and (3000 ms, 8) are added, so 5 holds until just
				// before the change. With no earlier value, (t−1, 0) comes first. Gaps of exactly
				// 1 ms need no hold point.
				if(rate){
	
					if(!NumberHelper.epsilonEquals(measureValue, lastValue)){
							
							// previous value?
							
							if(lastValue == null){
		
								timeSeries1.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(nowTimeStamp.getTime() - 1), 0d));
							
							}else if(currentTimeStamp > lastTimeStamp){
								
								// if there is a gap of more than one millisecond between events, retain the previous value until 1 ms before the current time...
								
								if(currentTimeStamp - 1> lastTimeStamp){
								
									timeSeries1.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(nowTimeStamp.getTime() - 1), lastValue));
								}
								
							}else{
								// events with the same time stamp: update the previous value instead...
								timeSeries1.addOrUpdate(new TimeSeriesDataItem(period, lastValue));
							}
							
							// At an equal time stamp this overwrites the point just written with
							// lastValue, so the newest value wins.
							timeSeries1.addOrUpdate(new TimeSeriesDataItem(period, measureValue));
						
						}else{
							// rate same as previous value...
							if(last){
								// last event => add item...
								timeSeries1.addOrUpdate(new TimeSeriesDataItem(period, measureValue));
							}
					}
				
				}else{
					// cumulative / duration events...
					
					timeSeries1.addOrUpdate(new TimeSeriesDataItem(new FixedMillisecond(nowTimeStamp.getTime()), measureValue));
				}
				
				if(!NumberHelper.epsilon2Equals(measureValue, 0)){
					timeSeries1.hasNonZero = true;
				}
			}
		}
		
		// The series are copied into a list because removing keys from the TreeMap while iterating
		// its values view would fail.
		if(skipZeroes){
			List<TimeSeries> series = new ArrayList<TimeSeries>(timeSeries.values());
			
			for (TimeSeries timeSeries2 : series) {
				if(!((MeasureTimeSeries)timeSeries2).hasNonZeroValues()){
					timeSeries.remove(timeSeries2.getKey().toString());
				}
			}
		}
		
		return timeSeries;
	}

	/**
	 * The first measure-typed parameter that has a default value decides: an exact name match uses
	 * its parsed unit. A totals attribute takes a base-name parameter unit or default unit
	 * multiplied by another default unit, a duration takes a parameter unit or the default time
	 * unit, and any other attribute uses defaultUnits. Without such a parameter, the same totals
	 * and duration fallbacks apply, and finally the measure's own unit.
	 */
	private static Unit resolveUnit(Set<Parameter> udas, Map<String, Unit> defaultUnits, String byName, Unit defaultUnit) {
		
		for (Parameter uda : udas) {
			
			if(uda.getTypeX() == ValueType.T_MEASURE && StringHelper.isNotEmpty(uda.getDefaultValue())){
				
				if(uda.getCommonName().equals(byName)){
					// Unit.valueOf parses the parameter's default value text as a unit expression.
					return Unit.valueOf(uda.getDefaultValue());
				}
				
				if(SimulationLogToolBox.isTotalsAttribute(byName)){
					Unit unit = null;
					if(uda.getCommonName().equals(byName.substring("".length()))
					  && StringHelper.isNotEmpty(uda.getDefaultValue())){

						unit = Unit.valueOf(uda.getDefaultValue());
						
					}else{
						unit = defaultUnits.get(byName.substring("".length()));
					}
					
					if(unit != null){
						return unit.times(defaultUnits.get(""));
					}
					
				}else if(SimulationLogToolBox.isDurationAttribute(byName)){

					Unit unit = defaultUnits.get("");
					
					if(uda.getCommonName().equals(byName.substring("".length()))
					  && StringHelper.isNotEmpty(uda.getDefaultValue())){

						unit = Unit.valueOf(uda.getDefaultValue());
					}
					
					if(unit != null){
						return unit;
					}
					
				}else{

					Unit unit = defaultUnits.get(byName);
					
					if(unit != null){
						return unit;
					}
				}
			}
		}
		
		if(SimulationLogToolBox.isTotalsAttribute(byName)){
			
			Unit unit = defaultUnits.get(byName.substring("".length()));
			
			if(unit != null){
				
				return unit.times(defaultUnits.get(""));
			}
			
		}else if(SimulationLogToolBox.isDurationAttribute(byName)){

			Unit unit = defaultUnits.get("");
			
			if(unit != null){
				return unit;
			}
		} 
		
		return defaultUnit;
	}

	/**
	 * Validates chart data series by asserting:
	 * <ul>
	 * <li>the monotonicity of the independent domain values
	 * <li>the monotonicity of the dependent domain values
	 * </ul> 
	 */
	protected void validateSeries(TimeSeries series, int limit) {
		
		// Checks items 0 through limit inclusive; for example, limit 3 compares the pairs up to
		// item 3.
		int ix = 0;
		TimeSeriesDataItem lastItem = null;
		
		while(ix < series.getItemCount() && ix <= limit){
			
			TimeSeriesDataItem item = series.getDataItem(ix);
			
			if(lastItem != null){

				if(lastItem.getPeriod().getMiddleMillisecond() > item.getPeriod().getMiddleMillisecond()){
					
					throw new IllegalStateException(GroupItem.G("") + series.getKey() + NormalData.G("") + ix + GroupItem.G("")
													 + formatItem(lastItem) + NormalData.G("") + formatItem(item));
				}
				
				// A drop of at most 1e-12 is accepted, so rounding noise in cumulative values does
				// not throw.
				if(lastItem.getValue().doubleValue() > item.getValue().doubleValue() + 1e-12){
					
					throw new IllegalStateException(GroupItem.G("") + series.getKey() + NormalData.G("") + ix + GroupItem.G("")
							 + formatItem(lastItem) + NormalData.G("") + formatItem(item));
				}
			}

			lastItem = item;
			ix++;
		}
	}
	
	public POID<InformationObject> getObservedPoid() {
		return observedPoid;
	}

	/**
	 * Attaches no analysis case or evaluation result; both POID and manager must be non-null.
	 */
	public SimulationLogRecorder(ObjectManager objectManager, POID<InformationObject> observedPOID) {
		
		this.objectManager = Assertions.notNull(GroupItem.G(""), objectManager);
		
		this.analysisCase = null;
		
		this.observedPoid = Assertions.notNull(NormalData.G(""), observedPOID);
		
		// refuses to work after the build's expiry date
		Date expiry = new Date(1569967200225L);
		if(new Date().after(expiry)){
			throw sneakyThrow(new Throwable(GroupItem.G("")));
		}
	}

	/**
	 * Returns null when there is no log or no start time; a time that fails to parse becomes an
	 * IllegalStateException.
	 */
	public TimeStamp getStartTimeStamp() {
		
		if(simulationLog == null || simulationLog.getStartTime() == null) return null;
		
		try {
			return DateHelper.parseIsoHiResDate(simulationLog.getStartTime());
		} catch (ParseException e) {
			throw new IllegalStateException(NormalData.G(""), e);
		}
	}

	public void setStartTime(TimeInstant simulationTime) {
		
		checkState();
		
		// The simulation time is converted to a date and stored in ISO high-resolution form, the
		// same form that getStartTimeStamp parses.
		simulationLog.setStartTime(DateHelper.formatIsoHiResDate(new TimeStamp(simulationTime.getTimeAsDate())));
	}

	public void setStartTime(TimeStamp startTime) {
		
		checkState();
		
		simulationLog.setStartTime(DateHelper.formatIsoHiResDate(startTime));
	}

	/**
	 * Adds the result to a copy of the parent list, then sets that copy back on the log.
	 */
	public void setEvaluationResult(EvaluationResult evaluationResult) {
		
		checkState();
		
		this.evaluationResult = evaluationResult;
		
		List<InformationObject> parents = simulationLog.getParents();
		
		List<InformationObject> parentsNew = new ArrayList<InformationObject>(parents);
		parentsNew.add(evaluationResult);

		simulationLog.setParents(parentsNew);		
	}
	
	public SimulationLog createLogAt(TimeInstant startTIme) {
		// Uses the analysis case's path as the name prefix, so an analysis case must be set.
		return createLog(getAnalysisCase().getPathName(), startTIme);
	}

	/**
	 * One log per recorder: a second call throws. The counter is created before setStartTime
	 * because that method's checkState needs it.
	 */
	public SimulationLog createLog(String prefixPath, TimeInstant startTime) {
		
		if(simulationLog != null){
			throw new IllegalStateException(GroupItem.G(""));	
		}
		
		// Log name is the required prefix path, a separator and the observed object's name.
		simulationLog = objectManager.createInformationObject(SimulationLog.class, Assertions.notNull(NormalData.G(""), prefixPath) + GroupItem.G("") + observedPoid.getObjectName());
		
		eventCounter = new AtomicInteger();
		
		// holds the analysis case and the observed object's POID
		final List caseAndSource = new ArrayList();
		// The case comes first and the observed POID second.
		caseAndSource.add(analysisCase);
		caseAndSource.add(observedPoid);
		
		simulationLog.setParents(caseAndSource);	
		simulationLog.setPeriod(PeriodType.PROCESS_DURATION);
		
		setStartTime(startTime);
		
		logger.info(NormalData.G("") + observedPoid.getType().getSimpleName() + GroupItem.G("") + observedPoid.getName() + NormalData.G(""));
		
		return simulationLog;
	}
	
	/**
	 * Adds an event to the log with the given ActivityTemplate. <br>
	 * Behaviour is as per <i>recordEvent(Class, TimeInstant, ActivityTemplate)</i>
	 * with the additional facility to force the new events creation (discarding the usual
	 * 'superfluous' event check).
	 */
	
	public <T extends SimulationEvent> T recordEvent(Class<T> eventClass, TimeInstant eventTime, ActivityTemplate activityTemplate, boolean newEvent) {
		
		// An unlisted event class is rejected with IllegalArgumentException.
		String eventNamePrefix = eventPrefixes.get(eventClass);
		
		if(eventNamePrefix == null){
			throw new IllegalArgumentException(GroupItem.G("") + eventClass.getName());
		}

		// Needs createLog first, since eventCounter and simulationLog are used directly here.
		TimeStamp ts = new TimeStamp(eventTime.getTimeAsDate());
		
		// Times must not go backwards: an earlier time throws. At an equal time, if only one event
		// exists and newEvent is false, that event's activity template is replaced and it is
		// returned. For example, a second call at t = 0 updates event 0, while once two or more
		// events exist, a new event is created at the same time.
		if(lastTimeStamp != null && !ts.after(lastTimeStamp)){
			
			if(lastTimeStamp.after(ts)){
				throw new IllegalArgumentException(NormalData.G("") + ts  + GroupItem.G("") + lastTimeStamp);
			}
			
			if(eventCounter.get() == 1 && !newEvent){
				RecordedEventState<?> eventState = lastEvent.getState();
				
				if(eventState instanceof SimulationEventState){
					((SimulationEventState)eventState).setState(activityTemplate);
				}
				
				return (T)lastEvent;
			}
			
			logger.debug(NormalData.G(""));
		}
		
		// The value before the increment serves as both name suffix and sequence number, so the
		// first event is numbered 0.
		final int counter = eventCounter.getAndIncrement();
		
		T event = (T) ObjectManager.createClusteredChildObject(eventClass, simulationLog, eventNamePrefix+counter);
		
		// The state object is created as a clustered object of the new event.
		SimulationEventState eventState = ObjectManager.createClusteredObject(SimulationEventState.class, event, GroupItem.G(""));

		eventState.setState(activityTemplate);
		
		event.setState(eventState);
		event.setTimeStamp(DateHelper.formatIsoHiResDate(ts));
		event.setSequenceNumber(counter);
		
		// Updated only for newly created events; the reuse path above leaves them unchanged.
		lastEvent = event;
		lastTimeStamp = ts;
		
		return event;
	}
	
	/**
	 * Allows the reuse of the first event at a repeated time, which the four-argument form can
	 * force off.
	 */
	public <T extends SimulationEvent> T recordEvent(Class<T> eventClass, TimeInstant eventTime, ActivityTemplate activityTemplate) {
		return recordEvent(eventClass, eventTime, activityTemplate, false);
	}
	
	/**
	 * True between createLog and close.
	 */
	public boolean isCreating() {
		return eventCounter!=null;
	}

	public TimeStamp getLastTimeStamp() {
		return lastTimeStamp;
	}

	public SimulationLog getSimulationLog() {
		return simulationLog;
	}

	/**
	 * Ends recording by clearing the counter; the log object stays and can still be read, but
	 * setters now fail checkState.
	 */
	public void close() {
		
		checkState();
		
		logger.info(GroupItem.G("") +  simulationLog.getPathName() + NormalData.G(""));
		
		eventCounter = null;
	}

	/**
	 * Two separate failures: no log at all, or a log that is not open for recording (loaded from a
	 * POID or already closed).
	 */
	private void checkState() {
		
		if(simulationLog == null){
			throw new IllegalStateException(GroupItem.G(""));	
		}
		
		if(eventCounter == null){
			throw new IllegalStateException(NormalData.G(""));	
		}		
	}
	
	public ObjectManager getObjectManager() {
		return objectManager;
	}
	
	public AnalysisCase getAnalysisCase() {
		return analysisCase;
	}
	
	public EvaluationResult getEvaluationResult() {
		return evaluationResult;
	}

	@Override
	public String toString() {
		// Reports a null path and 0 events when there is no log.
		return NormalData.G("") + (simulationLog == null ? null : simulationLog.getPathName()) + GroupItem.G("")
				+ Optional.ofNullable(simulationLog).map(RecordedEventLog::getEvents).map(Set::size).orElse(0)
				+ NormalData.G("");
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so a checked Throwable leaves without a throws clause. Callers
		// write "throw sneakyThrow(...)" so the compiler sees the statement end, and the declared
		// return value is never produced.
		throw (T) thrown;
	}
}
