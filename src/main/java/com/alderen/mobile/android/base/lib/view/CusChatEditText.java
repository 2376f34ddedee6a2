/*
 * A chat input bar that inflates its own layout and moves between a text mode, a voice mode with a
 * speak button, an emoji panel paged over five grids, and an extra-actions grid. The constructor
 * finds the controls, builds the emoji pages, reads the action attribute, and only then runs init,
 * so the add-panel adapter is created with the configured action. Opening the add grid, voice mode
 * or the emoji panel calls the optional soft-input callback and closes the other panels. Opening
 * either panel also puts the host's chat list into always-scroll transcript mode on the next
 * pre-draw. A text watcher trims leading blanks and swaps the send and add buttons depending on
 * whether the text is empty.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.adapter.ChatAddPanelAdapter;
import com.alderen.mobile.android.base.lib.adapter.EmojAdapter;
import com.alderen.mobile.android.base.lib.listener.EmojItemClickListener;
import com.alderen.mobile.android.base.lib.util.Expressions;

import java.util.ArrayList;

/**
 * 
 * 聊天编辑框
 */
public class CusChatEditText extends LinearLayout {
	private Button btnSend, btnAudio;
	private Button btnAdd;
	/**
	 * The click and back-key handlers always show one of these two buttons and hide the other.
	 */
	private ImageButton ibVoice, ibKeyBoard;
	private RelativeLayout rlSendPanel;// 发送面板（含键盘、话筒、表情）
	private View emojPanel;// 表情面板
	/**
	 * 动作,默认为默认，可以为1，即圈子评论
	 */
	public int action;
	public final static int DEFAULT_ACTION = 0;
	public final static int CIRCLE_COMMENT_ACTION = 1;
	public final static int BATCH_REPLY_ACTION = 2;
	private GridView gvAddPanel;
	private EditText etMessage;
	private CheckBox cbEmoj;

	/**
	 * The list is used only by the one-shot pre-draw callbacks that run after the add grid or
	 * emoji panel opens. Until it is set, those callbacks change nothing.
	 */
	public void setListView(ListView listview) {
		this.listview = listview;
	}

	public Button getBtnAudio() {
		return btnAudio;
	}

	public Button getBtnSend() {
		return btnSend;
	}

	public EditText getEtMessage() {
		return etMessage;
	}

	public CheckBox getCbEmoj() {
		return cbEmoj;
	}

	// 表情TAB
	private View vPage0, vPage1, vPage2, vPage3, vPage4;

	// 表情viewpager
	private ViewPager viewPager;
	private Context mContext;

	public CusChatEditText(Context context) {
		// With null attributes, action stays 0 and the send button keeps the background from the
		// layout.
		this(context, null);
	}

	private ChatAddPanelAdapter chatAddPanelAdapter;

	/**
	 * Order matters here: initViewPager needs viewPager and etMessage from initContrls, and init
	 * must come after the attribute read so ChatAddPanelAdapter receives the real action.
	 */
	public CusChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cus_chat_edit_text_layout, this);
		initContrls();
		initViewPager();
		if (attrs != null) {
			final TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CusChatEditText_Attrs);
			action = a.getInteger(
					R.styleable.CusChatEditText_Attrs_cus_edittext_action, 0);
			// Circle-comment mode hides the voice and add buttons and shows send from the start.
			if (action == CusChatEditText.CIRCLE_COMMENT_ACTION) {
				ibVoice.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnSend.setVisibility(View.VISIBLE);
			}
			// When the attribute is absent, common_green_btn_selector is used.
			int bg_id = a.getResourceId(
					R.styleable.CusChatEditText_Attrs_button_bg, R.drawable.common_green_btn_selector);
			btnSend.setBackgroundResource(bg_id);
			a.recycle();
		}
		init();
	}

	/**
	 * The host implements this to hide the soft keyboard. It is called before the add grid, voice
	 * mode or emoji panel opens.
	 */
	public interface ClapseSoftInputListener {
		public void close();
	}

	/**
	 * Enables or disables every input control together. A null hint keeps the current one. Panels
	 * that are already open stay as they are.
	 */
	public void setEnable(boolean yes, String enter_desc) {
		btnSend.setEnabled(yes);
		btnAdd.setEnabled(yes);
		ibVoice.setEnabled(yes);
		ibKeyBoard.setEnabled(yes);
		cbEmoj.setEnabled(yes);
		if (enter_desc != null) {
			etMessage.setHint(enter_desc);
		}
		etMessage.setEnabled(yes);
	}

	/**
	 * Null means no keyboard collapse is requested. It is also set through
	 * setClapseSoftInputListener.
	 */
	public ClapseSoftInputListener clapseSoftInputListener;

	/**
	 * 初始化各个控件
	 */
	private void initContrls() {
		rlSendPanel = (RelativeLayout) this
				.findViewById(R.id.cus_chat_edit_text_layout_rl_message_panel);
		emojPanel = this
				.findViewById(R.id.cus_chat_edit_text_layout_i_emoj_panel);
		btnAudio = (Button) findViewById(R.id.cus_chat_edit_text_layout_btn_speak);
		vPage0 = findViewById(R.id.i_chat_emoj_panel_layout_v_emoj_page0);
		vPage1 = findViewById(R.id.i_chat_emoj_panel_layout_v_emoj_page1);
		vPage2 = findViewById(R.id.i_chat_emoj_panel_layout_v_emoj_page2);
		vPage3 = findViewById(R.id.i_chat_emoj_panel_layout_v_emoj_page3);
		vPage4 = findViewById(R.id.i_chat_emoj_panel_layout_v_emoj_page4);
		viewPager = (ViewPager) findViewById(R.id.i_chat_emoj_panel_layout_viewpager);
		btnSend = (Button) findViewById(R.id.cus_chat_edit_text_layout_btn_send);
		btnAdd = (Button) findViewById(R.id.cus_chat_edit_text_layout_btn_add);
		ibVoice = (ImageButton) findViewById(R.id.cus_chat_edit_text_layout_ib_voice);
		ibKeyBoard = (ImageButton) findViewById(R.id.cus_chat_edit_text_layout_ib_keyboard);
		cbEmoj = (CheckBox) findViewById(R.id.cus_chat_edit_text_layout_cb_emoj);
		gvAddPanel = (GridView) findViewById(R.id.chat_layout_gv_add);
		etMessage = (EditText) findViewById(R.id.cus_chat_edit_text_layout_et_message);
		// Only these three get the shared click listener. btnSend and btnAudio are left to the
		// host through getBtnSend and getBtnAudio.
		btnAdd.setOnClickListener(onClickListener);
		ibVoice.setOnClickListener(onClickListener);
		ibKeyBoard.setOnClickListener(onClickListener);
	}

	/**
	 * 初始化数据
	 */
	private void init() {
		// If the adapter cannot be built, the failure is logged and the add grid stays without an
		// adapter.
		try {
			chatAddPanelAdapter = new ChatAddPanelAdapter(mContext, action);
			gvAddPanel.setAdapter(chatAddPanelAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		etMessage.addTextChangedListener(mTextWatcher);
		// A touch on the field closes the add grid and unchecks the emoji box, which hides the
		// emoji panel through the checked listener. Returning false lets the EditText still handle
		// the touch.
		etMessage.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gvAddPanel.isShown()) {
					gvAddPanel.setVisibility((View.GONE));
				}
				if (cbEmoj.isChecked()) {
					cbEmoj.setChecked(false);
				}
				return false;
			}
		});
		cbEmoj.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * 初始化表情viewpager
	 */
	private void initViewPager() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Grid order 0 to 4 must match the vPage0 to vPage4 indicators that onPageSelected
		// highlights.
		grids = new ArrayList<GridView>();
		GridView gv0 = createEmojPanel(Expressions.expressionImgs0,
				Expressions.expressionImgNames0);
		grids.add(gv0);
		GridView gv1 = createEmojPanel(Expressions.expressionImgs1,
				Expressions.expressionImgNames1);
		grids.add(gv1);
		GridView gv2 = createEmojPanel(Expressions.expressionImgs2,
				Expressions.expressionImgNames2);
		grids.add(gv2);
		GridView gv3 = createEmojPanel(Expressions.expressionImgs3,
				Expressions.expressionImgNames3);
		grids.add(gv3);
		GridView gv4 = createEmojPanel(Expressions.expressionImgs4,
				Expressions.expressionImgNames4);
		grids.add(gv4);
		// Set only after grids is filled, because getCount reads grids.size().
		viewPager.setAdapter(mPagerAdapter);
		viewPager.setOnPageChangeListener(onPageChangeListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Add button: returns to text mode, collapses the keyboard, closes the emoji panel,
			// then toggles the add grid.
			if (v.getId() == R.id.cus_chat_edit_text_layout_btn_add) {
				ibVoice.setVisibility(View.VISIBLE);
				ibKeyBoard.setVisibility(View.GONE);
				rlSendPanel.setVisibility(View.VISIBLE);
				btnAudio.setVisibility(View.GONE);

				if (clapseSoftInputListener != null) {
					clapseSoftInputListener.close();
				}
				cbEmoj.setChecked(false);
				// isShown is also false when an ancestor is hidden, so in that state the click
				// always makes the grid VISIBLE.
				gvAddPanel
						.setVisibility(!gvAddPanel.isShown() ? View.VISIBLE
								: View.GONE);
				// Each click registers a pre-draw listener that removes itself after its first
				// run. Always-scroll keeps the chat list pinned to the bottom while
				// the panel changes the layout. Errors, including an unset list, are ignored, and
				// returning true lets the draw proceed.
				gvAddPanel.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							public boolean onPreDraw() {
								gvAddPanel.getViewTreeObserver().removeOnPreDrawListener(this);
								try {
									listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
								} catch (Exception e) {
								}
								return true;
							}
						});

			} else if (v.getId() == R.id.cus_chat_edit_text_layout_ib_voice) {
				if (clapseSoftInputListener != null) {
					clapseSoftInputListener.close();
				}
				ibVoice.setVisibility(View.GONE);
				ibKeyBoard.setVisibility(View.VISIBLE);
				rlSendPanel.setVisibility(View.GONE);
				btnAudio.setVisibility(View.VISIBLE);
				gvAddPanel.setVisibility(View.GONE);
				cbEmoj.setChecked(false);
			} else if (v.getId() == R.id.cus_chat_edit_text_layout_ib_keyboard) {
				ibVoice.setVisibility(View.VISIBLE);
				ibKeyBoard.setVisibility(View.GONE);
				rlSendPanel.setVisibility(View.VISIBLE);
				btnAudio.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 是否允许在文本变化时重设内容（重设时置为false，防止重复触发）
	 */
	boolean isOpenEditMode = true;
	private ListView listview;

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = etMessage.getText().toString();
			String content = text.trim();
			// startsWith fails only when the text begins with whitespace before its first
			// non-blank character.
			if (isOpenEditMode && content.length() > 0 && !text.startsWith(content)) {
				// An edit that leaves blanks before non-blank text strips the outer whitespace and
				// puts the cursor at the end. For example, "  hi " becomes "hi" with the cursor at
				// 2, while "hi " is kept so the next word can follow. All-blank text is left as
				// typed, but counts as empty.
				isOpenEditMode = false;
				etMessage.setText(content);
				etMessage.setSelection(etMessage.getText().toString().length());
				isOpenEditMode = true;
			}
			// In circle-comment mode the buttons set in the constructor stay fixed, so send is
			// never hidden by typing.
			if (action == CusChatEditText.CIRCLE_COMMENT_ACTION) {
				return;
			}
			// The test uses the trimmed content, so text made only of blanks shows the add button,
			// not send.
			if (content.length() > 0) {
				btnSend.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.GONE);
			} else {
				btnSend.setVisibility(View.GONE);
				btnAdd.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * 勾选情表按钮事件
	 */
	protected CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Collapses the keyboard and closes the add grid before showing emoji, so only one
			// panel is open.
			if (isChecked) {
				if (clapseSoftInputListener != null) {
					clapseSoftInputListener.close();
				}
				if (gvAddPanel.isShown()) {
					gvAddPanel.setVisibility(View.GONE);
				}
				// 显示表情框
				emojPanel.setVisibility(View.VISIBLE);
				// This is the same one-shot pre-draw pattern as the add button. It keeps the chat
				// list pinned to the bottom while the emoji panel takes space.
				emojPanel.getViewTreeObserver().addOnPreDrawListener(
						new ViewTreeObserver.OnPreDrawListener() {
							public boolean onPreDraw() {
								emojPanel.getViewTreeObserver().removeOnPreDrawListener(this);
								try {
									listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
								} catch (Exception e) {

								}
								return true;
							}
						});
			} else {
				// 隐藏表情框
				emojPanel.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Pages are the prebuilt grids, held in grids for the widget's whole life. instantiateItem
	 * adds and returns the grid itself, so the identity check in isViewFromObject matches.
	 * destroyItem only detaches it, so the same instance is added again later.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		/**
		 * 
		 * arg0:页面view,arg1:instantiateItem返回的对象
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * View总数
		 */
		@Override
		public int getCount() {
			return grids.size();
		}

		/**
		 * 初始化 position:当前需要显示的第几个页卡
		 */		
		@Override
		public Object instantiateItem(View container, int position) {			
			ViewPager pViewPager = ((ViewPager) container);
			pViewPager.addView(grids.get(position));
			return grids.get(position);
		}

		/**
		 * 销毁 position:当前需要显示的第几个页卡
		 */		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(grids.get(position));
		}

	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Marks the selected page's indicator as focused and the other four as unfocused. A
			// position outside 0 to 4 leaves all indicators unchanged.
			switch (position) {
			case 0:
				vPage0.setBackgroundResource(R.drawable.page_focused);
				vPage1.setBackgroundResource(R.drawable.page_unfocused);
				vPage2.setBackgroundResource(R.drawable.page_unfocused);
				vPage3.setBackgroundResource(R.drawable.page_unfocused);
				vPage4.setBackgroundResource(R.drawable.page_unfocused);
				break;
			case 1:
				vPage1.setBackgroundResource(R.drawable.page_focused);
				vPage0.setBackgroundResource(R.drawable.page_unfocused);
				vPage2.setBackgroundResource(R.drawable.page_unfocused);
				vPage3.setBackgroundResource(R.drawable.page_unfocused);
				vPage4.setBackgroundResource(R.drawable.page_unfocused);
				break;
			case 2:
				vPage2.setBackgroundResource(R.drawable.page_focused);
				vPage1.setBackgroundResource(R.drawable.page_unfocused);
				vPage0.setBackgroundResource(R.drawable.page_unfocused);
				vPage3.setBackgroundResource(R.drawable.page_unfocused);
				vPage4.setBackgroundResource(R.drawable.page_unfocused);
				break;
			case 3:
				vPage3.setBackgroundResource(R.drawable.page_focused);
				vPage4.setBackgroundResource(R.drawable.page_unfocused);
				vPage2.setBackgroundResource(R.drawable.page_unfocused);
				vPage1.setBackgroundResource(R.drawable.page_unfocused);
				vPage0.setBackgroundResource(R.drawable.page_unfocused);
				break;
			case 4:
				vPage4.setBackgroundResource(R.drawable.page_focused);
				vPage3.setBackgroundResource(R.drawable.page_unfocused);
				vPage2.setBackgroundResource(R.drawable.page_unfocused);
				vPage1.setBackgroundResource(R.drawable.page_unfocused);
				vPage0.setBackgroundResource(R.drawable.page_unfocused);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Filled once in initViewPager, one grid for each expression set.
	 */
	private ArrayList<GridView> grids;
	private int viewPageHeight = 0;

	/**
	 * 创建表情面板
	 */
	private GridView createEmojPanel(int[] expressionImages,
			String[] expressionImageNames) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		GridView gv = (GridView) mInflater.inflate(
				R.layout.chat_emoj_grid_layout, null);
		EmojAdapter emojAdapter = new EmojAdapter(mContext, expressionImages);
		gv.setAdapter(emojAdapter);
		gv.setOnItemClickListener(new EmojItemClickListener(mContext,
				expressionImages, expressionImageNames, etMessage));
		return gv;
	}

	public void setClapseSoftInputListener(
			ClapseSoftInputListener clapseSoftInputListener) {
		this.clapseSoftInputListener = clapseSoftInputListener;
	}

	/**
	 * A single back press closes whichever panels are open and leaves voice mode, then returns
	 * true to consume the key. Other keys, or back when nothing is open, return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (emojPanel.isShown() || gvAddPanel.isShown() || btnAudio
						.isShown())) {
			// Unchecking the box also triggers the checked listener, which hides the panel again
			// without effect.
			if (emojPanel.isShown()) {
				emojPanel.setVisibility(View.GONE);
				cbEmoj.setChecked(false);
			}
			if (gvAddPanel.isShown()) {
				gvAddPanel.setVisibility(View.GONE);
			}
			if (btnAudio.isShown()) {
				ibVoice.setVisibility(View.VISIBLE);
				ibKeyBoard.setVisibility(View.GONE);
				rlSendPanel.setVisibility(View.VISIBLE);
				btnAudio.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}
}
