package com.jt18565.aAdv.ui.vidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jt18565.aAdv.ui.TextViewAdv;
import com.jt18565.aAdv.ui.graphics.GrAdv;
import com.jt18565.aAdv.util.calendar.CAdv;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * @Description This view display month calendar for current date</br>
 *              and lets the user select a day of the month.
 */
public class CalendarView extends LinearLayout {

	/**
	 * Selected CalendarView month.
	 */
	private int currentMonth;

	/**
	 * Selected CalendarView year.
	 */
	private int currentYear;

	/**
	 * Selected date. Null value mean there is no date set yet.
	 */
	private Calendar dateSet;

	/**
	 * Grid cell number to view tag map.</br> Cells 1 to 7 are week day names,
	 * the following cells are days of month. The week days title row itself is
	 * not on the map.
	 */
	private TreeMap<Integer, String> dayGridTagMap;

	private final String weekDaysTitleTag = "WeekDaysTitle";

	private int weekDayNameTextAppearanceId = android.R.style.TextAppearance_DeviceDefault_Small;

	private int weekDayTitleBackgroundColorId = 0;
	private Integer weekDayTitleBackgroundColor;

	private int weekDayTitleBackgroundDrawableId = 0;
	private Drawable weekDayTitleBackgroundDrawable;

	/**
	 * Resource id for calendar day of month text appearance.
	 */
	private int dayOfMonthTextAppearanceId = android.R.style.TextAppearance_DeviceDefault_Medium;

	/**
	 * Resource id for calendar day of month background color.
	 */
	private int dayOfMonthBackgroundColorId = 0;
	private Integer dayOfMonthBackgroundColor;

	/**
	 * Resource id for calendar day of month background drawable.
	 */
	private int dayOfMonthBackgroundDrawableId = 0;
	private Drawable dayOfMonthBackgroundDrawable;

	private int selectedDayOfMonthTextAppearanceId = android.R.style.TextAppearance_DeviceDefault_Medium;
	private int selectedDayOfMonthBackgroundColorId = 0;

	private Integer selectedDayOfMonthBackgroundColor;

	private int selectedDayOfMonthBackgroundDrawableId = 0;
	private Drawable selectedDayOfMonthBackgroundDrawable;

	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the base state is saved. The selected date and the shown month are not kept across
		// recreation.
		return super.onSaveInstanceState();
	}

	/**
	 * Method to generate tag for week day view. Show day of week.
	 * 
	 * @param ordinal
	 * @return View tag for calendar.
	 */
	private String getWeekDayTag(int ordinal) {
		return "WeekDayViewTag_" + (ordinal);
	}

	/**
	 * Method to generate tag for day view. Show day of month.
	 * 
	 * @param ordinal
	 * @return View tag for calendar.
	 */
	private String getGridDayViewTag(int ordinal) {
		return "MonthkDayViewTag_" + (ordinal);
	}

	/**
	 * @return Number of the first day of month grid cell, following the week-day
	 *         title cells.
	 */
	private int getFirstDayViewIndex() {
		// Cells 1 to 7 hold the week day titles, so day cells start at 8.
		return 8;
	}

	/**
	 * This method return number of cell grid view for the given day of month.
	 * 
	 * @param lc
	 *          Day of month parameter
	 * @return Day view cell number on grid calendar view map.
	 */
	private int getDayViewIndex(Calendar lc) {
		Calendar lfd = lc;
		if (1 < lc.get(Calendar.DAY_OF_MONTH)) {
			lfd = (Calendar) lc.clone();
			lfd.set(Calendar.DAY_OF_MONTH, 1);
		}
		// Worked example: if the first of the month has ordinal 3, day 10 lands in cell 8 + 3 - 1
		// + 10 - 1 = 19. The clone keeps the caller's calendar unchanged; when the day is already
		// 1 the calendar is read as it is.
		return (getFirstDayViewIndex() + CAdv.getDayOfWeekOrdinalByCalendarConstant(lfd) - 1)
				+ lc.get(Calendar.DAY_OF_MONTH) - 1;
	}

	private void init() {

		setOrientation(LinearLayout.VERTICAL);

		Calendar lc = Calendar.getInstance();

		dayGridTagMap = new TreeMap<Integer, String>();

		int lcurrDayViewNumber = 0;

		TableLayout ldtl = new TableLayout(getContext());
		// All seven columns stretch, so the day columns share the table width.
		ldtl.setColumnStretchable(0, true);
		ldtl.setColumnStretchable(1, true);
		ldtl.setColumnStretchable(2, true);
		ldtl.setColumnStretchable(3, true);
		ldtl.setColumnStretchable(4, true);
		ldtl.setColumnStretchable(5, true);
		ldtl.setColumnStretchable(6, true);

		int lpaddingTop = GrAdv.dpToPixels(2);
		int lpaddingBottom = GrAdv.dpToPixels(2);

		int lpaddingLeft = GrAdv.dpToPixels(1);
		int lpaddingRight = GrAdv.dpToPixels(1);

		ldtl.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);

		// Padding between text views
		lpaddingTop = GrAdv.dpToPixels(1);

		// Week days title
		TableRow ltr = new TableRow(getContext());
		ltr.setTag(weekDaysTitleTag);

		// Add title
		for (int inx = 1; inx < 8; inx++) {
			lcurrDayViewNumber++;
			TextView ltw = new TextViewAdv(getContext());
			ltw.setTextAppearance(getContext(), weekDayNameTextAppearanceId);
			ltw.setGravity(Gravity.CENTER);
			ltw.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);
			ltw.setTag(getWeekDayTag(lcurrDayViewNumber));

			ltw.setText(CAdv.getDayOfWeekName(CAdv.getDayOfWeekCalendarConstatnByOrdinal(inx, lc),
					CAdv.NameType.SHORT, Locale.getDefault()));

			dayGridTagMap.put(lcurrDayViewNumber, (String) ltw.getTag());

			ltr.addView(ltw);
		}

		ldtl.addView(ltr);

		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof TextView) {
					CharSequence ld = ((TextView) v).getText();
					// Empty cells have no text and are skipped. Any text that is not a number is
					// ignored by the catch below.
					if (null != ld && 0 < ld.length()) {
						try {
							final Integer ldom = Integer.valueOf(ld.toString());
							// Runs on a later pass of the message queue, after this click handler
							// returns.
							post(new Runnable() {

								@Override
								public void run() {
									modifyDateSet(ldom);
								}
							});
						} catch (NumberFormatException ne) {
							// If is not int value just ignore to do anything.
						}
					}
				}
			}
		};

		// Padding between text views
		lpaddingBottom = GrAdv.dpToPixels(1);

		// Add month day number
		TableRow ltr1;
		// Six rows of seven cells give 42 day cells (numbers 8 to 49). That is enough for a 31-day
		// month starting on the last column.
		for (int i = 0; i < 6; i++) {

			ltr1 = new TableRow(getContext());

			for (int inx = 1; inx < 8; inx++) {

				lcurrDayViewNumber++;
				TextView ltw = new TextViewAdv(getContext());
				ltw.setTextAppearance(getContext(), dayOfMonthTextAppearanceId);
				ltw.setGravity(Gravity.CENTER);

				ltw.setPadding(lpaddingLeft, lpaddingTop, lpaddingRight, lpaddingBottom);

				ltw.setTag(getGridDayViewTag(lcurrDayViewNumber));

				ltw.setOnClickListener(listener);

				dayGridTagMap.put(lcurrDayViewNumber, (String) ltw.getTag());

				ltr1.addView(ltw);
			}
			ldtl.addView(ltr1);
		}

		addView(ldtl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Set initialize parameter
		currentMonth = lc.get(Calendar.MONTH);
		currentYear = lc.get(Calendar.YEAR);
		// Today's date is selected at first, so the opening month shows it highlighted.
		dateSet = lc;

		// Set default background drawable or resources
		setDayOfMonthBackgroundColorId(android.R.color.transparent);
		setSelectedDayOfMonthBackgroundColorId(android.R.color.darker_gray);

		updateCalendarData();
	}

	protected void modifyDateSet(Integer ldom) {

		Calendar lc = Calendar.getInstance();
		// clear() zeroes the time fields, so the selected date is midnight of that day in the
		// default time zone.
		lc.clear();
		lc.set(currentYear, currentMonth, ldom);

		// Also resets currentMonth and currentYear from the new date and redraws the grid.
		setDateSet(lc.getTimeInMillis());
	}

	public void updateCalendarData() {

		Calendar lc = Calendar.getInstance();
		lc.clear();
		lc.set(currentYear, currentMonth, 1);

		// First day of month view number
		Integer lfirstView = getFirstDayViewIndex();
		// Calendar months day of month view number
		int lfirstDayOfMonthView = getDayViewIndex(lc);
		int lmaxDay = lc.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Stays -1 when dateSet is null or in another month or year, so no cell is highlighted.
		int lselectedDay = -1;
		if (null != dateSet && dateSet.get(Calendar.MONTH) == currentMonth
				&& dateSet.get(Calendar.YEAR) == currentYear)
			lselectedDay = dateSet.get(Calendar.DAY_OF_MONTH);

		int lcurrentDay = 0;
		// Keys from 8 up skip the seven title cells. The TreeMap returns them in ascending order,
		// so lcurrentDay counts 1, 2, 3 across the month's cells, row by row.
		for (Map.Entry<Integer, String> lvt : dayGridTagMap.tailMap(lfirstView, true).entrySet()) {

			String ltext = "";

			boolean lsetSelection = false;

			// Cells before the first day or after the last day of the month keep empty text. The
			// click listener ignores those cells.
			if (lfirstDayOfMonthView <= lvt.getKey() && lvt.getKey() < lfirstDayOfMonthView + lmaxDay) {
				lcurrentDay++;
				ltext = String.valueOf(lcurrentDay);

				if (lselectedDay > 0 && lselectedDay == lcurrentDay) {
					lsetSelection = true;
				} else
					lsetSelection = false;

			}

			// Cells are looked up by the tag stored in dayGridTagMap, so tags must stay unique
			// within this view.
			TextView lv = (TextView) findViewWithTag(lvt.getValue());
			if (null != lv) {

				lv.setText(ltext);

				if (lsetSelection) {

					lv.setTextAppearance(getContext(), selectedDayOfMonthTextAppearanceId);

					// Clears the other state's drawable, so a cell that changes between selected
					// and unselected does not keep it when this state has no drawable of its own.
					if (null == selectedDayOfMonthBackgroundDrawable && null != dayOfMonthBackgroundDrawable) {
						// Remove if is need
						setViewBackground(lv, null);
					}

					// The color is applied before the drawable, so a drawable, when one is set,
					// wins over the color.
					if (null != selectedDayOfMonthBackgroundColor) {
						lv.setBackgroundColor(selectedDayOfMonthBackgroundColor.intValue());
					}
					if (null != selectedDayOfMonthBackgroundDrawable) {
						setViewBackground(lv, selectedDayOfMonthBackgroundDrawable);
					}
				} else {

					lv.setTextAppearance(getContext(), dayOfMonthTextAppearanceId);

					if (null == dayOfMonthBackgroundDrawable && null != selectedDayOfMonthBackgroundDrawable) {
						// Remove if is need
						setViewBackground(lv, null);
					}

					if (null != dayOfMonthBackgroundColor) {
						lv.setBackgroundColor(dayOfMonthBackgroundColor.intValue());
					}
					if (null != dayOfMonthBackgroundDrawable) {
						setViewBackground(lv, dayOfMonthBackgroundDrawable);
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void setViewBackground(View lv, Drawable ldrwb) {
		// setBackground exists from API 16. Older releases only have setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			lv.setBackground(ldrwb);
		} else {
			lv.setBackgroundDrawable(ldrwb);
		}
	}

	public int getCurrentYear() {
		return currentYear;
	}

	/**
	 * Does not redraw. Call updateCalendarData after changing the year or month.
	 */
	public void setCurrentYear(int currentYear) {
		this.currentYear = currentYear;

	}

	public int getCurrentMonth() {
		return currentMonth;
	}

	/**
	 * Zero-based, as in Calendar.MONTH. Does not redraw.
	 */
	public void setCurrentMonth(int currentMonth) {
		this.currentMonth = currentMonth;

	}

	/**
	 * @return Set date on month calendar.
	 */
	public Calendar getDateSet() {
		return dateSet;
	}

	/**
	 * Use this method to set {@code dateSet} and update month calendar
	 * view.The state of view is not recovering on rotation. You may need code
	 * added in your activity to recover this state.
	 * 
	 * @param dateInMillis
	 *          The unix time representation in milliseconds of date to set on
	 *          calendar.
	 */
	public void setDateSet(long dateInMillis) {

		// Replaces the field with a new instance, so later changes to a calendar returned earlier
		// by getDateSet do not affect the view.
		dateSet = Calendar.getInstance();
		dateSet.setTimeInMillis(dateInMillis);

		currentMonth = dateSet.get(Calendar.MONTH);
		currentYear = dateSet.get(Calendar.YEAR);

		updateCalendarData();
	}

	/**
	 * @return Get resource id of week day name text appearance.
	 */
	public int getWeekDayNameTextAppearanceId() {
		return weekDayNameTextAppearanceId;
	}

	/**
	 * Set resource id of weekDay name text appearance.
	 * 
	 * @param weekDayNameTextAppearanceId
	 */
	public void setWeekDayNameTextAppearanceId(int weekDayNameTextAppearanceId) {
		// Applied at once to the title cells, found by their tags.
		this.weekDayNameTextAppearanceId = weekDayNameTextAppearanceId;
		for (int inx = 1; inx < 8; inx++) {
			View lv = findViewWithTag(getWeekDayTag(inx));
			if (lv instanceof TextView) {
				((TextView) lv).setTextAppearance(getContext(), weekDayNameTextAppearanceId);
			}
		}

	}

	/**
	 * @return Get resource id of week day title background color.
	 */
	public int getWeekDayTitleBackgroundColorId() {
		return weekDayTitleBackgroundColorId;
	}

	/**
	 * Set week day title background color id.
	 * 
	 * @param id
	 */
	public void setWeekDayTitleBackgroundColorId(int id) {
		this.weekDayTitleBackgroundColorId = id;
		// Applied at once to the title row, found by its tag.
		weekDayTitleBackgroundColor = getResources().getColor(id);

		View lv = findViewWithTag(weekDaysTitleTag);
		if (null != lv) {
			lv.setBackgroundColor(weekDayTitleBackgroundColor);
		}
	}

	/**
	 * @return Get resource id of day title background drawable.
	 */
	public int getWeekDayTitleBackgroundDrawableId() {
		return weekDayTitleBackgroundDrawableId;
	}

	/**
	 * Set week day title background drawable id.
	 * 
	 * @param id
	 */
	public void setWeekDayTitleBackgroundDrawableId(int id) {
		this.weekDayTitleBackgroundDrawableId = id;
		weekDayTitleBackgroundDrawable = getResources().getDrawable(id);

		View lv = findViewWithTag(weekDaysTitleTag);
		if (null != lv) {
			setViewBackground(lv, weekDayTitleBackgroundDrawable);
		}
	}

	/**
	 * @return Get resource id of day of month text appearance.
	 */
	public int getDayOfMonthTextAppearanceId() {
		return dayOfMonthTextAppearanceId;
	}

	/**
	 * Set day of month text appearance id.
	 * 
	 * @param id
	 *          of day of month text appearance
	 */
	public void setDayOfMonthTextAppearanceId(int id) {
		// Takes effect on the next updateCalendarData.
		this.dayOfMonthTextAppearanceId = id;
	}

	/**
	 * @return Get resource id of day of month background color.
	 */
	public int getDayOfMonthBackgroundColorId() {
		return dayOfMonthBackgroundColorId;
	}

	/**
	 * Set day of month background color.
	 * 
	 * @param id
	 */
	public void setDayOfMonthBackgroundColorId(int id) {
		this.dayOfMonthBackgroundColorId = id;
		// Resolved to a color value now. The cells show it on the next updateCalendarData.
		this.dayOfMonthBackgroundColor = getResources().getColor(id);
	}

	/**
	 * @return Get resource id of day of month background drawable.
	 */
	public int getDayOfMonthBackgroundDrawableId() {
		return dayOfMonthBackgroundDrawableId;
	}

	/**
	 * Set day of month background drawable id.
	 * 
	 * @param id
	 */
	public void setDayOfMonthBackgroundDrawableId(int id) {
		this.dayOfMonthBackgroundDrawableId = id;
		// Takes effect on the next updateCalendarData. While set, it overrides the day background
		// color.
		dayOfMonthBackgroundDrawable = getResources().getDrawable(id);
	}

	/**
	 * @return Get resource id of selected day of month text appearance.
	 */
	public int getSelectedDayOfMonthTextAppearanceId() {
		return selectedDayOfMonthTextAppearanceId;
	}

	/**
	 * Set resource id of selected day of month text appearance.
	 * 
	 * @param selectedDayOfMonthTextAppearanceId
	 */
	public void setSelectedDayOfMonthTextAppearanceId(int selectedDayOfMonthTextAppearanceId) {
		this.selectedDayOfMonthTextAppearanceId = selectedDayOfMonthTextAppearanceId;
	}

	/**
	 * @return Get resource id of selected day of month background color.
	 */
	public int getSelectedDayOfMonthBackgroundColorId() {
		return selectedDayOfMonthBackgroundColorId;
	}

	/**
	 * Set resource id of selected day of month background color.
	 * 
	 * @param id
	 */
	public void setSelectedDayOfMonthBackgroundColorId(int id) {
		this.selectedDayOfMonthBackgroundColorId = id;
		selectedDayOfMonthBackgroundColor = getResources().getColor(id);
	}

	/**
	 * @return Get resource id of selected day of month background drawable.
	 */
	public int getSelectedDayOfMonthBackgroundDrawableId() {
		return selectedDayOfMonthBackgroundDrawableId;
	}

	/**
	 * Set resource id of selected day of month background drawable.
	 * 
	 * @param id
	 */
	public void setSelectedDayOfMonthBackgroundDrawableId(int id) {
		this.selectedDayOfMonthBackgroundDrawableId = id;
		// Takes effect on the next updateCalendarData. While set, it overrides the selected
		// background color.
		selectedDayOfMonthBackgroundDrawable = getResources().getDrawable(id);
	}
}
