/*
 * Builds a chat reply bar with a text field, send and reject buttons, a quick-reply button, and a
 * switch between keyboard input and a voice button. The visible buttons depend on action, read
 * once from XML, where 3 and 4 select two arrangements and other values keep the layout defaults.
 * They also depend on serviceType, set later through setServiceType. A TextWatcher swaps send and
 * reject as the text turns empty or non-empty, and a shared click listener and onKeyDown move
 * between text and voice modes. Callers reach the child views through the getters to attach their
 * own handlers.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alderen.mobile.android.base.lib.R;

public class CusReplyEditText extends LinearLayout {
	/** 快捷回复按钮 **/
	private Button btnQuicklyReply;
	/** 语音按钮 **/
	private Button btnAudio;
	/** 发送按钮 **/
	private Button btnSend;
	/** 语音输入按钮 **/
	private ImageButton ibVoice;
	/** 键盘输入按钮 **/
	private ImageButton ibKeyBoard;
	/** 文本输入编辑框 **/
	private EditText etMessage;
	/** 结束服务按钮 **/
	private Button btnReject;
	/** 聊天编辑框底部背景 **/
	private RelativeLayout rlSendPanel;
	/** 行为：默认为0，3 为医生行为，4 为医生批量回复**/
	public int action;
	public int TYPE_ACTION_DOCTOR=3;
	public int TYPE_ACTION_DOCTOR_BATCH_REPLY=4;
	//上下文
	private Context mContext;
	private int serviceType;
	
	public CusReplyEditText(Context context) {
		this(context, null);
	}

	public CusReplyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		//加载中间文本框布局
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.cus_reply_edit_text_layout, this);
		initContrls(); 
		//区分用户端  还是医生端(区别在于按钮顺序以及显示与否 )
		if(attrs!=null){
			TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.CusChatEditText_Attrs);
			action=ta.getInteger(R.styleable.CusChatEditText_Attrs_cus_edittext_action,0);
			// Batch reply replaces send with a reject button labelled cancel and hides quick
			// reply.
			if(action==TYPE_ACTION_DOCTOR_BATCH_REPLY){
				ibVoice.setVisibility(View.VISIBLE);
				btnQuicklyReply.setVisibility(View.GONE);
				btnReject.setText(R.string.cancel);
				btnReject.setTextColor(mContext.getResources().getColor(R.color.doctor_primary_theme_color));
				btnReject.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.GONE);
			}else if(action==TYPE_ACTION_DOCTOR){
				ibVoice.setVisibility(View.VISIBLE);
				btnQuicklyReply.setVisibility(View.VISIBLE);
			}
			ta.recycle();
		}
		// Runs after initContrls because the watcher reads etMessage, which must be found first.
		init();
	}
	/**
	 * 设置服务类型 
	 * @param serviceType
	 */
	public void setServiceType(int serviceType){
		this.serviceType=serviceType;
		// Service types 1, 2 and 4 get the send button and every other value gets the reject
		// button; afterTextChanged makes the same split for action 3 when the text is empty, so
		// the two lists must be changed together.
		if(serviceType==4||serviceType==1||serviceType==2){
			btnSend.setVisibility(View.VISIBLE);
			btnReject.setVisibility(View.GONE);
		}else{
			btnSend.setVisibility(View.GONE);
			btnReject.setVisibility(View.VISIBLE);
		}
		invalidate();
	}
	public Button getBtnAudio() {
		return btnAudio;
	}

	public Button getBtnSend() {
		return btnSend;
	}

	public Button getBtnQuicklyReply() {
		return btnQuicklyReply;
	}

	public EditText getEtMessage() {
		return etMessage;
	}

	public Button getBtnReject() {
		return btnReject;
	}

	public ImageButton getIbVoice() {
		return ibVoice;
	}
	/**
	 * 设置回复相应是否可以点击
	 * @param bool
	 * @param editHint
	 */
	public void setEnable(boolean bool,String editHint){
		// Only these controls and the text field follow the flag; a null hint keeps the current
		// hint.
		btnSend.setEnabled(bool);
		ibVoice.setEnabled(bool);
		ibKeyBoard.setEnabled(bool);
		btnReject.setEnabled(bool);
		if(editHint!=null)
			etMessage.setHint(editHint); 
		etMessage.setEnabled(bool);
	}
	/** 初始化基本控件 **/
	private void initContrls() {
		rlSendPanel = (RelativeLayout) findViewById(R.id.cus_reply_edit_text_layout_rl_message_panel);
		btnQuicklyReply = (Button) findViewById(R.id.cus_reply_edit_text_layout_btn_quickly_reply);
		btnAudio = (Button) findViewById(R.id.cus_reply_edit_text_layout_btn_speak);
		btnSend = (Button) findViewById(R.id.cus_reply_edit_text_layout_btn_send);
		ibVoice = (ImageButton) findViewById(R.id.cus_reply_edit_text_layout_ib_voice);
		ibKeyBoard = (ImageButton) findViewById(R.id.cus_reply_edit_text_layout_ib_keyboard);
		btnReject = (Button) findViewById(R.id.cus_reply_edit_text_layout_btn_reject);
		etMessage = (EditText) findViewById(R.id.cus_reply_edit_text_layout_et_message);
		
		ibVoice.setOnClickListener(onClickListener);
		ibKeyBoard.setOnClickListener(onClickListener);
	}

	/** 初始化其他控件 或者事件 **/
	private void init() {
		etMessage.addTextChangedListener(mTextWatcher);
	}
	public ClapseSoftInputListener clapseSoftInputListener;
	public void setClapseSoftInputListener(ClapseSoftInputListener clapseSoftInputListener){
		this.clapseSoftInputListener=clapseSoftInputListener;
	}
	/** 文本输入监听 动态显示发送et是否显示文本以及发送按钮是否可用**/
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {; }
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {; }
		
		public void afterTextChanged(Editable s) {
		 
			// The text is trimmed, so text with only spaces counts as empty. E.g. with action 3,
			// serviceType 0 (the value before setServiceType) and cleared text, reject is shown;
			// with serviceType 2, send stays visible. Any action other than 3, batch reply
			// included, shows reject labelled cancel when the text is empty.
			String message = etMessage.getText().toString().trim();
			if (message.length() > 0) {
				if(action==TYPE_ACTION_DOCTOR){
					btnSend.setVisibility(View.VISIBLE);
					btnReject.setVisibility(View.GONE);
				}else{
					btnSend.setVisibility(View.VISIBLE);
					btnReject.setVisibility(View.GONE);
				}
			} else {
				if(action==TYPE_ACTION_DOCTOR){
					if(serviceType==4||serviceType==1||serviceType==2){
						btnSend.setVisibility(View.VISIBLE);
						btnReject.setVisibility(View.GONE);
					}else{
						btnSend.setVisibility(View.GONE);
						btnReject.setVisibility(View.VISIBLE);
					}
				}else{
					btnSend.setVisibility(View.GONE);
 					btnReject.setVisibility(View.VISIBLE); 
 					btnReject.setText(R.string.cancel);
				} 
 			}
		}
	};
	/** 键盘和语音按钮点击事件 **/
	private OnClickListener onClickListener = new OnClickListener() { 
		public void onClick(View v) {
			// Voice mode: the listener is asked to close before the text panel and quick reply are
			// hidden and the audio button is shown.
			if (v.getId() == R.id.cus_reply_edit_text_layout_ib_voice) {
				if (clapseSoftInputListener != null) { 
					clapseSoftInputListener.close();
				} 
				ibVoice.setVisibility(View.GONE);
				btnQuicklyReply.setVisibility(View.GONE);
				ibKeyBoard.setVisibility(View.VISIBLE);
				rlSendPanel.setVisibility(View.GONE);
				btnAudio.setVisibility(View.VISIBLE);
			}else if (v.getId() == R.id.cus_reply_edit_text_layout_ib_keyboard) {
				ibVoice.setVisibility(View.VISIBLE);
				// Batch reply never shows quick reply, so leaving voice mode does not bring it
				// back.
				if(action!=TYPE_ACTION_DOCTOR_BATCH_REPLY){
					btnQuicklyReply.setVisibility(View.VISIBLE);
				}
				ibKeyBoard.setVisibility(View.GONE);
				rlSendPanel.setVisibility(View.VISIBLE);
				btnAudio.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * 点击返回键的逻辑判断 ：语音输入状态下返回到文本输入状态
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes back only while the audio button is on screen and then returns to text input;
		// unlike the keyboard button, this path does not touch quick reply. In any other case it
		// returns false so the key is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK && btnAudio.isShown()) {
			if(btnAudio.isShown()){
				ibVoice.setVisibility(View.VISIBLE);
				ibKeyBoard.setVisibility(View.GONE);
				rlSendPanel.setVisibility(View.VISIBLE);
				btnAudio.setVisibility(View.GONE);
			}
			return true;
		}

		return false;
	}
	/**
	 * Called from the voice button click before voice mode is shown; the host decides what close
	 * does.
	 */
	public interface ClapseSoftInputListener{
		public void close();
	}
}
