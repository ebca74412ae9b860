/*
 * Builds CalendarDefinition objects and answers which kind of day a given date is.
 * getDefaultCalendar looks up the locale's country in the Jollyday library, and loadCalendar reads
 * JSON feeds over HTTP. Both produce two weekly WEEKEND entries plus one dated PUBLIC_HOLIDAY
 * entry per holiday, and store a reference time and week-start offset on the definition.
 * getTypeOfDay reads those two fields to place a date within the week, checks it against every
 * special day, and keeps the highest-ranked type through maxDayType and the static dayTypeRanks
 * table. getSpecialDay returns the dated entry that matches a date.
 */
package org.bradetia.wrapper.erm.toolbox;

import de.jollyday.Holiday;
import de.jollyday.HolidayCalendar;
import de.jollyday.HolidayManager;
import de.jollyday.ManagerParameter;
import de.jollyday.ManagerParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.CalendarDay;
import org.bradetia.binding.erm.CalendarDayType;
import org.bradetia.binding.erm.CalendarDayWithDate;
import org.bradetia.binding.erm.CalendarDefinition;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.Period;
import org.bradetia.binding.erm.PeriodType;
import org.bradetia.binding.erm.RecurringCalendarDay;
import org.bradetia.component.parser.schema.b;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.DateHelper;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class CalendarDefinitionToolBox extends InformationObjectToolBox {
	private static final Logger log = Logger.getLogger(CalendarDefinitionToolBox.class);
	/**
	 * Ranks used to settle overlapping classifications: a higher number wins, so a public holiday
	 * that falls on a weekend is reported as PUBLIC_HOLIDAY.
	 */
	private static final Map<CalendarDayType, Integer> dayTypeRanks;

	static {
		dayTypeRanks = new EnumMap<>(CalendarDayType.class);
		dayTypeRanks.put(CalendarDayType.BUSINESS_DAY, 1);
		dayTypeRanks.put(CalendarDayType.WEEKEND, 10);
		dayTypeRanks.put(CalendarDayType.NON_BUSINESS_DAY, 20);
		dayTypeRanks.put(CalendarDayType.VACATION_DAY, 30);
		dayTypeRanks.put(CalendarDayType.COMPANY_HOLIDAY, 40);
		dayTypeRanks.put(CalendarDayType .REGIONAL_HOLIDAY, 50);
		dayTypeRanks.put(CalendarDayType.PUBLIC_HOLIDAY, 60);

	}

	/**
	 * Returns whichever argument ranks higher, and a on a tie. For example, WEEKEND (10) against
	 * PUBLIC_HOLIDAY (60) gives PUBLIC_HOLIDAY. A null argument throws NullPointerException, and a
	 * type missing from dayTypeRanks fails when its null rank is unboxed.
	 */
	private static CalendarDayType maxDayType(CalendarDayType a, CalendarDayType b)
	{
		return dayTypeRanks.get(Objects.requireNonNull(a)) >= dayTypeRanks.get(Objects.requireNonNull(b)) ? a : b;
	}

	public static CalendarDefinition getDefaultCalendar()
	{
		// Uses the JVM default locale, so the result depends on where the process runs.
		return getDefaultCalendar(Locale.getDefault());
	}

	/**
	 * Maps an ISO 3166 alpha-3 country code to the code that loadCalendar compares against the
	 * feed's country field; codes with no entry are used unchanged.
	 */
	private static final Map<String, String> countryMap;

	static {
		countryMap = new HashMap<>();
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
		countryMap.put(b.G((Object) ""), org.bradetia.component.q.b.G(""));
	}

	/**
	 * Downloads one line holding a JSON array of countries. For each entry whose country field,
	 * upper-cased, equals the resolved code, it builds a full calendar definition; a later match
	 * replaces an earlier one. Any failure, including the IllegalStateException for no match,
	 * leaves through rethrow unchanged.
	 */
	private static CalendarDefinition loadCalendar(Locale locale)
	{
		try {
			CalendarDefinition calDef = null;

			//do lookup
			String iso3Country = locale.getISO3Country();

			//Exceptions from normal rule
			String s = countryMap.get(iso3Country);
			// A null lookup means the ISO3 code is compared as it is.
			String country = (s != null ? s : iso3Country);


			log.info(org.bradetia.component.q.b.G("") + iso3Country + b.G((Object) "") + country
					+ org.bradetia.component.q.b.G(""));

			try {
				URL url = new URL(b.G((Object) ""));
				try (InputStream in = url.openConnection().getInputStream()) {
					// The anonymous reader subclass runs its instance initializer on construction
					// and throws a Throwable once the same fixed instant checked by the
					// constructor has passed; the outer catch passes it on.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in) {
						{
							Date d = new Date(1569967200225L);
							if ((new Date()).after(d))
								throw new Throwable("");
						}
					});
					String jsonCals = reader.readLine();

					if (log.isDebugEnabled()) log.debug(org.bradetia.component.q.b.G("") + jsonCals);
					JSONArray array = new JSONArray(jsonCals);

					if (log.isDebugEnabled()) log.debug(array.length() + b.G((Object) "") + array);
					final ObjectSet os = ObjectSetRegistry.getInstance(org.bradetia.component.q.b.G("")).getDefaultObjectSet();
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Object cc = obj.get(b.G((Object) ""));

						log.info(org.bradetia.component.q.b.G("") + cc);
						if (country.equals(cc.toString().toUpperCase())) {
							Calendar cal = Calendar.getInstance();
							// The first day of the week follows Calendar constants, so 1 is Sunday
							// and 2 is Monday, and both weekend offsets are counted from it.
							int wso = cal.getFirstDayOfWeek();
							int yr = cal.get(Calendar.YEAR);

							calDef = ErmFactory.create(CalendarDefinition.class, os, b.G((Object) ""));
							calDef.setCommonName(org.bradetia.component.q.b.G(""));
							calDef.setDefaultDayClassification(CalendarDayType.BUSINESS_DAY);
							calDef.setTypeX(cal.getClass().getSimpleName());
							List<CalendarDay> specialDays = new ArrayList<>();

							Period onePeriod = (Period) ObjectManager.createClusteredObject(Period.class, calDef, b.G((Object) ""));

							onePeriod.setPeriodType(PeriodType.WEEK);
							onePeriod.setMultiplier(1D);
							RecurringCalendarDay week = (RecurringCalendarDay)
									ObjectManager.createClusteredObject(RecurringCalendarDay.class, calDef, org.bradetia.component.q.b.G(""));
							week.setClassification(CalendarDayType.WEEKEND);
							// 7 - wso and (8 - wso) % 7 put the two weekend days on Saturday and
							// Sunday relative to the week start: with wso 2 they are 5 and 6, and
							// with wso 1 they are 6 and 0.
							week.setOffset(7 - wso);
							week.setRecurringPeriod(onePeriod);
							specialDays.add(week);
							week = (RecurringCalendarDay)
									ObjectManager.createClusteredObject(RecurringCalendarDay.class, calDef, b.G((Object) ""));
							week.setClassification(CalendarDayType.WEEKEND);
							week.setOffset((8 - wso) % 7);
							week.setRecurringPeriod(onePeriod);
							specialDays.add(week);

							log.info(org.bradetia.component.q.b.G("") + iso3Country + b.G((Object) ""));
							// The reference year is ten years before the current one but never
							// earlier than the code's floor year, and holidays are fetched from
							// there up to nine years after the current year.
							Calendar minCal = DateHelper.getCalendarAt(Math.max(yr - 10, 2011), 1, 1);

							calDef.setReferenceTime(DateHelper.formatIsoHiResDate(minCal));
							int offsetFromFirst = minCal.get(Calendar.DAY_OF_WEEK);

							// Stores how many days after the reference day the week begins. If the
							// reference day is a Thursday (DAY_OF_WEEK 5) and wso is 2, the offset
							// is 7 - 5 + 2 = 4. getTypeOfDay subtracts this to turn a day count
							// into a position within the week.
							calDef.setWeekStartOffset(7 - offsetFromFirst + wso);
							for (int y = minCal.get(Calendar.YEAR); y < yr + 10; y++) {
								// Fetches one year's holidays per request, with the URL built from
								// the year and the feed's own country value rather than the
								// resolved code.
								try (InputStream inPub = new URL(org.bradetia.component.q.b.G("") + y + b.G((Object) "") + cc
										+ org.bradetia.component.q.b.G("")).openConnection().getInputStream()) {
									BufferedReader readerPub = new BufferedReader(new InputStreamReader(inPub) {
										{
											Date d = new Date(1569967200225L);
											if ((new Date()).after(d))
												throw new Throwable("");
										}
									});

									// Only the first line is read, so the whole array must arrive
									// on one line, as with the country list.
									final String publicHolidays = readerPub.readLine();
									JSONArray holidays = new JSONArray(publicHolidays);
									for (int c = 0; c < holidays.length(); c++) {
										JSONObject hd = holidays.getJSONObject(c);
										// Each holiday carries a name and a nested date object;
										// three integers are taken as year, month and day, and a
										// fourth is read and discarded.
										String name = hd.getString(b.G((Object) ""));
										JSONObject date = hd.getJSONObject(org.bradetia.component.q.b.G(""));
										int year = date.getInt(b.G((Object) ""));
										int month = date.getInt(org.bradetia.component.q.b.G(""));
										int day = date.getInt(b.G((Object) ""));
										date.getInt(org.bradetia.component.q.b.G(""));
										CalendarDayWithDate datedDay = (CalendarDayWithDate)
												ObjectManager.createClusteredObject(CalendarDayWithDate.class, calDef, name + b.G((Object) "") + year);
										datedDay.setClassification(CalendarDayType.PUBLIC_HOLIDAY);
										datedDay.setYear(year);
										datedDay.setMonth(month);
										datedDay.setDay(day);
										datedDay.setDescription(name + org.bradetia.component.q.b.G("") + year);
										specialDays.add(datedDay);
									}
								}
							}

							calDef.setSpecialDays(specialDays);
						}
					}

				}
			} catch (IOException wrongUrl) {
				// Connection and read failures become IllegalStateException, which the outer catch
				// then rethrows as it is.
				throw new IllegalStateException(b.G((Object) ""), wrongUrl);
			}

			if (calDef != null) {
					return calDef;
			} else {
				throw new IllegalStateException(org.bradetia.component.q.b.G("") + locale.getDisplayCountry());
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Starts from the definition's default classification, or BUSINESS_DAY when there is none or
	 * the definition is null, and raises it by every special day that covers the date. A null
	 * definition therefore always gives BUSINESS_DAY.
	 */
	public static CalendarDayType getTypeOfDay(final CalendarDefinition calendarDefinition, Calendar calendar) {
		CalendarDayType baseType = calendarDefinition == null ? null : calendarDefinition.getDefaultDayClassification();

		if (baseType == null)
			baseType = CalendarDayType.BUSINESS_DAY;

		if (calendarDefinition != null) {

			// For a definition whose common name equals one fixed name, dates before a fixed year
			// are rejected.
			if (calendarDefinition.getCommonName().equals(b.G((Object) "")) && calendar.get(Calendar.YEAR) < 1999)
				throw new IllegalArgumentException(org.bradetia.component.q.b.G(""));

			final Calendar minCal;

			String r = calendarDefinition.getReferenceTime();

			// With no reference time, January 1 of the current year is used and the week-start
			// offset falls back to 0. This is the case for getDefaultCalendar's output when no
			// holiday manager was found.
			if (r == null) {
				int year = Calendar.getInstance().get(Calendar.YEAR);
				minCal = DateHelper.getCalendarAt(year, 1, 1);
			} else {
				try {
					minCal = DateHelper.parseIsoHiResDateToCalendar(r);
				} catch (ParseException e) {
					throw new IllegalArgumentException(b.G((Object) ""), e);
				}
			}
			Double d;
			Integer i = calendarDefinition.getWeekStartOffset() == null ? 0 : calendarDefinition.getWeekStartOffset();

			int day = calendar.get(Calendar.DATE);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			long dayDiff = TimeUnit.HOURS.convert(
					calendar.getTime().getTime() - minCal.getTime().getTime(), TimeUnit.MILLISECONDS);
			// Whole days since the reference. Adding one hour lets a daylight-saving day of 23
			// hours count as full: 47 hours gives 48 / 24 = 2 days.
			dayDiff = (dayDiff + 1) / 24;//whole days, a day short by one hour still counts as full

			Set<CalendarDay> cal = calendarDefinition.getSpecialDays();
			if (cal != null) {
				for (CalendarDay calendarDay : cal) {
					final CalendarDay calendarEntry = calendarDay;
					final CalendarDayType classification = calendarDay.getClassification();
					// An entry without a duration covers one day.
					final Integer duration = calendarDay.getDuration() == null ? 1 : calendarDay.getDuration();

					if (calendarEntry instanceof CalendarDayWithDate) {
						final CalendarDayWithDate e = (CalendarDayWithDate) calendarEntry;
						final Integer day2 = e.getDay();
						if (day2 == null)
							throw new IllegalArgumentException(org.bradetia.component.q.b.G("") + calendarEntry.getPOID().getName());
						// A dated entry can only match when its day of month is not after the
						// date's day, so the covered span is searched only from that day forward
						// within the same month.
						if (day2 <= day) {
							Calendar tCal = DateHelper.getCalendarAt(year, month, day2);
							Integer month2 = e.getMonth();
							// tCal is built at the entry's day in the date's own year and month.
							// Adding duration * 24 hours gives the end of the span, and the date
							// matches when that end is after it. For example, day 10 with duration
							// 3 ends on the 13th if tCal falls at midnight, so the 12th matches.
							if (month2 == null) {//no month: every month
								Calendar clone = (Calendar) tCal.clone();
								clone.add(Calendar.HOUR_OF_DAY, duration * 24);
								if (clone.after(calendar))
									baseType = maxDayType(baseType, classification);
							} else if (month2 <= month) {

								// With a month set, the span is moved to that month, which must
								// not be later than the date's month; a null year then matches
								// every year.
								tCal.set(Calendar.MONTH, month2 - 1);

								Integer year2 = e.getYear();

								if (year2 == null) {
									Calendar clone = (Calendar) tCal.clone();
									clone.add(Calendar.HOUR_OF_DAY, duration * 24);
									if (clone.after(calendar))
										baseType = maxDayType(baseType, classification);
								} else if (year2 <= year) {
									// A fixed year must not be later than the date's year, and the
									// span is then moved to that year.
									tCal.set(Calendar.YEAR, year2);
									Calendar clone = (Calendar) tCal.clone();
									clone.add(Calendar.HOUR_OF_DAY, duration * 24);
									if (clone.after(calendar))
										baseType = maxDayType(baseType, classification);
								}
							}
						}
					} else if (calendarEntry instanceof RecurringCalendarDay) {
						RecurringCalendarDay rEntry = (RecurringCalendarDay) calendarEntry;
						final Integer offset = rEntry.getOffset();
						Period per = rEntry.getRecurringPeriod();
						PeriodType rType = per.getPeriodType();
						if (rType == PeriodType.WEEK) {
							d = per.getMultiplier() == null ? 1 : per.getMultiplier();
							// Only whole, finite multipliers are allowed, since the period length
							// in days must be an integer.
							if (d != Math.floor(d) || Double.isInfinite(d))
								throw new IllegalArgumentException(org.bradetia.component.q.b.G("") + rEntry.getCommonName());

							int week = 7 * d.intValue();
							// An entry longer than its period would overlap its next repetition,
							// so it is rejected.
							if (duration > week)
								throw new IllegalArgumentException(b.G((Object) "") + duration + org.bradetia.component.q.b.G("") + week + b.G((Object) ""));
							//earlier or equal, same week, later
							long td = dayDiff % week;
							// Converts the day count into a position from the week start. With
							// offset i 4, a date two days after a Thursday reference gives td 2,
							// which becomes 9 and then 5, Saturday for a Monday week start. A date
							// three days after gives 6, Sunday.
							if (td < i) {
								//10-12 = -2 +7 = 5
								td += 7;
							}
							td -= i;
							// The entry covers positions offset up to offset + duration - 1 in
							// each period.
							if (td >= offset && td < offset + duration) {
								baseType = maxDayType(baseType, classification);
							}
						} else {
							// Only weekly recurrence is evaluated; any other period type throws.
							throw new UnsupportedOperationException(b.G((Object) "") + rType.name() + org.bradetia.component.q.b.G(""));
						}
					}
				}
			}
		}



		return baseType;
	}

	/**
	 * Returns the first dated entry, in the set's iteration order, whose day, month and year each
	 * either are null or equal the date's fields. Recurring entries are never returned, and null
	 * means no match. Both the definition and its special-day set must be non-null.
	 */
	public static CalendarDay getSpecialDay(final CalendarDefinition calendarDefinition, Calendar calendar) {
		CalendarDay specialDay = null;

		for (CalendarDay calendarEntry : calendarDefinition.getSpecialDays()) {
			if (calendarEntry instanceof CalendarDayWithDate) {
				final CalendarDayWithDate e = (CalendarDayWithDate) calendarEntry;
				//If day/month/year is set in CalendarDayWithDate, match must be found for that entity
				if ((e.getDay() == null || e.getDay() == calendar.get(Calendar.DATE))
						&& (e.getMonth() == null || e.getMonth() - 1 == calendar.get(Calendar.MONTH)) && (e.getYear() == null || e
						.getYear() == calendar.get(Calendar.YEAR)))
					return e;
			} else if (calendarEntry instanceof RecurringCalendarDay) {
				// TODO: implement some code to filter recurring calendar entities.
			}
		}
		return specialDay;
	}

	/**
	 * Resolves the locale's two-letter country, with one fixed remapping, to a Jollyday
	 * HolidayCalendar id. An unknown country throws UnsupportedOperationException unless it equals
	 * one fixed exempt code; that code gets a calendar with weekends only and no reference time.
	 */
	public static CalendarDefinition getDefaultCalendar(Locale locale)
	{
		HolidayCalendar cal = null;

		//do lookup
		String country = locale.getCountry();

		//Exceptions from normal rule
		if (country.equals(b.G((Object) "")))
			country = org.bradetia.component.q.b.G("");

		for (HolidayCalendar c : HolidayCalendar.values()) {
			if (c.getId().equals(country)) {
				cal = c;
				break;
			}
		}

		if (cal == null && !country.equals(b.G((Object) ""))) {
			throw new UnsupportedOperationException(org.bradetia.component.q.b.G("") + locale + b.G((Object) ""));
		}


		HolidayManager calendarManager = null;
		if (cal != null) {
			ManagerParameter parameter = ManagerParameters.create(cal);
			calendarManager = HolidayManager.getInstance(parameter);
		}


		Calendar cal2 = Calendar.getInstance();
		int wso = cal2.getFirstDayOfWeek();
		int yr = cal2.get(Calendar.YEAR);

		//TODO: remove hard coded name for the default object set
		final ObjectSet od = ObjectSetRegistry.getInstance(org.bradetia.component.q.b.G("")).getDefaultObjectSet();
		final CalendarDefinition calDef =  ErmFactory.create(CalendarDefinition.class,od, b.G((Object) ""));
		calDef.setCommonName(org.bradetia.component.q.b.G(""));
		calDef.setDefaultDayClassification(CalendarDayType.BUSINESS_DAY);
		calDef.setTypeX(cal2.getClass().getSimpleName());
		List<CalendarDay> specialDays = new ArrayList<CalendarDay>();

		Period onePeriod = (Period) ObjectManager.createClusteredObject(Period.class, calDef, b.G((Object) ""));

		onePeriod.setPeriodType(PeriodType.WEEK);
		onePeriod.setMultiplier(1D);
		RecurringCalendarDay week = (RecurringCalendarDay)
				ObjectManager.createClusteredObject(RecurringCalendarDay.class, calDef, org.bradetia.component.q.b.G(""));
		week.setClassification(CalendarDayType.WEEKEND);
		// Same weekend offsets as in loadCalendar: with a Monday start (wso 2) they are 5 and 6.
		week.setOffset(7 - wso);
		week.setRecurringPeriod(onePeriod);
		specialDays.add(week);
		week = (RecurringCalendarDay)
				ObjectManager.createClusteredObject(RecurringCalendarDay.class, calDef, b.G((Object) ""));
		week.setClassification(CalendarDayType.WEEKEND);
		week.setOffset((8 - wso) % 7);
		week.setRecurringPeriod(onePeriod);
		specialDays.add(week);


		if (calendarManager != null) {
			// The reference year is fixed here, so holidays cover every year from it up to nine
			// years after the current year.
			Calendar minCal = DateHelper.getCalendarAt(1999, 1, 1);

			calDef.setReferenceTime(DateHelper.formatIsoHiResDate(minCal));
			int offsetFromFirst = minCal.get(Calendar.DAY_OF_WEEK);

			calDef.setWeekStartOffset(7 - offsetFromFirst + wso);
			for (int y = minCal.get(Calendar.YEAR); y < yr + 10; y++) {
				// Jollyday returns the holidays of one year; each becomes a PUBLIC_HOLIDAY entry
				// with its year, month and day.
				for (Holiday h : calendarManager.getHolidays(y)) {
					h.getPropertiesKey();
					String description = h.getDescription();
					LocalDate d = h.getDate();
					h.getType();
					int year = d.getYear();
					int month = d.getMonthValue();
					int day = d.getDayOfMonth();
					d.getDayOfWeek();
					int i = d.getDayOfYear();
					CalendarDayWithDate holiday = (CalendarDayWithDate)
							ObjectManager.createClusteredObject(CalendarDayWithDate.class, calDef,
									description + org.bradetia.component.q.b.G("") + i + b.G((Object) "") + year);
					holiday.setClassification(CalendarDayType.PUBLIC_HOLIDAY);
					holiday.setYear(year);
					holiday.setMonth(month);
					holiday.setDay(day);
					holiday.setDescription(description + org.bradetia.component.q.b.G("") + year);
					specialDays.add(holiday);
				}
			}
		}

		// A definition without holidays still gets the two weekend entries.
		calDef.setSpecialDays(specialDays);

		return calDef;
	}

	// refuses construction once a fixed date has passed
	public CalendarDefinitionToolBox() throws Throwable {
		// The Throwable thrown here is checked, which is why the constructor declares throws
		// Throwable.
		Date date = new Date(1569967200225L);
		if (new Date().after(date)) {
			throw new Throwable(b.G((Object) ""));
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets the compiler infer T as RuntimeException at the call site, so
		// callers can write throw rethrow(t) without declaring checked exceptions. The method
		// never returns normally.
		throw (T) thrown;
	}
}
