/*
 * A confirm/cancel dialog that shows a hint text and, on confirm, passes a caller-supplied object
 * back through a listener. Callers set the listener and the callback argument before showing it.
 * The layout is inflated only in onCreate, which runs when the dialog is first shown, so
 * setContent and getView depend on that having happened. After inflation the window is widened to
 * the full display width and centred.
 */
package com.alderen.mobile.android.fzzs.patient.view;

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

import com.alderen.mobile.android.fzzs.patient.R;

public class CommonConfirmDialog extends Dialog {

    private String title = "";
    private String hintContent = "";

    private Context mContext;

    private View contentView;

    /**
     * Passed back unchanged to the listener on confirm; it is null if setCallbackArgs was never
     * called.
     */
    private Object args;
    public OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener;

    public CommonConfirmDialog(Context context) {
        super(context, R.style.common_dialog_style);
        this.mContext = context;
    }

    public CommonConfirmDialog(Context context, String title, String hintContent) {
        super(context, R.style.common_dialog_style);
        this.mContext = context;
        this.title = title;
        this.hintContent = hintContent;
    }

    public void setCallbackArgs(Object args) {
        this.args = args;
    }

    public void setOnSureActionExecuteDialogUpdateClickListener(OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener) {
        this.onSureActionExecuteDialogUpdateClickListener = onSureActionExecuteDialogUpdateClickListener;
    }

    /**
     * Serves both buttons. The confirm button calls the listener with args and then dismisses, but
     * only when a listener is set, so without one a confirm tap leaves the dialog open. Any other
     * view using this listener just dismisses.
     */
    private View.OnClickListener onDialogButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.common_action_dialog_layout_btn_request) {

                if (onSureActionExecuteDialogUpdateClickListener != null) {
                    onSureActionExecuteDialogUpdateClickListener.onClick(args);
                    dismiss();
                }

            } else {
                dismiss();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflated here rather than in a constructor, so contentView stays null until the dialog
        // is first shown.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.common_confirm_dialog, null);
        setContentView(contentView);

        Button btnDownLoad = (Button) contentView.findViewById(R.id.common_action_dialog_layout_btn_request);
        btnDownLoad.setOnClickListener(onDialogButtonClickListener);

        Button btnCancel = (Button) contentView.findViewById(R.id.common_action_dialog_layout_btn_cancel);
        btnCancel.setOnClickListener(onDialogButtonClickListener);

        setCanceledOnTouchOutside(true);

        //设置文字显示
        TextView tvContent = (TextView) contentView.findViewById(R.id.common_action_dialog_layout_tv_content);
        // Shows the hintContent from the three-argument constructor, or an empty string when the
        // one-argument constructor was used.
        tvContent.setText(hintContent);

        measureWindow();
    }

    /**
     * Changes the text only after onCreate has inflated the view. Earlier calls are dropped, and
     * the first show then displays hintContent instead.
     */
    public void setContent(String content) {

        if (contentView != null) {
            TextView tvContent = (TextView) contentView.findViewById(R.id.common_action_dialog_layout_tv_content);
            tvContent.setText(content);
        }

    }

    /**
     * Needs the dialog's window, so onCreate calls it after setContentView. The width is set to
     * the default display's pixel width so the dialog spans edge to edge; the height keeps its
     * layout value.
     */
    public void measureWindow() {

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();  // 获取屏幕宽、高用
        params.width = d.getWidth();//宽度与屏幕同宽

        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        dialogWindow.setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Returns null before the first show.
     */
    public View getView() {
        return contentView;
    }

    public interface OnSureActionExecuteDialogUpdateClickListener {

        void onClick(Object args);
    }

}
