/*
 * Horizontal row of three NumberPicker wheels, each followed by a label, that keeps the chosen
 * year, month and day in fields. Wheel changes and setters both go through updateDate, which
 * redraws the wheels from the fields via showDate and then reports the date. The day field may
 * exceed the month's length, and getDay clamps it for display and report. So going from day 31 to
 * month 2 shows 28 or 29, while 31 is kept for a later month with 31 days.
 */
package com.alderen.mobile.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

import java.util.Calendar;

/**
 * 年、月、日三个滚轮的日期选择器。月份从 1 开始（3 即三月）。
 * Every change, by the wheels or by the setters, is reported to the OnChangeListener.
 */
public class DatePicker extends LinearLayout {
	private NumberPicker npYear, npMonth, npDay;
	private int mYear, mMonth, mDay;
	private OnChangeListener onChangeListener;

	private NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// The day wheel is the only other picker using this listener, hence the plain else.
			if (picker == npYear) {
				mYear = newVal;
			} else if (picker == npMonth) {
				mMonth = newVal;
			} else {
				mDay = newVal;
			}
			updateDate();
		}
	};

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		// Calendar months count from 0, so 1 is added to store months as 1-12.
		mMonth = cal.get(Calendar.MONTH) + 1;
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		// The year wheel starts at 1900-2100; showDate widens it when a year outside that range is
		// set.
		npYear = addWheel(1900, 2100, R.string.year);
		npMonth = addWheel(1, 12, R.string.month);
		npDay = addWheel(1, 31, R.string.day);
		showDate();
	}

	private NumberPicker addWheel(int min, int max, int labelRes) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Blocks focus on the wheel's own children, such as its text field, so the value cannot be
		// edited by typing.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(onValueChangeListener);
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView label = new TextView(getContext());
		label.setText(labelRes);
		label.setPadding(4, 0, 12, 0);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return picker;
	}

	/** 当月天数，日超出时取当月最后一天 */
	private int getDay() {
		Calendar cal = Calendar.getInstance();
		// clear resets every field, so only year, month and day 1 are set; in a non-leap year
		// month 2 has a maximum of 28, so a stored day of 30 becomes 28.
		cal.clear();
		cal.set(mYear, mMonth - 1, 1);
		return Math.min(mDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	private void showDate() {
		// The range only ever grows, so the wheel can always show mYear.
		if (mYear < npYear.getMinValue()) {
			npYear.setMinValue(mYear);
		}
		if (mYear > npYear.getMaxValue()) {
			npYear.setMaxValue(mYear);
		}
		npYear.setValue(mYear);
		npMonth.setValue(mMonth);
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(mYear, mMonth - 1, 1);
		// The day wheel's maximum follows the month's length, so days past its end cannot be
		// scrolled to.
		npDay.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		npDay.setValue(getDay());
	}

	private void updateDate() {
		showDate();
		if (onChangeListener != null) {
			// The reported day is the clamped one, and DAY_OF_WEEK comes from a calendar set to
			// that exact date.
			int day = getDay();
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(mYear, mMonth - 1, day);
			onChangeListener.onChange(mYear, mMonth, day, cal.get(Calendar.DAY_OF_WEEK));
		}
	}

	public void setYear(int year) {
		mYear = year;
		updateDate();
	}

	/** month 从 1 开始 */
	public void setMonth(int month) {
		// Clamped to 1-12: 0 becomes 1 and 13 becomes 12.
		mMonth = Math.max(1, Math.min(12, month));
		updateDate();
	}

	public void setDay(int day) {
		// Clamped to 1-31 only; getDay later limits it to the month's length.
		mDay = Math.max(1, Math.min(31, day));
		updateDate();
	}

	/**
	 * 年、月、日滚轮是否可滚动
	 */
	public void setEnableScroll(boolean year, boolean month, boolean day) {
		npYear.setEnabled(year);
		npMonth.setEnabled(month);
		npDay.setEnabled(day);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public interface OnChangeListener {
		/**
		 * @param month 1-12
		 * @param day_of_week Calendar.DAY_OF_WEEK（1 为星期日）
		 */
		void onChange(int year, int month, int day, int day_of_week);
	}
}
