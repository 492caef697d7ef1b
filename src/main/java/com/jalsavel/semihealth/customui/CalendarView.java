/*
 * Builds a month grid in code: a header with prev/next arrows and the month label, a weekday row,
 * and rows of day cells that draw() rebuilds whenever the month or the marked dates change.
 * calStartDate always holds midnight on the first of the shown month, and it and the mark set are
 * the only state draw reads. Marks are compared as "yyyy-MM-dd" strings, so the input dates and
 * the cell dates must format the same way.
 */
package com.jalsavel.semihealth.customui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.util.KSStringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 月历：上月/下月切换，有记录的日子（markDates 中的 "addDay"）加标记。
 * 点某一天回调该日；切换月份回调 null，由调用者按 getCalStartDate() 重新查询。
 * 每个日格的 tag 是它的日期 "yyyy-MM-dd"。
 */
public class CalendarView extends LinearLayout {

	public interface OnCalendarViewListener {
		void onCalendarItemClick(CalendarView view, Date date);
	}

	private static final int COLOR_MARK = Color.parseColor("#2BB673");

	private final Calendar calStartDate = Calendar.getInstance();// 当前显示月份的 1 号
	/**
	 * Holds day strings cut to their first 10 characters, so a lookup is a plain string match.
	 */
	private final Set<String> marks = new HashSet<String>();
	private OnCalendarViewListener listener;
	private TextView textMonth;
	private LinearLayout days;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Set to day 1 before the time is cleared, so every later add(MONTH) lands on a first day.
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		clearTime(calStartDate);

		LinearLayout head = new LinearLayout(context);
		TextView prev = cell(context, "<");
		textMonth = cell(context, "");
		TextView next = cell(context, ">");
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});
		head.addView(prev);
		head.addView(textMonth);
		head.addView(next);
		addView(head);

		LinearLayout week = new LinearLayout(context);
		for (String w : new String[] { "日", "一", "二", "三", "四", "五", "六" }) {
			week.addView(cell(context, w));
		}
		addView(week);

		days = new LinearLayout(context);
		days.setOrientation(VERTICAL);
		addView(days);
		draw();
	}

	public void setOnCalendarViewListener(OnCalendarViewListener listener) {
		this.listener = listener;
	}

	/** 当前显示月份的第一天 */
	public Calendar getCalStartDate() {
		// Returns a clone, so callers can shift it for query ranges without moving the displayed
		// month.
		return (Calendar) calStartDate.clone();
	}

	/** 每项的 "addDay" 为 Date 或 "yyyy-MM-dd" 开头的文字 */
	public void setMarkDates(List<Map<String, Object>> markDates) {
		marks.clear();
		if (markDates != null) {
			for (Map<String, Object> map : markDates) {
				Object day = map.get("addDay");
				// A Date is formatted; anything else becomes text and must begin with the day, so
				// a value with a time after the day keeps only the day part, and strings shorter
				// than 10 characters are skipped.
				String str = day instanceof Date ? KSStringUtil.getDatyStr((Date) day) : KSStringUtil.getString(day);
				if (str.length() >= 10) {
					marks.add(str.substring(0, 10));
				}
			}
		}
		draw();
	}

	private void changeMonth(int n) {
		// The month moves and the grid is redrawn before the listener receives null, so
		// getCalStartDate already returns the new month inside that callback.
		calStartDate.add(Calendar.MONTH, n);
		draw();
		if (listener != null) {
			listener.onCalendarItemClick(this, null);
		}
	}

	private void draw() {
		textMonth.setText(KSStringUtil.getDateStr(calStartDate.getTime(), "yyyy-MM"));
		days.removeAllViews();
		Calendar c = (Calendar) calStartDate.clone();
		int month = c.get(Calendar.MONTH);
		// DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday on or before the first; a
		// first that falls on a Wednesday (4) steps back 3 days.
		c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));// 从周日开始
		String today = KSStringUtil.getDatyStr(new Date());
		// The first row is always drawn even though it may begin in the previous month; another
		// row is added only while the next Sunday is still inside the shown month, so a month
		// takes 4 to 6 rows.
		while (days.getChildCount() == 0 || c.get(Calendar.MONTH) == month) {
			LinearLayout row = new LinearLayout(getContext());
			for (int i = 0; i < 7; i++) {
				// Captured as a final value for each cell, so every click reports its own day and
				// not the loop's last value.
				final Date date = c.getTime();
				String str = KSStringUtil.getDatyStr(date);
				// Days outside the shown month are blank cells with no tag or click handler, which
				// keeps the columns aligned.
				TextView day = cell(getContext(), c.get(Calendar.MONTH) == month ? "" + c.get(Calendar.DAY_OF_MONTH) : "");
				if (c.get(Calendar.MONTH) == month) {
					day.setTag(str);
					day.setActivated(marks.contains(str));
					// A marked day takes the fill even when it is today, so today's green text
					// shows only on unmarked days.
					if (marks.contains(str)) {
						day.setBackgroundColor(COLOR_MARK);
						day.setTextColor(Color.WHITE);
					} else if (str.equals(today)) {
						day.setTextColor(COLOR_MARK);
					}
					day.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onCalendarItemClick(CalendarView.this, date);
							}
						}
					});
				}
				row.addView(day);
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			days.addView(row);
		}
	}

	private static TextView cell(Context context, String text) {
		TextView view = new TextView(context);
		// Width 0 with weight 1 makes the seven cells share the row width equally.
		view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		view.setGravity(Gravity.CENTER);
		// The padding is in raw pixels, not dp.
		view.setPadding(0, 12, 0, 12);
		view.setText(text);
		return view;
	}

	private static void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}
