/*
 * Shows download progress as a bar and a percentage label in a dialog the user cannot cancel.
 * onCreate inflates the layout, looks up both views and stretches the window to the display width.
 * The getters and setters use those view fields. They only hold views after onCreate has run,
 * which happens when the dialog is first shown, so calls made before that find null.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.R;

public class DownLoadProgressDialog extends Dialog {

	private Context context;
	private View contentView;
	private ProgressBar mProgressBar;
	private TextView progressText;

	public DownLoadProgressDialog(Context context) {
		super(context, R.style.common_dialog_style);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fzzs_download_progerss_dialog_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.download_progressbar);
		progressText = (TextView) findViewById(R.id.download_percentage_text);
		// Neither the back key nor an outside touch closes the dialog, so the code that shows it
		// must also dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		measureWindow();
	}

	public void measureWindow() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
		// Only the width is changed, to the full display width. The height stays as the layout
		// defines it.
		params.width = d.getWidth() ;
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public TextView getProgressText() {
		return progressText;
	}

	/**
	 * The value goes straight to the ProgressBar, so its range follows the bar's maximum as set in
	 * the layout.
	 */
	public void setProgressPercentage(int percentage) {
		mProgressBar.setProgress(percentage);
	}

	/**
	 * The number is shown with a percent sign appended. For example, 45 becomes "45%".
	 */
	public void setProgressText(int percentageText) {
		progressText.setText(String.valueOf(percentageText) + "%");
	}

}
