package org.bradetia.wrapper.erm.toolbox;

import static javax.measure.unit.SI.MILLI;
import static javax.measure.unit.SI.SECOND;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Period;
import org.bradetia.binding.erm.PeriodType;
import org.bradetia.binding.erm.ShiftDefinition;
import org.bradetia.binding.erm.ShiftTimeBlock;
import org.bradetia.binding.erm.ShiftTimeBlockType;
import org.bradetia.binding.erm.TimeMeasure;
import org.bradetia.lang.SetOfInteger;

public class ShiftDefinitionToolBox extends InformationObjectToolBox {
	private static final Logger log = Logger.getLogger(ShiftDefinitionToolBox.class);

	/**
	 * Possible states of a {@link ShiftDefinition shift definition}.
	 */
	public enum ShiftState {
		/**
		 * Shift is in off state. No {@link ShiftTimeBlock time block} is active.
		 */
		OFFTIME,

		/**
		 * Shift is starting (i.e. the time lies in the start range of an active time block)
		 */
		STARTING,

		/**
		 * Shift is in working state within an active time block.
		 */
		WORKING,

		/**
		 * Shift is finishing (i.e. the time lies in the end range of an active time block).
		 */
		FINISHING,

		/**
		 * Shift is in break state within a break time block.
		 */
		BREAK,

		/**
		 * Break is starting (i.e. the time lies in the start range of a break time block).
		 */
		BREAKING,

		/**
		 * Break is ending and work restarts (i.e. the time lies in the end range of a break time block).
		 */
		RESTARTING,

		/**
		 * on time is at the time of a shift change (one time block is finishing while another one is starting)
		 */
		SHIFT_CHANGE
	}

	/**
	 * Return state of the given shift definition at the specified time and with the given transition resolution.
	 * The state depends on the active/inactive time blocks in the definition which are checked in a range [t-r+1, t]
	 * where t is the given specified time and r is the resolution.
	 * 
	 * @param sd shift definition
	 * @param date date for which the state of the shift definition is queried
	 * @param transitionResolution resolution for handling state changes of the shift definition. If null, the 
	 * resolution defaults to one second; if the resolutions is negative, the absolute value is used.
	 * @return state
	 */
	public static ShiftState getStateAt(ShiftDefinition sd, Calendar date, Long transitionResolution) {
		// The last non-OFFTIME block state in map iteration order wins. HashMap order is
		// unspecified, so with several active blocks the pick is arbitrary, except that a starting
		// block together with a finishing block yields SHIFT_CHANGE.
		Map<ShiftTimeBlock, ShiftState> stateMap = getStatesAt(sd, date, transitionResolution);

		// With no time blocks, or all blocks OFFTIME, the result stays OFFTIME.
		ShiftState state = ShiftState.OFFTIME;
		boolean startFound = false;
		boolean finishFound = false;
		
		for (ShiftState s : stateMap.values()) {
			if (s != ShiftState.OFFTIME) {
				// at least one time block in that state
				if (s == ShiftState.FINISHING) {
					finishFound = true;
				}
				else if (s == ShiftState.STARTING) {
					startFound = true;
				}
				state = s;
			}
		}
		
		if (startFound && finishFound) {
			state = ShiftState.SHIFT_CHANGE;
		}
		
		return state;
	}

	/**
	 * Return state of each time block in the given shift definition at the specified time and with the given transition resolution.
	 * The state depends on the active/inactive time blocks in the definition which are checked in a range [t-r+1, t]
	 * where t is the given specified time and r is the resolution.
	 * 
	 * @param sd shift definition
	 * @param date date for which the state of the time blocks of the shift definition is queried
	 * @return mapping of time blocks to states (return states for all time blocks, not only for active blocks). The returned states
	 * depend on the resolution which is used when state changes start occuring. However, this behaviour depends on the semantics of
	 * the specific shift definition.
	 */
	public static Map<ShiftTimeBlock, ShiftState> getStatesAt(ShiftDefinition sd, Calendar date, Long transitionResolution) {
		// Null means 1000 ms, and a negative value uses its magnitude. Day 1 is the calendar's
		// first day of week: with Monday first, Wednesday gives (4-2+7)%7+1 = 3. The time of day
		// is in ms, e.g. 08:30:15.250 gives 30,615,250.
		long tRes = transitionResolution == null ? 1000 : Math.abs(transitionResolution);	// resolution in [ms]
		
		// day of the week of the given date (converting from internal representation to representation in Set Of Integer)
		int dayOfWeek = (date.get(Calendar.DAY_OF_WEEK) - date.getFirstDayOfWeek() + 7) % 7 + 1;
		
		// time [ms] of the given date
		long currentTime = 3600 * 1000l * date.get(Calendar.HOUR_OF_DAY) + 60000 * date.get(Calendar.MINUTE) + 1000 * date.get(Calendar.SECOND) + date.get(Calendar.MILLISECOND);
		
		Period period = sd.getPeriod();
		if (!isSingleWeek(period)) {
			// for period multipliers > 1 we can't handle the next change of state
			throw new UnsupportedOperationException("determining next change of state not support for periods other than a single week");
		}
		
		Set<ShiftTimeBlock> timeBlocks = sd.getTimeBlocks();

		// map each time block to a state
		Map<ShiftTimeBlock, ShiftState> stateMap = new HashMap<ShiftTimeBlock, ShiftState>();
		
		int iTB = 0;	// time block index
		
		// Every block gets an entry. It stays OFFTIME unless it is active on this day and the time
		// lies inside its window.
		for (ShiftTimeBlock stb : timeBlocks) {
			ShiftState stateForTB = ShiftState.OFFTIME;
			Set<Integer> days = stb.getDays();
			
			if (days.contains(dayOfWeek)) {
				// time block is active on current day of week
			
				TimeMeasure start = stb.getStart();
				// The window opens tRes-1 ms before the block start. With start 08:00 and tRes
				// 1000, startMsec is 28,799,001, so 07:59:59.001 already counts.
				long startMsec = start.longValue(MILLI(SECOND)) - tRes + 1;
				long startDelta = currentTime - startMsec;	// start delta >= 0 -> at or after start time
				
				if (startDelta >= 0) {
					TimeMeasure end = stb.getEnd();
					long endMSec = end.longValue(MILLI(SECOND));
					// endDelta <= 0 means currentTime <= end - 1, so the end instant itself is
					// outside the block.
					long endDelta = currentTime - endMSec + 1;	// end delta < 0  -> before end time
					
					if (endDelta <= 0) {
						// given date lies between start and end date (i.e. start < given date < end)
						ShiftTimeBlockType typeX = stb.getTypeX();
						// A type not listed below leaves the block OFFTIME.
						switch(typeX) {
						case ACTIVE:
						case FLEX_ACTIVE:
							// This branch holds only before the start instant, i.e. during the
							// tRes-1 ms lead-in. Starting is tested first, so it takes precedence
							// over finishing in very short blocks.
							if (startDelta < tRes - 1) {
								// in start epsilon range of resolution
								stateForTB = ShiftState.STARTING;
							}
							else if (endDelta > -tRes + 1) {
								// in end epsilon range of resolution -> finishing
								stateForTB = ShiftState.FINISHING;
							}
							else {
								stateForTB = ShiftState.WORKING;
							}
							break;
							
						case BREAK:
						case FLEX_BREAK:
							if (startDelta < tRes - 1) {
								// in start epsilon range of resolution -> breaking
								stateForTB = ShiftState.BREAKING;
							}
							else if (endDelta > -tRes + 1) {
								// in end epsilon range of resolution -> restarting
								stateForTB = ShiftState.RESTARTING;
							}
							else {
								stateForTB = ShiftState.BREAK;
							}
							break;
						}
					}
				}
				
			}
			stateMap.put(stb,  stateForTB);
			iTB++;
		}	// end for all time blocks

		return stateMap;
	}
	
	/**
	 * Get next state switching event after the given date.
	 * 
	 * @param sd shift definition
	 * @param afterDate date after which the next event has to occure
	 * @return date of next event
	 */
	public static Calendar getNextChangeOfState(ShiftDefinition sd, Calendar afterDate, Long transitionResolution) {
		// Same resolution default and day/time derivation as in getStatesAt.
		long tRes = transitionResolution == null ? 1000 : Math.abs(transitionResolution);	// resolution in [ms]
		
		ShiftState state = ShiftState.OFFTIME;
		
		// day of the week of the given date (converting from internal representation to representation in Set Of Integer)
		int dayOfWeek = (afterDate.get(Calendar.DAY_OF_WEEK) - afterDate.getFirstDayOfWeek() + 7) % 7 + 1;
		
		// time [ms] of the given date
		long currentTime = 3600 * 1000l * afterDate.get(Calendar.HOUR_OF_DAY) + 60000 * afterDate.get(Calendar.MINUTE) + 1000 * afterDate.get(Calendar.SECOND) + afterDate.get(Calendar.MILLISECOND);
		
		Period period = sd.getPeriod();
		if (!isSingleWeek(period)) {
			// for period multipliers > 1 we can't handle the next change of state
			throw new UnsupportedOperationException("determining next change of state not support for periods other than a single week");
		}
		
		Calendar nextEventDate = null;
		
		Set<ShiftTimeBlock> timeBlocks = sd.getTimeBlocks();
		
		int iTB = 0;	// time block index
		
		for (ShiftTimeBlock stb : timeBlocks) {
			SetOfInteger days = new SetOfInteger(stb.getDays());
			
			TimeMeasure start = stb.getStart();
			// Here the start is shifted by the full tRes, so startDelta < tRes means currentTime <
			// start.
			long startMsec = start.longValue(MILLI(SECOND)) - tRes;
			long startDelta = currentTime - startMsec;	// start delta >= tRes -> at or after start time
			
			TimeMeasure end = stb.getEnd();
			long endMSec = end.longValue(MILLI(SECOND));
			long endDelta = currentTime - endMSec;	// end delta < 0  -> before end time
			
			// Offset 0 and period 0 place the event on afterDate's own day.
			Integer nextEventDayOffset = 0;
			int nextEventPeriod = 0;
			TimeMeasure nextEventTime;
			
			// Either the block is active today and not yet ended, or it was active yesterday and
			// its end runs past midnight beyond now; day 1 wraps back to 7. An end past midnight
			// is moved back a day, e.g. 108,000,000 ms becomes 21,600,000, i.e. 06:00.
			if ((endDelta < 0 && days.contains(dayOfWeek)) || 
					(endDelta + 24 * 3600 * 1000L < 0 && days.contains(dayOfWeek == 1 ? 7 : dayOfWeek - 1))) {
				// we are before end time of shift time block stb (i.e. end of current or previous day) - set next event
				// either to the start or to the end of the block
				
				if ((startDelta < tRes) && (endDelta > -24 * 3600 * 1000)) {
					// we are before the start time
					nextEventTime = start;
				}
				else {
					// we are within the block
					nextEventTime = endDelta < -24 * 3600 * 1000 ? new TimeMeasure(end.doubleValue(MILLI(SECOND)) - 24 * 3600 * 1e3, MILLI(SECOND)) : end;	// end time reduced by one day
				}
			}
			else {
				// set time of next event to the start time of the next active period
				nextEventTime = start;
				
				// A null result is treated as no later active day in this week, so the next start
				// falls in the following week.
				Integer nextDayInPeriod = days.higher(dayOfWeek);
				if (nextDayInPeriod == null) {
					// no next day in current period (i.e. after current day of the week)
					nextEventPeriod = 1;
					// Wraps into next week. For example, today 5 and first active day 2 give 7*1 +
					// (2-5) = 4 days ahead.
					nextEventDayOffset = (days.first() - dayOfWeek);
				}
				else {
					nextEventDayOffset = nextDayInPeriod - dayOfWeek;
				}
			}
			
			iTB++;
			
			// A clone, so the caller's afterDate is left unchanged.
			Calendar eventDate = (Calendar)afterDate.clone();
			long eventTimeMSec = nextEventTime.longValue(MILLI(SECOND));
			// Days are added first, then the time fields are overwritten. For example, 30,615,250
			// ms sets 08:30:15.250.
			eventDate.add(Calendar.DATE, 7 * nextEventPeriod + nextEventDayOffset);
			eventDate.set(Calendar.MILLISECOND, (int)(eventTimeMSec % 1000));
			eventDate.set(Calendar.SECOND, (int)(eventTimeMSec / 1000 % 60));
			eventDate.set(Calendar.MINUTE, (int)(eventTimeMSec / 60e3 % 60));
			eventDate.set(Calendar.HOUR_OF_DAY, (int)(eventTimeMSec / 3600e3));
			
			// The earliest event over all blocks wins; the result is null when the definition has
			// no time blocks.
			if (nextEventDate == null) {
				nextEventDate = eventDate;
			}
			else {
				if (eventDate.before(nextEventDate)) {
					nextEventDate = eventDate;
				}
			}
		}	// end for all time blocks

		return nextEventDate;
	}

	/**
	 * Whether the period is a single week, the only period the shift states are computed for: a
	 * week period whose multiplier is null or not above 1.
	 */
	private static boolean isSingleWeek(Period period) {
		return period.getPeriodType() == PeriodType.WEEK && !(period.getMultiplier() != null && period.getMultiplier() > 1);
	}
}
