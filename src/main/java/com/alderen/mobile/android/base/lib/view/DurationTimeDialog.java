/*
 * Shows a full-width, centred dialog holding only a time picker, and reports an hour and minute
 * pair, not a point in time, to a CommonDialogListener with a caller-set action code. The confirm
 * button's tag carries the pair as a two-element int array. The picker listener writes it on every
 * change, and confirm fills it from the picker if it is still null. The picker is assigned in
 * onCreate, so the setters and getTimePicker depend on the dialog having been created.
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
import com.alderen.mobile.android.lib.view.TimePicker;

public class DurationTimeDialog extends Dialog {

	private View contentView;
	private Button btnConfirm;
	private TimePicker timePicker;
    private int action;

	public void setAction(int action) {
		this.action = action;
	}
    
    private CommonDialogListener listener;
    
	public void setCommonDialogListener(CommonDialogListener listener) {
		this.listener = listener;
	}
	
    /**
     * The value goes to the picker unchanged, with no range check here.
     */
    public void setHours(int hours) {
            timePicker.setHourOfDay(hours);
    }
    
    public void setMinutes(int minutes) {
        timePicker.setMinute(minutes);
}
    
    /**
     * Sets the hour before the minute and, like the other setters, needs onCreate to have run.
     */
    public void setTime(int hours, int minutes){
    	timePicker.setHourOfDay(hours);
        timePicker.setMinute(minutes); 
    }
    
	public Button getBtnConfirm() {
		return btnConfirm;
	}

	/**
	 * Only swaps the stored reference. The click listeners stay on the button found in onCreate,
	 * while onClick and the picker listener use the tag of whatever button this field holds, and
	 * onCreate overwrites the field.
	 */
	public void setBtnConfirm(Button btnConfirm) {
		this.btnConfirm = btnConfirm;
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}
    
	public DurationTimeDialog(Context context) {
		super(context,R.style.common_dialog_style);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.duration_timepicker_layout, null);

		setContentView(contentView);

		timePicker = (TimePicker) contentView.findViewById(R.id.duration_timepicker_layout_timepicker);
		
		btnConfirm = (Button) contentView
				.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
		Button btnCancel = (Button) contentView
				.findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
		btnCancel.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		
		Window dialogWindow = this.getWindow();
	    WindowManager.LayoutParams params = dialogWindow.getAttributes();
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay();
	    params.width = d.getWidth();
	    dialogWindow.setGravity(Gravity.CENTER);
	    dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
		
		// No tag is seeded here, so the tag stays null until the picker reports a change or
		// confirm is clicked.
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
	
	private TimePicker.OnChangeListener onTimeChangedListener = new TimePicker.OnChangeListener() {	
		@Override
		public void onChange(int hour, int munite) {
			// Index 0 is the hour and index 1 the minute; e.g. 1 h 30 min becomes {1, 30}.
			btnConfirm.setTag(new int[]{hour, munite});
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Dismisses first. The tag is not cleared, so a later confirm on the same dialog
			// reuses the last pair unless the picker changes again.
			DurationTimeDialog.this.dismiss();
			if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_confirm) {
				// picker never changed: take its current values
				if(btnConfirm.getTag() == null){
					int hour = timePicker.getHourOfDay();
					int minute = timePicker.getMinute();
					btnConfirm.setTag(new int[]{hour, minute});
				}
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
}
