/*
 * A centered confirmation dialog with a confirm button and a cancel button. Either button passes
 * the object set through setCallbackArgs to its listener and then dismisses. A static flag records
 * whether a dialog of this type was last shown or dismissed.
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

/**
 * 
 * @ClassName: CommonActionDialog
 * 
 * @Description: 公用执行提示框 
 */
public class CommonActionDialog extends Dialog {
	private Context mContext;
	private View contentView;
	
	public OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener;
	public OnCancelClickListener mOnCancelClickListener;
	/**
	 * Static and shared by every instance, so it reflects the most recent show or dismiss call on
	 * any of them.
	 */
	public static boolean isShowing = false;
	/**
	 * Handed back to both listeners without change; it is null if setCallbackArgs was never
	 * called.
	 */
	private Object args;
	
	public void setCallbackArgs(Object object){
		this.args = object;
	}
	
	
	
	public CommonActionDialog(Context context) {
		super(context, R.style.common_dialog_style);
		mContext = context;
	}
	
	public void setOnSureActionExecuteDialogUpdateClickListener(OnSureActionExecuteDialogUpdateClickListener onSureActionExecuteDialogUpdateClickListener){
		this.onSureActionExecuteDialogUpdateClickListener = onSureActionExecuteDialogUpdateClickListener;
	}
	
	public void setOnCancelClickListener(OnCancelClickListener mOnCancelClickListener){
		this.mOnCancelClickListener = mOnCancelClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.common_action_dialog_layout, null);
		setContentView(contentView);
		// contentView is created here, so setContent silently does nothing and hideCancelButton
		// throws if either is called before the dialog is shown.
		final Button btnDownLoad = (Button)contentView.findViewById(R.id.common_action_dialog_layout_btn_request);
		btnDownLoad.setOnClickListener(onDialogButtonClickListener);
		final Button btnCancel = (Button)contentView.findViewById(R.id.common_action_dialog_layout_btn_cancel);
		btnCancel.setOnClickListener(onDialogButtonClickListener);
		setCanceledOnTouchOutside(true);
		measureWindow();
	}
	
	/**
	 * 
	 * hideCancelButton:(隐藏取消按钮) 
	 */
	public void hideCancelButton(){
		// The divider line is hidden as well, leaving the confirm button by itself.
		contentView.findViewById(R.id.common_action_dialog_layout_btn_cancel).setVisibility(View.GONE);
		contentView.findViewById(R.id.common_action_dialog_layout_v_line).setVisibility(View.GONE);
	}
	
	
	/**
	 *
	 * setContent:(设置提示说明) 
	 * @param content
	 */
	public void setContent(String content){
		if (contentView != null) {
			final TextView tvContent = (TextView)contentView.findViewById(R.id.common_action_dialog_layout_tv_content);
			tvContent.setText(content);
		}
	}
	
	/**
	 * 
	 * measureWindow:(dialog的自适应) 
	 */
	public void measureWindow(){
		// The window is as wide as the default display in pixels and is centered. It is called at
		// the end of onCreate, after the content is set.
		final Window dialogWindow = getWindow();
		final WindowManager.LayoutParams params = dialogWindow.getAttributes();
		final WindowManager m = dialogWindow.getWindowManager();
		final Display d = m.getDefaultDisplay();
		params.width = d.getWidth();//设置窗口宽度充满全屏
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
	}
	
	@Override
	public void show() {
		super.show();
		isShowing = true;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		isShowing = false;
	}
	
	
	/**
	 * Any view id other than the confirm button's is treated as cancel. The listener runs before
	 * dismiss.
	 */
	private View.OnClickListener onDialogButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.common_action_dialog_layout_btn_request) {//确定
				if (onSureActionExecuteDialogUpdateClickListener != null) {
					onSureActionExecuteDialogUpdateClickListener.onClick(args);
				}
				dismiss();
			}else{//取消
				if (mOnCancelClickListener != null) 
					mOnCancelClickListener.onClick(args);
				dismiss();
			}
		}
	};
	
	
	public View getView(){
		return contentView;
	}
	
	/**
	 * 
	 * @ClassName: OnSureActionExecuteDialogUpdateClickListener
	 * 
	 * @Description:确定按钮点击事件
	 */
	public interface OnSureActionExecuteDialogUpdateClickListener{
		public void onClick(final Object args);
	}
	

	/**
	 * 
	 * @ClassName: OnCancelClickListener
	 * 
	 * @Description:  取消按钮点击回调
	 */
	public interface OnCancelClickListener{
		public void onClick(final Object args);
	}
}
