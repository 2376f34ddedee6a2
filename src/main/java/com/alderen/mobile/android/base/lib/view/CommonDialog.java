/*
 * A list dialog whose first entry reuses the TextView already in its layout. Later entries are
 * inflated and appended to the root layout. Each entry is tagged with its index, and a click
 * dismisses the dialog and reports that index to CommonDialogItemListener. The action value is
 * only stored so callers can read it back with getAction.
 */
package com.alderen.mobile.android.base.lib.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

/**
 * 
 * @ClassName: CommonDialog
 * 
 * @Description: 公用Dialog 
 */
@SuppressLint("NewApi") 
public class CommonDialog extends Dialog {

	private Context mContext;//上下文
	private String[] items;//列表项
	private View contentView;//根布局
	private TextView tvTitle;//标题
	private View vTitleLine;//标题下方的分割线
	private TextView tvFirstItem;
	private LinearLayout root;//根布局
	/**
	 * Not used in the dialog's own logic. It is returned as is by getAction.
	 */
	private int action;//调用的时候传入的参数
	
	/**
	 * CommonDialogItemListener:(列表项点击回调接口)
	 */
	public CommonDialogItemListener listener; 
	
	public void setCommonDialogItemListener(CommonDialogItemListener listener){
		this.listener = listener;
	}
	
	public CommonDialog(Context context , int action , String[] items) {
		super(context, R.style.common_dialog_style);
		this.action = action;
		this.items = items;
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.common_dialog_layout, null);
		setContentView(contentView);
		tvTitle = (TextView)contentView.findViewById(R.id.common_dialog_layout_tv_title);
		vTitleLine = (View)contentView.findViewById(R.id.common_dialog_layout_v_title_line);
		tvFirstItem = (TextView)contentView.findViewById(R.id.common_dialog_layout_tv_first_item);
		root = (LinearLayout)contentView.findViewById(R.id.common_dialog_layout_rl_root);

		// With null or empty items nothing is bound, and the first item keeps whatever text the
		// layout gives it.
		if (items != null && items.length > 0) {
			init();
		}
		setCanceledOnTouchOutside(true);
		measureWindow();
	}
	
	
	/**
	 * 
	 * measureWindow:(dialog的自适应) 
	 */
	public void measureWindow(){
		final Window dialogWindow = getWindow();
		final WindowManager.LayoutParams params = dialogWindow.getAttributes();
		final WindowManager m = dialogWindow.getWindowManager();
		final Display d = m.getDefaultDisplay();
		params.width = d.getWidth();//设置窗口宽度充满全屏
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(params);
	}
	
	private void init() {
		// With items {"A","B","C"}, A goes into tvFirstItem with tag 0. B and C are inflated with
		// tags 1 and 2 and appended, in order, after root's existing children.
		for (int i = 0; i < items.length; i++) {
			if (i == 0) {//首项view为原本布局中的view
				tvFirstItem.setText(items[i]);
				tvFirstItem.setTag(i);
				tvFirstItem.setOnClickListener(onClickListener);
			}else{//从第2项查询动态添加列表项
				if (i > 0 ) {
					final View itemView = LayoutInflater.from(mContext).inflate(R.layout.common_dialog_item_layout, null);
					final TextView tvItem = (TextView) itemView.findViewById(R.id.common_dialog_item_layout_tv_item);
					tvItem.setTag(i);
					tvItem.setOnClickListener(onClickListener);
					tvItem.setText(items[i]);
					root.addView(itemView);
				}
			}
		}
	}
	
	
	/**
	 * 
	 * hideTitle:(隐藏标题) 
	 */
	public void hideTitle(){
		// The view references are set in onCreate, so this method, setTitle and getTitleView only
		// work on a dialog that has been shown.
		tvTitle.setVisibility(View.GONE);
		vTitleLine.setVisibility(View.GONE);
	}
	
	/**
	 * 
	 * setTitle:(设置标题) 
	 * @param title
	 */
	public void setTitle(String title){
		// A String argument resolves to this overload rather than Dialog.setTitle(CharSequence).
		// It changes the layout's title text, not the window title.
		tvTitle.setText(title);
	}
	
	/**
	 * 
	 * getTitleView:(得到标题view) 
	 * @return
	 */
	public TextView getTitleView(){
		return tvTitle;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is already dismissed by the time back runs. The tag is the Integer index
			// set in init.
			dismiss();
			final int position = (Integer)v.getTag();
			if (listener != null) {
				listener.back(position);
			}
		}
	};
	
	@Override
	public void show() {
		super.show();
	}
	
	public View getView(){
		return contentView;
	}
	
	public int getAction(){
		return action;
	}
	
	/**
	 * 
	 * CommonDialogItemListener:(列表项点击回调接口)
	 */
	public interface CommonDialogItemListener{
		public void back(int position);
	}

}
