/*
 * Extends SearchConditions with flags for whether the time-from and time-to bounds were set, a
 * search scope that defaults to CURRENT_AND_SUB, and a mask flag. It also adds is…Set checks over
 * the inherited fields. Two static helpers move a timestamp to the last millisecond of its day or
 * of its minute.
 */
package com.jt18565.kyss.fs.search;

import java.sql.Timestamp;
import java.util.Calendar;

import util.io.file.SearchConditions;
import util.jAdv.JAdv;
import util.jAdv.StrAdv;

public class SearchConditionsModified extends SearchConditions {
	private static final long serialVersionUID = 1L;
	private boolean timeFromSet = false;
	private boolean timeToSet = false;
	private SearchAttributes.SearchIn searchIn = SearchAttributes.SearchIn.CURRENT_AND_SUB;
	private boolean useMask = false;
	
	public boolean isTimeFromSet() {
		return timeFromSet;
	}

	public void setTimeFromSet(boolean timeSet) {
		this.timeFromSet = timeSet;
	}

	public boolean isTimeToSet() {
		return timeToSet;
	}

	public void setTimeToSet(boolean timeToSet) {
		this.timeToSet = timeToSet;
	}

	/**
	 * Builds 23:59:59 on the date's day, then adds 999 ms, giving 23:59:59.999.
	 */
	public static Timestamp adjustTimeToMaximum(Timestamp date) {
		Timestamp result = JAdv.sqlDateTime(JAdv.sqlGetDate(date), 23, 59, 59);
		result.setTime(result.getTime() + 999);
		
		return result;
	}

	/**
	 * Adds 59999 ms, which is 59.999 s, to the result of JAdv.sqlGetDate for the minute field. The
	 * cast needs that result to be a Timestamp.
	 */
	public static Timestamp adjustSecondsToMaximum(Timestamp date) {
		Timestamp result =
			(Timestamp) JAdv.sqlGetDate(date, Calendar.MINUTE);
		result.setTime(result.getTime() + 59999);
		
		return result;
	}

	public SearchAttributes.SearchIn getSearchIn() {
		return searchIn;
	}

	public void setSearchIn(SearchAttributes.SearchIn searchIn) {
		this.searchIn = searchIn;
	}

	public boolean isFileNamePatternSet() {
		// Both null and empty patterns count as not set, as StrAdv.isEmpty decides.
		return !StrAdv.isEmpty(getFileNamePattern());
	}

	public boolean isModifiedFromSet() {
		return getModifiedFrom() != null;
	}

	public boolean isModifiedToSet() {
		return getModifiedTo() != null;
	}

	public boolean isNoLessThenSet() {
		return getNoLessThen() != null;
	}

	public boolean isNoLongerThenSet() {
		return getNoLongerThen() != null;
	}

	public boolean isSearchInSet() {
		// searchIn starts as CURRENT_AND_SUB, so this is false only after setSearchIn(null).
		return getSearchIn() != null;
	}
	
	public boolean isUseMask() {
		return useMask;
	}

	public void setUseMask(boolean useMask) {
		this.useMask = useMask;
	}

}
