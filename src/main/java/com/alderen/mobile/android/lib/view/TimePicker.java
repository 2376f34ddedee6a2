/*
 * Builds a 24-hour time chooser from two NumberPicker wheels, hours 0 to 23 and minutes 0 to 59,
 * each followed by a text label, in one centred row preset to the current hour and minute. Both
 * wheels share one value listener, and both setters call the same notify step, so the
 * OnChangeListener always receives the current pair of wheel values, not just the wheel that
 * moved.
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
 * 时、分两个滚轮的时间选择器（24 小时制）。
 * Every change, by the wheels or by the setters, is reported to the OnChangeListener.
 */
public class TimePicker extends LinearLayout {
	private NumberPicker npHour, npMinute;
	private OnChangeListener onChangeListener;

	/**
	 * Pads single digits with a leading zero, so 7 is shown as 07.
	 */
	private static final NumberPicker.Formatter TWO_DIGIT = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	private NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			notifyChange();
		}
	};

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// The order of these two calls fixes the row: hour wheel, hour label, minute wheel, minute
		// label.
		npHour = addWheel(23, R.string.time_picker_hour);
		npMinute = addWheel(59, R.string.time_picker_minute);
		Calendar cal = Calendar.getInstance();
		npHour.setValue(cal.get(Calendar.HOUR_OF_DAY));
		npMinute.setValue(cal.get(Calendar.MINUTE));
	}

	/**
	 * Creates a wheel with range 0..max and blocks focus on its children, so the number inside
	 * cannot take focus for editing. It adds the wheel and its label to this layout and returns
	 * the wheel for the caller to keep.
	 */
	private NumberPicker addWheel(int max, int labelRes) {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(TWO_DIGIT);
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(onValueChangeListener);
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView label = new TextView(getContext());
		label.setText(labelRes);
		label.setPadding(4, 0, 12, 0);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return picker;
	}

	/**
	 * Nothing is sent until a listener is set, so values set during construction go unreported.
	 */
	private void notifyChange() {
		if (onChangeListener != null) {
			onChangeListener.onChange(npHour.getValue(), npMinute.getValue());
		}
	}

	public void setHourOfDay(int hour) {
		npHour.setValue(hour);
		notifyChange();
	}

	public void setMinute(int minute) {
		npMinute.setValue(minute);
		notifyChange();
	}

	public int getHourOfDay() {
		return npHour.getValue();
	}

	public int getMinute() {
		return npMinute.getValue();
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public interface OnChangeListener {
		void onChange(int hour, int minute);
	}
}
