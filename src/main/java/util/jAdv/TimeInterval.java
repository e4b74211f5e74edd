/*
 * Holds an interval as six separate counts, from years down to seconds, which are never carried
 * into each other. Values come from the constructors, from colon-separated text starting with
 * seconds, or from subtract. subtract takes two calendar moments and subtracts them field by
 * field, borrowing from the next larger unit. toString renders the non-zero counts with
 * abbreviated unit names.
 */
package util.jAdv;

import java.util.Date;
import java.util.GregorianCalendar;

public class TimeInterval
{
	/**
	 * Nothing bounds these counts, so values passed to a constructor may lie outside calendar
	 * ranges or be negative.
	 */
	private int seconds = 0;
	private int minutes = 0;
	private int hours = 0;
	private int days = 0;
	private int months = 0;
	private int years = 0;
	
	public TimeInterval() 
	{
		super();
	}
	
	public TimeInterval(int lhours, int lminutes, int lseconds) 
	{
		this.hours = lhours;
		this.minutes = lminutes;
		this.seconds = lseconds;
	}
	
	public TimeInterval(int lyears, int lmonths, int ldays, int lhours, int lminutes, int lseconds) 
	{
		this.years = lyears;
		this.months = lmonths;
		this.days = ldays;
		this.hours = lhours;
		this.minutes = lminutes;
		this.seconds = lseconds;
	}
	
    /**
     * Reads up to six colon-separated integers in the order seconds, minutes, hours, days, months,
     * years. Missing trailing parts stay 0 and parts after the sixth are ignored, so "30:5:2"
     * means 2 h 5 min 30 s. An empty part as in "5::2", a non-number or null input ends as
     * IllegalArgumentException carrying the cause.
     */
    public TimeInterval(String linterval) throws IllegalArgumentException
    {
    	String loriginalInterval = linterval;
    	
		try{
    	
    	int[] litems = new int[6];

		for(int i=0; i<6; i++)
    	{
    		
    		if (linterval.length()>0){
    		
		    	int lpos = linterval.indexOf(":");
		    	if (lpos==-1){
		    		litems[i] = Integer.valueOf(linterval);
		    		linterval = "";
		    	} else {
		        	litems[i] = Integer.valueOf(linterval.substring(0, lpos));
		        	linterval = linterval.substring(lpos+1);
		    	}
	    	}
		}
		
		
    	this.years   = litems[5];
		this.months  = litems[4];
		this.days    = litems[3];
		this.hours   = litems[2];
		this.minutes = litems[1];
		this.seconds = litems[0];
		
		}catch(Exception le){
			throw new IllegalArgumentException("Значение интервала \""+loriginalInterval+"\" не соответствует формату s:mh:h:d:my:y", le);
		}
    }
	
    /**
     * Converts both dates to calendars in the default time zone and delegates.
     */
    public static TimeInterval subtract(Date lfrom, Date lwhat) throws IllegalArgumentException
    {
    	GregorianCalendar lgfrom = new GregorianCalendar();
    	GregorianCalendar lgwhat = new GregorianCalendar();
    	lgfrom.setTime(lfrom); lgwhat.setTime(lwhat);
    	
    	return subtract(lgfrom, lgwhat);
    }
    
    /**
     * lwhat must not be after lfrom, and equal moments give all zeros. Each step subtracts one
     * field and, when the difference is negative, borrows from lfrom's next larger field held in
     * lHf, which then becomes the next step's lLf.
     */
    public static TimeInterval subtract(GregorianCalendar lfrom, GregorianCalendar lwhat) throws IllegalArgumentException
    {
    	if (lfrom==null || lwhat==null){ 
    		throw new IllegalArgumentException("None of the dates may be null."); 
    	} else if (lwhat.after(lfrom)){ 
    		throw new IllegalArgumentException("The date being subtracted is to be after the date from which it is subtracted.");
    	}
    	
    	TimeInterval linterval = new TimeInterval();
    	
    	int lLf, lLw, lHf, lHw, ldv;
    	
    	lLf = lfrom.get(GregorianCalendar.SECOND); lLw = lwhat.get(GregorianCalendar.SECOND); 
    	lHf = lfrom.get(GregorianCalendar.MINUTE); lHw = lwhat.get(GregorianCalendar.MINUTE);
    	if ((lLf - lLw) >= 0) {
    	    linterval.seconds = (lLf - lLw);
    	} else {
    		// Seconds differ by at most 59, so ldv is always 1 here: one minute is borrowed and 60
    		// added.
    		ldv = Math.abs(lLf - lLw) / 60;
    		
    		ldv++;
    		
    		lHf -= ldv;
    		linterval.seconds = 60*ldv + lLf - lLw;
    	}
    	lLf = lHf; lLw = lHw;
    	lHf = lfrom.get(GregorianCalendar.HOUR_OF_DAY); lHw = lwhat.get(GregorianCalendar.HOUR_OF_DAY);
    	if ((lLf - lLw) >= 0) {
    	    linterval.minutes = (lLf - lLw);
    	} else {
    		// After a borrow lLf may be -1, so the difference can reach -60; subtracting 1 before
    		// dividing keeps ldv at 1, and -1 - 59 gives 60 - 60 = 0 minutes. The hour step below
    		// works the same way with 24.
    		ldv = (Math.abs(lLf - lLw) - 1) / 60;
    		
    		ldv++;
    		
    		lHf -= ldv;
    	    linterval.minutes = 60*ldv + lLf - lLw;
    	}
    	lLf = lHf; lLw = lHw;
    	lHf = lfrom.get(GregorianCalendar.DATE); lHw = lwhat.get(GregorianCalendar.DATE);
    	if ((lLf - lLw) >= 0) {
    		linterval.hours = (lLf - lLw);
    	} else {
    		ldv = (Math.abs(lLf - lLw) - 1) / 24;
    		
    		ldv++;
    		
    		lHf -= ldv;
    	    linterval.hours = 24*ldv + lLf - lLw;
    	}
    	lLf = lHf; lLw = lHw;
    	
    	lHf = lfrom.get(GregorianCalendar.MONTH); lHw = lwhat.get(GregorianCalendar.MONTH);
    	if ((lLf - lLw) >= 0) {
    		linterval.days = (lLf - lLw);
    	} else {
    	    // Borrowing a month adds the length of the month before lfrom's month. Example: 1
    	    // March 00:00 minus 28 February 12:00 in a non-leap year: the hour step borrows a day
    	    // and leaves day 0, then 28 + 0 - 28 gives 0 days, so the result is 12 hours.
    	    lHf--;
    		GregorianCalendar lf1 = (GregorianCalendar)lfrom.clone();
    		lf1.add(GregorianCalendar.MONTH, -1);
    		linterval.days = lf1.getActualMaximum(GregorianCalendar.DATE) + lLf - lLw;
    	}
    	lLf = lHf; lLw = lHw;
    	lHf = lfrom.get(GregorianCalendar.YEAR); lHw = lwhat.get(GregorianCalendar.YEAR);
    	if ((lLf - lLw) >= 0) {
    		linterval.months = (lLf - lLw);
    	} else {
    		// MONTH is zero-based in both calendars, so the difference holds; a negative one
    		// borrows a year.
    		lHf--;
    		linterval.months = 12 + lLf - lLw;
    	}
    	
    	linterval.years = lHf - lHw;    	
    	
    	return linterval;
    }

    
    /**
     * Joins the non-zero counts from years down to seconds with single spaces, each followed by
     * its unit abbreviation; an all-zero interval prints "0".
     */
    public String toString()
    {
    	String lv = "";
    	if (this.years!=0) lv += ""+this.years+" л.";
    	if (this.months!=0) lv += (lv.length()>0 ? " " : "")+this.months+" мес.";
    	if (this.days!=0) lv += (lv.length()>0 ? " " : "")+this.days+" д.";
    	if (this.hours!=0) lv += (lv.length()>0 ? " " : "")+this.hours+" ч.";
    	if (this.minutes!=0) lv += (lv.length()>0 ? " " : "")+this.minutes+" мин.";
    	if (this.seconds!=0) lv += (lv.length()>0 ? " " : "")+this.seconds+" с.";
    	
    	if (StrAdv.isEmpty(lv)) lv = "0";
    	return lv;
    }

	public int getSeconds() {
		return seconds;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getHours() {
		return hours;
	}

	public int getDays() {
		return days;
	}

	public int getMonths() {
		return months;
	}

	public int getYears() {
		return years;
	}

}
