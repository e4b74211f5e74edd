/*
 * Converts between Calendar day-of-week constants and 1-based positions in the calendar's locale
 * week, and looks up localized day and month names. Month names come from a built-in Russian table
 * when the default locale is a key of monthsMap. Otherwise they come from Calendar display names.
 */
package com.jt18565.aAdv.util.calendar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CAdv {

	/**
	 * Maps a locale to month names keyed by Calendar.MONTH; only the Russian locale is filled in.
	 */
	protected static final Map<Locale, Map<Integer, String>> monthsMap = new HashMap<Locale, Map<Integer,String>>();
	static{
		// Keys are Calendar.MONTH values.
		Map<Integer, String> ru_months = new TreeMap<Integer, String>();
		ru_months.put(Calendar.JANUARY, "Январь");
		ru_months.put(Calendar.FEBRUARY, "Февраль");
		ru_months.put(Calendar.MARCH, "Март");
		ru_months.put(Calendar.APRIL, "Апрель");
		ru_months.put(Calendar.MAY, "Май");
		ru_months.put(Calendar.JUNE, "Июнь");
		ru_months.put(Calendar.JULY, "Июль");
		ru_months.put(Calendar.AUGUST, "Август");
		ru_months.put(Calendar.SEPTEMBER, "Сентябрь");
		ru_months.put(Calendar.OCTOBER, "Октябрь");
		ru_months.put(Calendar.NOVEMBER, "Ноябрь");
		ru_months.put(Calendar.DECEMBER, "Декабрь");
		
		// The key comes from getLocale, so getMonthName uses this table only when the default
		// locale equals it.
		monthsMap.put(getLocale("ru","RU"), ru_months);
	}
	
	
	public static int getDayOfWeekCalendarConstatnByOrdinal(int ordinal, Calendar calendar){
		int[] weekDays = {
			Calendar.SUNDAY,
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY
		};
		int firstDay = calendar.getFirstDayOfWeek();
		int pos = 0;
		for(int i = 0; i < weekDays.length; i++)
			if(weekDays[i] == firstDay){
				pos = i;
				break;
			}
		// pos is the array index of the first weekday, and ordinal 1 maps to it. With Monday
		// first, pos is 1, so ordinal 1 gives (1+1-1)%7 = 1, MONDAY, and ordinal 7 gives 0,
		// SUNDAY. Ordinals are expected in 1..7.
		int realOrdinal = (ordinal + pos -1) % 7;
		return weekDays[realOrdinal];
	}	
	
	public static int getDayOfWeekOrdinalByCalendarConstatn(int calendarDayOfWeek, Calendar calendar){
		int[] weekDays = {
				Calendar.SUNDAY,
				Calendar.MONDAY,
				Calendar.TUESDAY,
				Calendar.WEDNESDAY,
				Calendar.THURSDAY,
				Calendar.FRIDAY,
				Calendar.SATURDAY
			};
		int firstDay = calendar.getFirstDayOfWeek();
		int pos = 0;
		for(int i = 0; i < weekDays.length; i++)
			if(weekDays[i] == firstDay){
				pos = i;
				break;
			}
		int defaultOrdinal = 0;
		for(int i = 0; i < weekDays.length; i++)
			if(weekDays[i] == calendarDayOfWeek){
				defaultOrdinal = i;
				break;
			}
		// Inverse of the method above: with Monday first, SUNDAY has index 0, giving (0+7-1)%7+1 =
		// 7. An unmatched constant keeps index 0 and is treated as SUNDAY.
		return (defaultOrdinal + 7 - pos) % 7  + 1;
	}
	
	public static int getDayOfWeekOrdinalByCalendarConstant(Calendar calendar){
		return 	getDayOfWeekOrdinalByCalendarConstatn(calendar.get(Calendar.DAY_OF_WEEK), calendar);
	}
		
	public enum NameType{
		SHORTEST,
		SHORT,
		LONG;
		
		public int toCalendarStyle(){
			// SHORTEST and SHORT both read Calendar.SHORT names; getDayOfWeekName cuts SHORTEST to
			// one letter.
			return this.equals(SHORTEST) || this.equals(SHORT) ? Calendar.SHORT : Calendar.LONG;
		}
	}
	
	/**
	 * Returns name of the day of the week 
	 * 
	 * @param calendarDayOfWeek 	Day of the week like {@link Calendar#DAY_OF_WEEK}
	 * @param nameType		It's possible to get several forms of day names. For example, other form of "вт" may be "вто"
	 * @param locale		This locale will be used to get day names
	 * @return				Returns the proper name 
	 */
	public static String getDayOfWeekName(int calendarDayOfWeek, NameType nameType, Locale locale){
		Calendar calendar = Calendar.getInstance(locale);
		Map<String, Integer> names = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, nameType.toCalendarStyle(), locale);
		if(names != null){
			for(Map.Entry<String, Integer> entry : names.entrySet()) 
				if(entry.getValue() == calendarDayOfWeek){
					if(nameType.equals(NameType.SHORTEST)){
						return entry.getKey().substring(0, 1);
					}
					else{
						return entry.getKey();
					}
				}
			
		}
		// Also null when the calendar offers no names in that style or none matches the day.
		return null;
	}
	
	public static Locale getLocale(String language, String country){
		Locale[] avLocales = Locale.getAvailableLocales();
		for(Locale locale : avLocales)
			if(locale.getLanguage().equals(language) && locale.getCountry().equals(country))
				return locale;
		
		return new Locale(language, country);
	}
	
	public static String getMonthName(Calendar date){
		String name = null;
		if(monthsMap.containsKey(Locale.getDefault()))
			name = monthsMap.get(Locale.getDefault()).get(date.get(Calendar.MONTH));
		else{
			name = date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
			// Falls back to US names when the default locale has none.
			if(name == null)
				name = date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
		}
		return name;
	}	
}
