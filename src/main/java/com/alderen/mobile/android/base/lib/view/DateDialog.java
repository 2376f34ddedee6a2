/*
 * Shows a full-width, centred date-picking dialog and reports the chosen day to a
 * CommonDialogListener together with an integer action code supplied by the caller. onCreate
 * inflates the layout, seeds the picker with today's date and stores the current time in millis as
 * the confirm button's tag. Each picker change replaces that tag with the millis of the newly
 * picked day. Confirm passes the tag and the action to the listener, and cancel passes only the
 * action. The picker, title and buttons are assigned in onCreate, so setDate and the getters
 * depend on the dialog having been created.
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
import com.alderen.mobile.android.lib.view.DatePicker;

import java.util.Calendar;

public class DateDialog  extends Dialog {

    private View contentView;
    private TextView title;
    private Button btnConfirm;
    private DatePicker datePicker;

    /**
     * Millis of the moment onCreate ran; it stays -1 until initDateTime sets it and is used only
     * to seed the confirm button's tag.
     */
    private long date = -1;

    /**
     * Passed back unchanged to both confirm and cancel.
     */
    private int action;

    public void setAction(int action) {
        this.action = action;
    }

    private CommonDialogListener listener;

    public void setCommonDialogListener(CommonDialogListener listener) {
        this.listener = listener;
    }

    public TextView getTitle() {
        return title;
    }

    /**
     * Only replaces the stored reference and returns it; the TextView shown in the layout is not
     * changed, and onCreate overwrites this field.
     */
    public TextView setTitle(TextView title) {
        this.title = title;
        return title;
    }

    public Button getBtnConfirm() {
        return btnConfirm;
    }

    public void setBtnConfirm(Button btnConfirm) {
        this.btnConfirm = btnConfirm;
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    /**
     * Requires onCreate to have run, because datePicker is assigned there; month is 1-based,
     * matching what the picker reports to onChange.
     */
    public void setDate(int year, int month, int day) {
        datePicker.setDay(day);
        datePicker.setMonth(month);
        datePicker.setYear(year);
    }

    private DatePicker.OnChangeListener onDateChangedListener = new DatePicker.OnChangeListener() {
        @Override
        public void onChange(int year, int month, int day, int day_of_week) {
            // Starts from now, so the time of day is kept and only the date fields change; e.g.
            // picker month 3 becomes Calendar.MONTH 2, which is March.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // The tag holds a boxed Long, and it is the value that confirm hands to the listener.
            btnConfirm.setTag(cal.getTimeInMillis());
        }
    };

    public DateDialog(Context context, int action) {
        super(context, R.style.common_dialog_style);
        this.action = action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.date_dialog_layout, null);

        title = (TextView) contentView.findViewById(R.id.data_dialog_layout_tv);

        setContentView(contentView);

        datePicker = (DatePicker) contentView.findViewById(R.id.date_dialog_layout_datepicker);

        // Must come after the datePicker lookup above because it writes into the picker.
        initDateTime();

        btnConfirm = (Button) contentView
                .findViewById(R.id.i_common_dialog_bottom_layout_btn_confirm);
        Button btnCancel = (Button) contentView
                .findViewById(R.id.i_common_dialog_bottom_layout_btn_cancel);
        btnCancel.setOnClickListener(onClickListener);
        btnConfirm.setOnClickListener(onClickListener);

        // Seeds the tag so that confirming without touching the picker reports the creation time.
        btnConfirm.setTag(date);

        // Sets the window width to the default display's width and centres the window;
        // measureWindow repeats the same steps.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        params.width = d.getWidth();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(params);

        this.setCanceledOnTouchOutside(true);

        // Attached after initDateTime, so the seeding above does not go through
        // onDateChangedListener.
        datePicker.setOnChangeListener(onDateChangedListener);
    }

    /**
     * Repeats the width and gravity steps from onCreate.
     */
    public void measureWindow() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        params.width = d.getWidth();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(params);
    }

    private void initDateTime() {
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is 0-based while the picker takes 1-based months, hence the +1 below;
            // an exception is printed and can leave the picker only partly set.
            date = cal.getTimeInMillis();
            datePicker.setDay(cal.get(Calendar.DAY_OF_MONTH));
            datePicker.setMonth(cal.get(Calendar.MONTH) + 1);
            datePicker.setYear(cal.get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Dismisses before notifying the listener; on confirm, a null tag falls back to the
            // current time.
            DateDialog.this.dismiss();
            if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_confirm) {
                if (listener != null) {
                    listener.confirm(btnConfirm.getTag() == null ? Calendar.getInstance().getTimeInMillis() : btnConfirm.getTag(), action);
                }
            } else if (v.getId() == R.id.i_common_dialog_bottom_layout_btn_cancel) {
                if (listener != null) {
                    listener.cancel(action);
                }
            }
        }
    };

    @Override
    public void show() {
        super.show();
    }

    public View getView() {
        return contentView;
    }
}
