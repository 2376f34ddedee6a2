/*
 * A focusable popup with like, comment and collection panels that all report to one click
 * listener, which tells them apart by view id. showPopupWindow toggles it open or shut beside an
 * anchor view, and setPraised switches the like label.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;

/**
 * 
 * @ClassName: CircleCommentWindow
 * 
 * @Description: 圈子评论见面点窗口 
 */
public class CircleCommentWindow extends PopupWindow {
	private Context mContext;
	/**
	 * Pixel width taken from a dimension resource. It sizes the window and sets the horizontal
	 * show offset.
	 */
	private int WINDOW_WIDTH;
	
	private TextView tvLike;
	private View root;
	
	public CircleCommentWindow(Context context,View.OnClickListener onClickListener) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.circle_comment_window_layout, null);
		WINDOW_WIDTH =  mContext.getResources().getDimensionPixelSize(R.dimen.circle_commentwindow_width);
		setContentView(root);
		setWidth(WINDOW_WIDTH);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// Color value 0 is a fully transparent background.
		final ColorDrawable dw = new ColorDrawable(0);
		setBackgroundDrawable(dw);
		tvLike = (TextView)root.findViewById(R.id.circle_comment_window_layout_tv_like);
		
		final View rlLikePanel = root.findViewById(R.id.circle_comment_window_layout_rl_like_panel);
		final View rlCommentPanel = root.findViewById(R.id.circle_comment_window_layout_rl_comment_panel);
		final View rlCollectionPanel = root.findViewById(R.id.circle_comment_window_layout_rl_collection_panel);
		
		rlLikePanel.setOnClickListener(onClickListener);
		rlCommentPanel.setOnClickListener(onClickListener);
		rlCollectionPanel.setOnClickListener(onClickListener);
	}
	
	/**
	 * 
	 * setPraised:(设置点赞状态) 
	 * @param hasPraised
	 */
	public void setPraised(boolean hasPraised){
		// Already praised shows the cancel label; otherwise it shows the like label.
		tvLike.setText(hasPraised ?  R.string.cancel : R.string.like);
	}
	
	/**
	 * 
	 * showPopupWindow:(显示评论框) 
	 * @param parent
	 */
	public void showPopupWindow(View parent){
		if (!isShowing()) {
			// For a width of 200 and an anchor height of 80, the offsets are x = -210 and y = -(80
			// + 20) = -100. This places the popup's right edge 10 pixels left of the anchor and
			// its top 20 pixels above the anchor's top. The division h/4 is integer division.
			int xOff = WINDOW_WIDTH + 10;
			showAsDropDown(parent, -xOff , -(parent.getHeight() + (parent.getHeight()/4)));
		}else{
			dismiss();
		}
	}
	

}
