/*
 * A version notice dialog that the user can leave only through its update button: the cancel
 * button is hidden, and neither touches outside nor the back key cancel it. The update click runs
 * the registered listener and then dismisses the dialog. Text is set through setContent once
 * onCreate has inflated the layout.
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

public class VersionInfoDialog extends Dialog {
	private View contentView;
	private Context mContext;
	public OnVersionInfoDialogUpdateClickListener versionInfoDialogUpdateClickListener;

	private View.OnClickListener onDialogButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a listener this branch does nothing, so the dialog stays open.
			if (v.getId() == R.id.version_info_dialog_layout_btn_request) {
				if (versionInfoDialogUpdateClickListener != null) {
					versionInfoDialogUpdateClickListener.onClick();
					dismiss();
				}
			} else {
				dismiss();
			}
		}
	};

	public void setOnVersionInfoDialogUpdateClickListener(OnVersionInfoDialogUpdateClickListener versionInfoDialogUpdateClickListener) {
		this.versionInfoDialogUpdateClickListener = versionInfoDialogUpdateClickListener;
	}

	public VersionInfoDialog(Context context) {
		super(context, R.style.common_dialog_style);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(R.layout.version_info_dialog_layout, null);
		setContentView(contentView);
		Button btnDownLoad = (Button) contentView.findViewById(R.id.version_info_dialog_layout_btn_request);
		btnDownLoad.setOnClickListener(onDialogButtonClickListener);
		Button btnCancel = (Button) contentView.findViewById(R.id.version_info_dialog_layout_btn_cancel);
		btnCancel.setOnClickListener(onDialogButtonClickListener);
		btnCancel.setVisibility(View.GONE);
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);

		measureWindow();
	}

	/**
	 * Does nothing before onCreate, because contentView is still null then. Literal backslash-n
	 * pairs in the text become line breaks, so the four characters a, backslash, n, b show as two
	 * lines.
	 */
	public void setContent(String content) {
		if (contentView != null) {
			TextView tvContent = (TextView) contentView.findViewById(R.id.version_info_dialog_layout_tv_content);
			content = content.replace("\\n", "\n");
			tvContent.setText(content);
		}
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

	@Override
	public void show() {
		super.show();
	}

	public View getView() {
		return contentView;
	}

	public interface OnVersionInfoDialogUpdateClickListener {
		public void onClick();
	}
}
