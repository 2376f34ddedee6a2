/*
 * Shows a full-width dialog pinned to the bottom of the screen that wraps a CusChatEditText chat
 * input. The send button reports clicks to the listener given to the constructor, and callers read
 * the typed text with getCommentText. The soft keyboard is hidden on dismiss and whenever the
 * input widget requests it. Key presses go to the input widget first.
 */
package com.alderen.mobile.android.base.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alderen.mobile.android.base.lib.R;

/**
 * 
 * @ClassName: CircleCommentDialog
 * 
 * @Description: 圈子评论dialog
 */
public class CircleCommentDialog extends Dialog {
	
	/**
	 * Inflated in the constructor but only attached as the content view in onCreate.
	 */
	private View root;//根布局 
	private Context mContext;//上下文
	private CusChatEditText cusComment;//聊天评论
	private EditText etComment;//正文
	/**
	 * Only the listener constructor sets this. With the theme constructor it stays null, so the
	 * send button gets no click listener.
	 */
	private View.OnClickListener onClickListener;	
	public CircleCommentDialog(Context context,View.OnClickListener onClickListener) {
		super(context, R.style.CircleCommentDialog_style);
		mContext = context;
		root = LayoutInflater.from(getContext()).inflate(R.layout.circle_comment_dialog_layout, null);
		this.onClickListener = onClickListener;
	}
	
	public CircleCommentDialog(Context context, int theme) {
		super(context, theme);
		root = LayoutInflater.from(getContext()).inflate(R.layout.circle_comment_dialog_layout, null);
		mContext = context;
	}
	
	/**
	 * 
	 * clapseSoftInputMethod:(关闭软键盘)
	 */
	public void clapseSoftInputMethod() {
		// If nothing has focus, getCurrentFocus returns null. The exception that follows is caught
		// and printed, and the keyboard stays as it is.
		try {
			final InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(root);
		cusComment = (CusChatEditText)findViewById(R.id.circle_comment_dialog_layout_cus_comment);
		// etComment and cusComment exist only after onCreate, so getCommentText throws and the
		// getters return null until the dialog has been shown.
		etComment = cusComment.getEtMessage();
		cusComment.getBtnSend().setOnClickListener(onClickListener);
		cusComment.getBtnSend().setBackgroundResource(R.drawable.common_theme_btn_selector);
		cusComment.setClapseSoftInputListener(new CusChatEditText.ClapseSoftInputListener() {
			@Override
			public void close() {
				clapseSoftInputMethod();
			}
		});
		
		
		
		//设置为底部布局
		final Window dialogWindow = getWindow();
		final WindowManager.LayoutParams params = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setBackgroundDrawable(null);
		final WindowManager m = dialogWindow.getWindowManager();
		final Display d = m.getDefaultDisplay();
		// The width comes from the default display in pixels, for example 1080 on a
		// 1080-pixel-wide screen. The same value is applied to the content view and the window so
		// the layout fills the screen width.
		root.setLayoutParams(new FrameLayout.LayoutParams(d.getWidth(), LayoutParams.WRAP_CONTENT));
		params.width = d.getWidth();//设置窗口宽度充满全屏
		dialogWindow.setAttributes(params);
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * 
	 * getCusComment:(获取聊天输入控件) 
	 * @return
	 */
	public CusChatEditText getCusComment(){
		return cusComment;
	}
	
	/**
	 * 
	 * getCommentText:(获取评论内容) 
	 * @return
	 */
	public String getCommentText(){
		// Trimmed, so input made only of spaces comes back as an empty string.
		return etComment.getText().toString().trim();
	}
	
	/**
	 * 
	 * getEtComent:(获取评论输入) 
	 * @return
	 */
	public EditText getEtComent(){
		return etComment;
	}
	
	
	@Override
	public void dismiss() {
		final InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		final View focusView = getCurrentFocus();
		// Checking for a null focus avoids the exception that clapseSoftInputMethod relies on
		// catching.
		if (inputMethodManager.isActive() && focusView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the input widget consumes never reaches the dialog. Only an unconsumed back key
		// falls through to Dialog's handling, and any other unconsumed key returns false.
		boolean result = cusComment.onKeyDown(keyCode, event);
		if (!result && keyCode == KeyEvent.KEYCODE_BACK) 
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
}
