/*
 * Shows a full-width, centred dialog with a date picker and a time picker, and reports the
 * combined moment in millis to a CommonDialogListener together with a caller-set action code. The
 * dateTime field is the shared state: onCreate seeds it with the current time, and each picker
 * listener rewrites only its own fields before copying the result into the confirm button's tag.
 * Confirm passes that tag and the action, and cancel passes only the action. Both buttons dismiss
 * the dialog first, and dismiss resets dateTime to -1. The pickers are assigned in onCreate, so
 * setDateTime, setUnableScrollDate and the getters depend on the dialog having been created.
 */
package com.alderen.mobile.android.base.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.lib.view.DatePicker;
import com.alderen.mobile.android.lib.view.TimePicker;

import java.util.Calendar;

public class DateTimeDialog extends Dialog {

	private View contentView;
	private Button btnConfirm;
	private DatePicker datePicker;
	private TimePicker timePicker;
    private int action;
    
    /**
     * Millis of the currently chosen moment, or -1 after a dismiss; both picker listeners read it
     * and write it.
     */
    private long dateTime = -1;
    
	public void setAction(int action) {
		this.action = action;
	}
    
    private CommonDialogListener listener;
    
	public void setCommonDialogListener(CommonDialogListener listener) {
		this.listener = listener;
	}
	
	public DatePicker getDatePicker() {
		return datePicker;
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}
    
	/**
	 * Uses the library's common dialog style, while the second constructor accepts any theme.
	 */
	public DateTimeDialog(Context context) {
		super(context,R.style.common_dialog_style);
	}
	
	public DateTimeDialog(Context context, int theme) {
		super(context, theme);
	}
	
    /**
     * Writes only to the pickers; in the code shown, dateTime and the tag change only through the
     * picker listeners. For example, 14:05 on 3 March gives picker month 3 (from Calendar.MONTH
     * 2), hour 14 and minute 5.
     */
    public void setDateTime(long dateTime) {
        try {
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(dateTime);
            datePicker.setDay(cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setMonth(cal.get(Calendar.MONTH) + 1);
            datePicker.setYear(cal.get(Calendar.YEAR));
            timePicker.setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE)); 
        } catch (Exception e) {
            e.printStackTrace();
        }
}

	/**
	 * Sets the pickers the same way as setDateTime but from the current time, and also stores that
	 * time in dateTime.
	 */
	private void initDateTime() {
        try {
        	Calendar cal = Calendar.getInstance();
        	dateTime = cal.getTimeInMillis();
            datePicker.setDay(cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setMonth(cal.get(Calendar.MONTH) + 1);
            datePicker.setYear(cal.get(Calendar.YEAR));
            timePicker.setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE)); 
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.date_time_dialog_layout, null);

		setContentView(contentView);

		datePicker = (DatePicker) contentView.findViewById(R.id.date_time_dialog_layout_datepicker);
		timePicker = (TimePicker) contentView.findViewById(R.id.date_time_dialog_layout_timepicker);
		
		// Both pickers must be looked up before this call because it writes into both of them.
		initDateTime();
		
		btnConfirm = (Button) contentView
				.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
		Button btnCancel = (Button) contentView
				.findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
		btnCancel.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		
		// Seeds the tag so that confirming without any picker change reports the creation time.
		btnConfirm.setTag(dateTime);
		
		Window dialogWindow = this.getWindow();
	    WindowManager.LayoutParams params = dialogWindow.getAttributes();
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay();
	    params.width = d.getWidth();
	    dialogWindow.setGravity(Gravity.CENTER);
	    dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);

	    // Attached after initDateTime, so the seeding above does not go through these listeners.
	    datePicker.setOnChangeListener(onDateChangedListener);
	    timePicker.setOnChangeListener(onTimeChangedListener);
	}
	
	public void measureWindow() {
		Window dialogWindow = this.getWindow();
	    WindowManager.LayoutParams params = dialogWindow.getAttributes();
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay();
	    params.width = d.getWidth();
	    dialogWindow.setGravity(Gravity.CENTER);
	    dialogWindow.setAttributes(params);
	}
	
	private DatePicker.OnChangeListener onDateChangedListener = new DatePicker.OnChangeListener() {	
		@Override
		public void onChange(int year, int month, int day, int day_of_week) { 	
			Calendar cal = Calendar.getInstance();
			// Starting from dateTime keeps the chosen hour and minute; the month arrives 1-based
			// and is shifted to Calendar's 0-based month.
			cal.setTimeInMillis(dateTime);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, day);
			dateTime = cal.getTimeInMillis();
			btnConfirm.setTag(dateTime);
		}
	};
	
	private TimePicker.OnChangeListener onTimeChangedListener = new TimePicker.OnChangeListener() {	
		@Override
		public void onChange(int hour, int munite) {
			Calendar cal = Calendar.getInstance();
			// Starting from dateTime keeps the chosen date, and seconds and millis carry over from
			// the stored value.
			cal.setTimeInMillis(dateTime);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, munite);
			dateTime = cal.getTimeInMillis();
			btnConfirm.setTag(dateTime);
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// dismiss sets dateTime to -1, but the confirm button's tag still holds the chosen
			// millis, so the listener receives the selected value.
			DateTimeDialog.this.dismiss();
			if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_confirm) {
				if (listener != null) {
					listener.confirm(btnConfirm.getTag(), action);
				}
			} else if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_cancel) {
				if (listener != null) {
					listener.cancel(action);
				}
			}
		}
	};

	public void show() {
		super.show();
	}

	public View getView() {
		return contentView;
	}
	
	/**
	 * Passes false for all three flags of the date picker's setEnableScroll and leaves the time
	 * picker unchanged; needs onCreate to have run.
	 */
	public void setUnableScrollDate(){
		datePicker.setEnableScroll(false,false,false);
	}
	
	/**
	 * 逢每次dismiss清空使用的记录
	 */
	public void dismiss() {
		dateTime = -1;
		super.dismiss();
	}
}
