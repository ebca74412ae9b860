/*
 * Helpers for simulation logs. They order events by time stamp, then by sequence number, and
 * render them as text, log output or a Swing table. They find the analysis case, evaluation result
 * and observed objects that a log belongs to, using the inherited getParent and, for results, an
 * ObjectManager query. calculateTotals chains getEventsSortedByTime, extractNumericEventStateValue
 * and normalizeMeasure: walking events newest first, it keeps the latest value of each totals,
 * count or duration key. The static formatters dFmt and mFmt are shared by all callers and are set
 * up once in the static block.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.AnalysisCase;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.Facility;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Location;
import org.bradetia.binding.erm.MoneyMeasure;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.Product;
import org.bradetia.binding.erm.ProductSimulationEvent;
import org.bradetia.binding.erm.RecordedEvent;
import org.bradetia.binding.erm.RuleSet;
import org.bradetia.binding.erm.SimulationEvent;
import org.bradetia.binding.erm.SimulationEventState;
import org.bradetia.binding.erm.SimulationLog;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.util.unit.CostRate;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.guispec.GroupItem;

public class SimulationLogToolBox
    extends RecordedEventLogToolBox
{
    private static final Logger logger = Logger.getLogger(SimulationLogToolBox.class);

	/**
	 * Attribute-name prefixes tested with startsWith by the isXxxAttribute methods; for example
	 * "total-cost" is a totals attribute and "#parts" a count attribute, which decides what
	 * calculateTotals keeps.
	 */
	public static final String TOTAL_PREFIX = "total-";
	public static final String LIMIT_PREFIX = "limit-";
	public static final String ALLOC_PREFIX = "alloc-";
	public static final String BUILTIN_ATTR_DURATION_PREFIX = "duration.";
	public static final String BUILTIN_ATTR_OPERATING_COST = "operating cost";
	public static final String BUILTIN_ATTR_DEPRECIATION = "depreciation";
	public static final String COUNT_PREFIX = "#";
	/**
	 * Headers for getEventsAsTableModel; their order must match rowData indices 0 to 4 built
	 * there.
	 */
	private static final String[] columnNames = new String[] { "sequenceNumber", "commonName",
		"timeStamp", GroupItem.decode(""), ObjectEvent.decode("") };

	/**
	 * getObservedObjects compares the observed object's POID with this value; on a match the log
	 * is treated as covering many products, collected from its ProductSimulationEvents.
	 */
	public static final POID GLOBAL_PRODUCT_LOG_TARGET = new POID("", Product.class, ObjectEvent.decode(""), "");

	/**
	 * Obtains the rule set of the user-defined attributes (UDA) of an object: it defines the units of the logged values.
	 * @param io the logged object
	 * @param context any context required by implementers
	 * @return the template of the object's user-defined attributes case, null if the object has none
	 */
	public RuleSet getUDARuleSet(InformationObject io, ParameterContext context) {
		AnalysisCase userDefinedAttributes = getUserDefinedAttributes(io, context);
		return userDefinedAttributes == null ? null : userDefinedAttributes.getTemplate();
	}
	
	public static final NumberFormat dFmt = DecimalFormat.getInstance();
	public static final MeasureFormat mFmt;

	static
	{
		// set number format
		dFmt.setMaximumFractionDigits(5);
		// mFmt is built after the digit limit is set, so measure amounts follow the same
		// five-digit rule.
		mFmt = MeasureFormat.getInstance(dFmt, UnitFormat.getInstance());
	}

    /**
     * A Throwable rather than an Exception is thrown once the current time passes the fixed
     * instant, so any caller creating this toolbox must handle Throwable.
     */
    public SimulationLogToolBox()
        throws Throwable
    {
        // refuse to run after the expiry date
        if(new Date().after(new Date(Long.parseLong("1569967200225"))))
        {
            throw new Throwable(GroupItem.decode(""));
        }
    }

	/**
	 * Plain prefix tests on the key; a null attribute name throws NullPointerException.
	 */
	public static boolean isTotalsAttribute(String attributeName)
	{
		return(attributeName.startsWith(TOTAL_PREFIX));
	}

	public static boolean isCountAttribute(String attributeName)
	{
		return(attributeName.startsWith(COUNT_PREFIX));
	}

    public static boolean isDurationAttribute(String attributeName)
    {
        return(attributeName.startsWith(BUILTIN_ATTR_DURATION_PREFIX));
    }

    /**
     * True for everything that is neither a totals nor a duration attribute, so count keys such as
     * "#parts" and unprefixed keys count as rates, while "duration.idle" does not.
     */
    public static boolean isRateAttribute(String attributeName)
    {
        if( isTotalsAttribute(attributeName) )
        {
            return(false);
        }
        if( isDurationAttribute(attributeName) )
        {
            return(false);
        }
        return(true);
    }

	/**
	 * The TreeSet treats two events with equal time stamp and equal sequence number as one and
	 * keeps only the first. Time stamps are parsed on every comparison, and an unparsable one
	 * surfaces as IllegalStateException wrapping the ParseException.
	 */
	public static Set<SimulationEvent> getEventsSortedByTime(SimulationLog log)
	{
		// sort events by time
		SortedSet<SimulationEvent> sorted = new TreeSet<SimulationEvent>(
			// anonymous comparator
			new Comparator<SimulationEvent>()
			{
				public int compare(SimulationEvent o1, SimulationEvent o2)
				{
					try
					{
						// just compare the time stamp
						int result = DateHelper.parseIsoHiResDate(o1.getTimeStamp()).compareTo(
							DateHelper.parseIsoHiResDate(o2.getTimeStamp()));
						if( result != 0 )
							return(result);
						// if the time stamps match, sort by sequence number
						return(o1.getSequenceNumber().compareTo(o2.getSequenceNumber()));
					}
					catch(ParseException e)
					{
						throw new IllegalStateException(ObjectEvent.decode(""), e);
					}
				}
			});
		// Sorting happens here, as each event is inserted and compared.
		sorted.addAll(log.getEvents());
		return sorted;
	}

	/**
	 * A null event yields a fixed decoded text. Otherwise the result is the path name and time
	 * stamp; if a state is present, it adds the activity template name (or a decoded fallback) and
	 * the values from formatValues. The cast assumes every state is a SimulationEventState.
	 */
	public static String formatEvent(SimulationEvent event)
	{
		if( event == null )
			return(GroupItem.decode(""));
		StringBuilder builder = new StringBuilder(event.getPathName());
		builder.append(ObjectEvent.decode("")).append(event.getTimeStamp());
		SimulationEventState sesValue = (SimulationEventState)event.getState();
		if( sesValue != null )
		{
			builder.append(GroupItem.decode(""));
			// activity template
			ActivityTemplate template = sesValue.getState();
			builder.append((template == null) ? ObjectEvent.decode("") : (GroupItem.decode("")+template.getPOID().getObjectName()+ObjectEvent.decode("")));
			// attributes
			Set<KeyValue> keyValues = event.getState().getValues();
			builder.append(GroupItem.decode(""));
			builder.append(formatValues(KeyValueHelper.getTypedMapFromKeyValues(keyValues)));
		}
		return(builder.toString());
	}

	/**
	 * The logger parameter hides the class's static logger, so output goes to the caller's logger.
	 */
	public static void logEvent(Logger logger, Level level, SimulationEvent event)
	{
		logger.log(level, GroupItem.decode("")+formatEvent(event));
	}

	/**
	 * A direct AnalysisCase parent wins; otherwise the case is taken from the parent of the
	 * evaluation result found by getParentResult. The result is null if neither exists.
	 */
	public AnalysisCase getCase(SimulationLog log, ParameterContext context)
	{
		AnalysisCase result = getParent(log, AnalysisCase.class);
		if( result == null )
		{
			EvaluationResult parent = getParentResult(log, context);
			if( parent != null )
			{
				result = getParent(parent, AnalysisCase.class);
			}
		}
		return(result);
	}
	
	/**
	 * All events go out in a single log call, one formatEvent line per event as arranged by
	 * CollectionsHelper.formatAsColumn.
	 */
	public static void logEvents(
		Logger logger, Level level, Set<SimulationEvent> events)
	{
		String prefix = ObjectEvent.decode("");
		String formatColumn = CollectionsHelper.formatAsColumn(
			events, SimulationLogToolBox::formatEvent);
		logger.log(level, prefix + formatColumn);
	}

	/**
	 * Rows follow the iteration order of the given set. The TreeMap sorts values by key, so the
	 * last column reads like "{a=1, b=2}" regardless of key order in the event.
	 */
	public static TableModel getEventsAsTableModel(Set<SimulationEvent> events)
	{
		Object[][] tableData  =new Object [events.size()][];
		int i = 0;
		for(SimulationEvent event : events)
		{
			SimulationEventState state = (SimulationEventState)event.getState();
			Set<KeyValue> values = state == null ? null : state.getValues();
			Map<String, Object> valueMap = new TreeMap<String, Object>();
			KeyValueHelper.fillMapFromKeyValues(values, valueMap);
			
			Object[] rowData = new Object[5];
			rowData[0] = event.getSequenceNumber();
			rowData[1] = event.getCommonName();
			rowData[2] = event.getTimeStamp();
		
			// Stays null when the event has no state or the state has no activity template.
			rowData[3] = state == null || state.getState() == null ? null : state.getState().getCommonName();
			rowData[4] = valueMap.toString();
			
			tableData[i++] = rowData;
		}		
		return(new DefaultTableModel(tableData, columnNames));
	}

	/**
	 * Entries with null values are skipped. The decoded separator is written only once the builder
	 * is non-empty, so it falls between entries and never before the first. A null map gives an
	 * empty string.
	 */
	public static String formatValues(Map<String, Object> values)
	{
		StringBuilder builder = new StringBuilder();
		// format values
		if( values != null )
		{
			for(Map.Entry<String, Object> value : values.entrySet())
			{
				if( value.getValue() == null )
					continue;
				builder.append((builder.length() == 0) ? "" : ObjectEvent.decode(""));
				// type
				builder.append(value.getKey()).append(GroupItem.decode(""));
				// value
				Object valueValue = value.getValue();
				if( valueValue instanceof Measure )
				{
					// Measures are normalized first, so money, cost rates and energy print in the
					// units chosen by normalizeMeasure.
					Measure measure = normalizeMeasure((Measure)valueValue);
					builder.append(mFmt.format(measure));
				}
				else if( valueValue instanceof Number )
				{
					builder.append(dFmt.format(valueValue));
				}
				else
				{
					builder.append(valueValue);
				}
			}
		}
		return(builder.toString());
	}
	
	/**
	 * Parents are tried in a fixed order, Facility, Participant, Location, then Product, and the
	 * first found is returned; the result is null if none matches.
	 */
	public InformationObject getObservedObject(SimulationLog subject, ParameterContext context)
	{
		InformationObject result = getParent(subject, Facility.class);
		if( result == null )
		{
			result = getParent(subject, Participant.class);
		}
		if( result == null )
		{
			result = getParent(subject, Location.class);
		}
		if( result == null )
		{
			result = getParent(subject, Product.class);
		}
		return(result);
	}

	/**
	 * For the global product log, the result is a HashSet of the products named by its
	 * ProductSimulationEvents, so repeated products collapse to one entry. Otherwise it is an
	 * immutable singleton holding the observed object.
	 */
	public Set<InformationObject> getObservedObjects(SimulationLog subject, ParameterContext context)
	{
		Set<InformationObject> objects = null;
		InformationObject observed = getObservedObject(subject, null);
		POID target = getObservedObject(subject, null).getPOID();
		if( target.equals(GLOBAL_PRODUCT_LOG_TARGET) )
		{
			objects = new HashSet<InformationObject>();
			for(RecordedEvent event : subject.getEvents())
			{
				if( event instanceof ProductSimulationEvent )
				{
					objects.add(((ProductSimulationEvent)event).getProduct());
				}
			}
		}
		else
		{
			objects = Collections.singleton(observed);
		}
		return(objects);
	}
	
	/**
	 * Only Integer, Long and Double are wrapped, as dimensionless Unit.ONE measures, and Measures
	 * are taken as they are. Any other type, such as Float or String, gives null, which
	 * calculateTotals skips.
	 */
	public static Measure extractNumericEventStateValue(KeyValue keyValue) 
	{
		Measure measure = null;
		// try to find a built-in attribute
		Object value = KeyValueHelper.getTypedValue(keyValue);
		if( value instanceof Integer )
		{
			measure = Measure.valueOf(((Integer)value).intValue(), Unit.ONE);
		}
		else if( value instanceof Long )
		{
			measure = Measure.valueOf(((Long)value).longValue(), Unit.ONE);
		}
		else if( value instanceof Double )
		{
			measure = Measure.valueOf(((Double)value).doubleValue(), Unit.ONE);
		}
		else if( value instanceof Measure )
		{
			measure = (Measure)value;
		}
		if( measure == null )
			return(null);
		// adjust units --> cannot handle most units
		measure = normalizeMeasure(measure);
		return(measure);
	}

	/**
	 * Converts money, cost rate and energy measures to their standard units;
	 * cost rates are returned per hour.
	 */
	public static Measure normalizeMeasure(Measure value)
	{
		Measure measure;

		// Checks run in this order and the first compatible unit wins; incompatible units pass
		// through unchanged.
		if( value.getUnit().isCompatible(MoneyMeasure.STANDARD_UNIT) )
		{
			measure = value.to(MoneyMeasure.STANDARD_UNIT);
		}
		else if( value.getUnit().isCompatible(CostRate.UNIT) )
		{
			measure = value.to(CostRate.PER_HOUR_UNIT);
		}
		else if( value.getUnit().isCompatible(SI.WATT.times(SI.SECOND)) )
		{
			// EnergyConsumption
			measure = value.to(SI.KILO(SI.WATT).times(NonSI.HOUR));
		}
		else
		{
			measure = value;
		}
		return(measure);
	}

	/**
	 * The context is ignored; this instance form delegates to the static sort.
	 */
	public Set<SimulationEvent> getEventsSortedByTime(SimulationLog subject, ParameterContext context)
	{
		return(getEventsSortedByTime(subject));		
	}
	
    /**
     * A direct EvaluationResult parent is returned first. Otherwise the results whose "parents"
     * filter matches the parent case's masked POID are loaded, and the first one whose logs
     * include this log is returned. The result is null when no case or no match exists.
     */
    public EvaluationResult getParentResult(SimulationLog subject, ParameterContext context)
    {
    	EvaluationResult result = getParent(subject, EvaluationResult.class);
    	if( result == null )
    	{
    		AnalysisCase parentCase = getParent(subject, AnalysisCase.class);
			if( parentCase != null )
			{
				ObjectManager om = getObjectManager(parentCase);
				Collection<EvaluationResult> results = om.loadObjects(om.executeQuery(
					EvaluationResult.class, Query.Mode.FULL, false,
					new FilterExpression("parents", GroupItem.decode(""), parentCase.getPOID().maskVKey())));
				for(EvaluationResult next : results)
				{
					Iterator<SimulationLog> it = SimulationAnalysisCaseToolBox.getLogsForResult(
						parentCase, next, context).iterator();
					while(it.hasNext())
					{
						// Logs are matched by POID, not by object identity, so a separately loaded
						// copy of the same log still matches.
						if( it.next().getPOID().equals(subject.getPOID()) )
						{
							return(next);
						}
					}
				}
			}
    	}
    	return(result);
    }
	
	/**
	 * <pre>
	 * Idea:
	 * - add events in reverse time order
	 * - keys are event types:
	 *   - total-
	 *   - duration.
	 *   - #
	 * - values are totals
	 * 
	 * Method:
	 * - iterate through sorted events in reverse order
	 * - on 1st occurrence, add event type and running total
	 * </pre>
	 */
	public static Map<String, Measure> calculateTotals(SimulationLog log)
	{
		// The instance comes from ToolBox.getInstance, and the null context is accepted because
		// getEventsSortedByTime ignores it.
		SimulationLogToolBox toolBox = ToolBox.getInstance(
			SimulationLogToolBox.class);

		Map<String, Measure> totals = new TreeMap<String, Measure>();

		Set<SimulationEvent> eventSet = toolBox.getEventsSortedByTime(log, null);
		// check for empty simulation logs
		if( ! CollectionsHelper.isNotEmpty(eventSet) )
			return(totals);

		List<SimulationEvent> eventList = new ArrayList<SimulationEvent>(eventSet);
		// Reversing puts the newest event first, so the first value stored for a key is its latest
		// one. For example, with total-cost=5 at t1 and total-cost=8 at t2, 8 is stored and the t1
		// value is skipped.
		Collections.reverse(eventList);
		
		for(SimulationEvent event : eventList)
		{
			Set<KeyValue> values = null;
			// Events without values are passed over.
			if( ! CollectionsHelper.isNotEmpty(values = event.getState().getValues()) )
				continue;
			for(Iterator<KeyValue> iValues = values.iterator(); iValues.hasNext();)
			{
				KeyValue eventKV = iValues.next();
				String key = eventKV.getKey();
				String totalKey = key;
				
				// in case of count/duration attributes totals == rate
				boolean isTotal = isTotalsAttribute(key);
				boolean isCount = isCountAttribute(key);
				boolean isDuration = isDurationAttribute(key);

				// process item type only once
				if(! (isTotal||isCount||isDuration) ||
					totals.containsKey(totalKey) )
				{
					continue;
				}
				
				// get current value
				Measure value = extractNumericEventStateValue(eventKV);
				// A non-numeric value does not claim the key, so an older numeric value for the
				// same key can still be stored.
				if( value == null )
					continue;
				// store total
				totals.put(totalKey, value);
			}
		}

		// return mapping
		return(totals);
	}

}
