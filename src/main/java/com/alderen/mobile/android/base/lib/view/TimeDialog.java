/*
 * An hour-and-minute picker dialog that keeps the chosen moment as epoch milliseconds in time and
 * copies it into the confirm button's tag. onCreate seeds time with the current moment. After
 * that, each picker change rewrites only the hour and minute of time and refreshes the tag. On
 * confirm the listener receives that tag and the action code; on cancel it receives only the
 * action code.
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
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.lib.view.TimePicker;

import java.util.Calendar;

public class TimeDialog extends Dialog {
	private View contentView;
	private Button btnConfirm;
	/**
	 * -1 means no time is held; dismiss resets the field to this value.
	 */
	private long time = -1;
	private Button btnCancel;
	private TimePicker timePicker;
	private CommonDialogListener listener;
	private int action;
	private TextView tvTitle;
	private View.OnClickListener onClickListene = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// dismiss resets time to -1 before the listener runs, which is why confirm passes the
			// button tag instead of the field: the tag is a boxed Long that still holds the last
			// chosen time.
			dismiss();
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
	private TimePicker.OnChangeListener onTimeChangeListener = new TimePicker.OnChangeListener() {
		@Override
		public void onChange(int hour, int munite) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, munite);
			time = cal.getTimeInMillis();
			btnConfirm.setTag(time);
		}
	};

	public TimeDialog(Context context) {
		super(context, R.style.common_dialog_style);
	}

	public TimeDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setCommonDialogListener(CommonDialogListener commonDialogListener) {
		this.listener = commonDialogListener;
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}

	/**
	 * Needs the picker from onCreate. If called earlier, the null picker throws and the exception
	 * is printed, and initTime in onCreate later replaces the stored time with the current moment.
	 * This method does not itself update the confirm button's tag.
	 */
	public void setTime(long time) {
		try {
			this.time = time;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(time);
			this.timePicker.setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
			this.timePicker.setMinute(cal.get(Calendar.MINUTE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String title) {
		if (tvTitle != null) {
			this.tvTitle.setText(title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.time_dialog_layout, null);
		setContentView(contentView);
		timePicker = (TimePicker) contentView.findViewById(R.id.time_dialog_layout_timepicker);
		tvTitle = (TextView) contentView.findViewById(R.id.time_dialog_layout_tv_title);
		// initTime must run after the picker is found and before the tag is set, so the tag starts
		// out as the current moment.
		initTime();
		btnConfirm = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
		btnCancel = (Button) contentView.findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
		btnConfirm.setOnClickListener(onClickListene);
		btnCancel.setOnClickListener(onClickListene);
		btnConfirm.setTag(time);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
		this.setCanceledOnTouchOutside(true);
		// The change listener is attached last, so setting the initial hour and minute in initTime
		// does not pass through onChange.
		timePicker.setOnChangeListener(onTimeChangeListener);
	}

	public void measureWindow() {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		params.width = d.getWidth();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
	}

	private void initTime() {
		try {
			Calendar cal = Calendar.getInstance();
			time = cal.getTimeInMillis();
			this.timePicker.setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
			this.timePicker.setMinute(cal.get(Calendar.MINUTE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void show() {
		super.show();
	}

	public View getView() {
		return contentView;
	}

	@Override
	public void dismiss() {
		// After this, an onChange without a fresh setTime starts from -1 milliseconds instead of
		// the previously chosen day.
		time = -1;
		super.dismiss();
	}
}
