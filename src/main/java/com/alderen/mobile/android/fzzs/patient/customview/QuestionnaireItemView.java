/*
 * Renders one questionnaire question as a card that lets an author edit its title and options, or
 * lets a respondent answer it. Every change is written straight back into the shared
 * QuestionnaireItemEntity. The static getView binds or rebinds a card to an entity: it resizes the
 * inner NQuestionItemView rows to match the entity's content and restores check icons from its
 * stored values. The card and its rows share the entity, the two mode flags and checkMap, which in
 * answer mode tracks whether each option's icon shows as selected. The move and delete buttons
 * edit the question list owned by the NQuestionAdapter behind the parent list view, then ask it to
 * refresh.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CommonActionDialog;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.adapter.NQuestionAdapter;
import com.alderen.mobile.android.fzzs.patient.entity.QuestionnaireItemEntity;
import com.alderen.mobile.android.lib.util.ViewUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QuestionnaireItemView extends RelativeLayout {
	public Context context;
	/**
	 * Each rebind through getView overwrites entity, position, isEditMode and canAnswer, so these
	 * describe the entity currently shown.
	 */
	public QuestionnaireItemEntity entity;
	public boolean isEditMode;
	/**
	 * The constructor does not assign this directly; it gets its value when the constructor calls
	 * getView.
	 */
	public boolean canAnswer;
	/**
	 * Index of this question in the adapter's question list; the number label shows position + 1
	 * and the move and delete buttons index that list with it.
	 */
	public int position;

	// 焦点处理
	public int focusPosition = -1;
	/**
	 * Caret offset inside the field that last gained focus; focusPosition beside it is 0 for the
	 * title and option index + 1 for an option row.
	 */
	public int focusSelection = -1;
	/**
	 * Maps each option row's check icon to whether it shows as selected; getView replaces it on
	 * every rebind, and the rows' initView refills it, in answer mode only, for choice questions.
	 */
	public Map<ImageView, Boolean> checkMap = new HashMap<ImageView, Boolean>();

	// 题目问题部分
	public LinearLayout questionLayout;
	public View vClick;

	// 编辑状态下的题目问题部分
	public RelativeLayout controlLayout;
	public Button btnUp;
	public Button btnDown;
	public Button btnDelete;
	public TextView tvNumber;
	public EditText etTitle;
	public LinearLayout questionListLayout;
	public Button btnAddQuestionItem;

	/**
	 * Order matters: findView must run before getView touches the child views. Because getView
	 * receives this view with the same entity, its type comparison is true, so it does not rewire
	 * row listeners here; new rows wire their own in their constructors.
	 */
	public QuestionnaireItemView(Context context, int position, QuestionnaireItemEntity entity, boolean isEditMode, boolean canAnswer) {
		super(context);
		this.context = context;
		this.position = position;
		this.entity = entity;
		this.isEditMode = isEditMode;
		// Inflates with this card as root, so the layout's children are attached directly to it.
		View.inflate(context, R.layout.n_question_layout, this);
		this.findView();
		QuestionnaireItemView.getView(context, position, this, entity, isEditMode, canAnswer);
		this.setListener();
	}

	/**
	 * 实例化控件
	 */
	private void findView() {
		this.questionLayout = (LinearLayout) this.findViewById(R.id.n_question_layout_container);
		this.vClick = this.findViewById(R.id.n_question_layout_v_click);

		// The control bar, number, title, option list and add button are all looked up inside the
		// question container.
		this.controlLayout = (RelativeLayout) this.questionLayout.findViewById(R.id.n_question_layout_rl_control_layout);
		this.btnUp = (Button) this.controlLayout.findViewById(R.id.n_question_layout_rl_control_layout_btn_up);
		this.btnDown = (Button) this.controlLayout.findViewById(R.id.n_question_layout_rl_control_layout_btn_down);
		this.btnDelete = (Button) this.controlLayout.findViewById(R.id.n_question_layout_rl_control_layout_btn_delete);
		this.tvNumber = (TextView) this.questionLayout.findViewById(R.id.n_quesiton_layout_tv_number);
		this.etTitle = (EditText) this.questionLayout.findViewById(R.id.n_question_layout_et_title);
		this.questionListLayout = (LinearLayout) this.questionLayout.findViewById(R.id.n_question_layout_ll_item);
		this.btnAddQuestionItem = (Button) this.questionLayout.findViewById(R.id.n_question_layout_btn_item);
	}

	/**
	 * 根据当前状态初始化控件值
	 */
	private void initView() {
		// In answer mode the vClick overlay is shown only when answering is not allowed; its touch
		// listener then consumes every touch, so the controls underneath cannot react.
		if (!this.isEditMode) {
			this.controlLayout.setVisibility(View.GONE);
			this.questionLayout.setBackgroundResource(R.drawable.n_question_focused_shape);
			this.vClick.setVisibility(this.canAnswer ? View.GONE : View.VISIBLE);
			this.btnAddQuestionItem.setVisibility(View.GONE);
			this.etTitle.setEnabled(false);
			this.etTitle.setBackgroundResource(0);
			// Title and number sizes come from converting 6 dip to pixels, so they scale with
			// screen density.
			this.etTitle.setTextSize(ViewUtil.dipToPx(this.context, 6));
			this.etTitle.setPadding(0, 0, 0, ViewUtil.dipToPx(this.context, 6));
			this.tvNumber.setTextSize(ViewUtil.dipToPx(this.context, 6));
		}  else {
			this.controlLayout.setVisibility(View.VISIBLE);
			this.questionLayout.setBackgroundResource(R.drawable.n_question_unfocused_shape);
			this.vClick.setVisibility(View.GONE);
			// 只有选择题可以添加选项
			switch (this.entity.getType()) {
			case 1:
				this.btnAddQuestionItem.setVisibility(View.GONE);
				break;
			case 2:
			case 3:
				this.btnAddQuestionItem.setVisibility(View.VISIBLE);
				break;
			// Unknown types also get no add button.
			default:
				this.btnAddQuestionItem.setVisibility(View.GONE);
			}
			this.etTitle.setEnabled(true);
			this.etTitle.setBackgroundResource(R.drawable.n_question_edit_shape);
		}
	}

	/**
	 * 设置事件
	 */
	private void setListener() {
		// Called only from the constructor, so a later switch of isEditMode through getView does
		// not rewire these outer listeners.
		if (this.isEditMode) {
			this.btnAddQuestionItem.setOnClickListener(this.addQuestionListener);
			this.etTitle.setOnFocusChangeListener(this.titleEditListener);
			this.etTitle.addTextChangedListener(this.titleEditWatcher);
			this.btnUp.setOnClickListener(this.controlClickListener);
			this.btnDown.setOnClickListener(this.controlClickListener);
			this.btnDelete.setOnClickListener(this.controlClickListener);
		} else {
			// In answer mode only the overlay gets a listener; the title and control buttons stay
			// without handlers.
			this.vClick.setOnTouchListener(this.clickLayerListener);
		}
	}

	/**
	 * Rebinds a possibly recycled card to an entity and returns that same view; nothing happens
	 * when either argument is null.
	 */
	@SuppressLint("NewApi")
	public static QuestionnaireItemView getView(Context context, int position, QuestionnaireItemView view, QuestionnaireItemEntity entity,
			boolean isEditMode, boolean canAnswer) {
		if (view != null && entity != null) {
			// Reads the old entity's type before it is replaced; a change of type means existing
			// rows must rewire their listeners further down.
			boolean isSameType = view.entity.getType() == entity.getType();
			view.entity = entity;
			view.position = position;
			view.isEditMode = isEditMode;
			view.canAnswer = canAnswer;
			// The transition is saved and removed so the row additions and removals below happen
			// without animation; it is restored at the end.
			LayoutTransition layoutTransition = view.questionListLayout.getLayoutTransition();
			view.questionListLayout.setLayoutTransition(null);
			// A free-text question drops all rows, so the resize below rebuilds them from content.
			if (entity.getType() == 1) {
				view.questionListLayout.removeAllViews();
			}
			int viewCount = view.questionListLayout.getChildCount();
			int questionCount = view.entity.getContent().size();
			// Example: 2 rows for 4 options gives minus = -2, so rows for indexes 2 and 3 are
			// appended; 5 rows for 3 options gives 2, so the last two rows are removed from the
			// end.
			int minus = viewCount - questionCount;
			if (minus < 0) {
				for (int i = 0; i < -minus; i++) {
					// Row constructors read this view's entity and mode flags, which were already
					// updated above.
					NQuestionItemView itemView = view.new NQuestionItemView(context, viewCount + i);
					view.questionListLayout.addView(itemView);
				}
			} else {
				for (int i = 0; i < minus; i++) {
					view.questionListLayout.removeViewAt(viewCount - i - 1);
				}
			}
			// Must be replaced before the rows' initView runs, because that initView refills it
			// from the entity's values.
			view.checkMap = new HashMap<ImageView, Boolean>();
			view.initView();
			// Focus is cleared before setText because titleEditWatcher writes only while the title
			// is focused; otherwise the bound text, or its HTML form, would be copied back into
			// the entity.
			view.etTitle.clearFocus();
			if (isEditMode) {
				view.etTitle.setText(entity.getTitle());
			} else {
				// In answer mode the title is shown as HTML: line breaks become <br>, and the type
				// name follows in grey parentheses. A null title becomes an empty string.
				String s = String.format("%s <font color='#808080'>(%s)</font>",
						entity.getTitle() == null ? "" : entity.getTitle().replaceAll("\n", "<br>"), QuestionnaireItemEntity.getTypeString(entity
								.getType()));
				view.etTitle.setText(Html.fromHtml(s));
			}
			// Example: position 0 is labelled "1.".
			view.tvNumber.setText((position + 1) + ".");
			if (entity.getType() != 1) {
				List<String> content = entity.getContent();
				// There is one row per content entry, because the resize above matched the row
				// count to the content size.
				for (int i = 0; i < content.size(); i++) {
					NQuestionItemView itemView = (NQuestionItemView) view.questionListLayout.getChildAt(i);
					itemView.initView();
					if (!isSameType) {
						itemView.setListener();
					}
					// Same reason as for the title: the row's edit watcher writes only while the
					// row is focused.
					itemView.etContent.clearFocus();
					itemView.etContent.setText(content.get(i));
					if (!isEditMode) {
						// Icons are restored by matching the option text against the stored
						// answers. The row's initView has just reset the icon to off and recorded
						// in checkMap whether it counts as checked.
						if (entity.getValue().contains(content.get(i))) {
							if (entity.getType() == 2) {
								if (view.checkMap.get(itemView.checkView)) {
									itemView.checkView.setImageResource(R.drawable.ic_radiobutton_on);
								} else {
									itemView.checkView.setImageResource(R.drawable.ic_radiobutton_off);
								}
							} else if (entity.getType() == 3) {
								if (view.checkMap.get(itemView.checkView)) {
									itemView.checkView.setImageResource(R.drawable.ic_rect_checkbox_on);
								} else {
									itemView.checkView.setImageResource(R.drawable.ic_rect_checkbox_off);
								}
							}
						} else {
							if (entity.getType() == 2) {
								itemView.checkView.setImageResource(R.drawable.ic_radiobutton_off);
							} else if (entity.getType() == 3) {
								itemView.checkView.setImageResource(R.drawable.ic_rect_checkbox_off);
							}
							// Options missing from the values are marked false in checkMap
							// explicitly.
							view.checkMap.put(itemView.checkView, false);
						}
					}
				}
			} else {
				// A free-text question uses the single row at index 0. In answer mode it shows the
				// only stored answer; in edit mode it shows the only content entry. It is left
				// empty when there are zero entries, or two or more.
				NQuestionItemView itemView = (NQuestionItemView) view.questionListLayout.getChildAt(0);
				itemView.initView();
				if (!isSameType) {
					itemView.setListener();
				}
				if (!isEditMode) {
					itemView.etContent.setText(entity.getValue().size() == 1 ? entity.getValue().get(0) : "");
				} else {
					itemView.etContent.setText(entity.getContent().size() == 1 ? entity.getContent().get(0) : "");
				}
			}
			view.questionListLayout.setLayoutTransition(layoutTransition);
		}
		return view;
	}
	
	/**
	 * 添加选择题的内部项
	 */
	private OnClickListener addQuestionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The empty option is added to the entity first, so the new row's position is the new
			// last index; with 3 existing options, the row is created with position 3.
			QuestionnaireItemView.this.entity.addContent("");
			QuestionnaireItemView.this.questionListLayout.addView(new NQuestionItemView(context, QuestionnaireItemView.this.entity.getContent().size() - 1));
		}
	};
	
	private OnFocusChangeListener titleEditListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Position 0 marks the title as the focused field; the card is highlighted while it
			// has focus.
			if (hasFocus) {
				QuestionnaireItemView.this.focusPosition = 0;
				QuestionnaireItemView.this.focusSelection = QuestionnaireItemView.this.etTitle.getSelectionStart();
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_focused_shape);
			} else {
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_unfocused_shape);
			}
		}
	};
	
	private TextWatcher titleEditWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only edits typed while the title is focused reach the entity's title.
			if (QuestionnaireItemView.this.etTitle.isFocused()) {
				QuestionnaireItemView.this.entity.setTitle(QuestionnaireItemView.this.etTitle.getText().toString());
			}
		}
	};
	
	/**
	 * 控制条的上移、下移和删除处理事件
	 */
	private OnClickListener controlClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on the card's direct parent being a QuestionnaireContentListView whose
			// adapter is a HeaderViewListAdapter wrapping an NQuestionAdapter.
			QuestionnaireContentListView listView = (QuestionnaireContentListView) QuestionnaireItemView.this.getParent();
			final NQuestionAdapter adapter = (NQuestionAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
			QuestionnaireItemEntity entity = adapter.getEntity().getQuestions().get(QuestionnaireItemView.this.position);
			if (v.getId() == R.id.n_question_layout_rl_control_layout_btn_up) {
				// Swaps with the previous question only when one exists, and moves
				// adapter.focusPosition to the new index; position 2 swaps with 1 and
				// focusPosition becomes 1.
				if (QuestionnaireItemView.this.position - 1 >= 0) {
					QuestionnaireItemEntity temp = adapter.getEntity().getQuestions().get(QuestionnaireItemView.this.position - 1);
					adapter.getEntity().getQuestions().set(QuestionnaireItemView.this.position, temp);
					adapter.getEntity().getQuestions().set(QuestionnaireItemView.this.position - 1, entity);
					adapter.focusPosition = QuestionnaireItemView.this.position - 1;
				}
			} else if (v.getId() == R.id.n_question_layout_rl_control_layout_btn_down) {
				// Swaps with the next question only when one exists; with 5 questions, position 4
				// does nothing.
				if (QuestionnaireItemView.this.position + 1 <= adapter.getEntity().getQuestions().size() - 1) {
					QuestionnaireItemEntity temp = adapter.getEntity().getQuestions().get(QuestionnaireItemView.this.position + 1);
					adapter.getEntity().getQuestions().set(QuestionnaireItemView.this.position + 1, entity);
					adapter.getEntity().getQuestions().set(QuestionnaireItemView.this.position, temp);
					adapter.focusPosition = QuestionnaireItemView.this.position + 1;
				}
			} else if (v.getId() == R.id.n_question_layout_rl_control_layout_btn_delete) {
				// Removal happens only after confirmation, using this card's position at the
				// moment the user confirms.
				Utils.showNoTitleHintDialog(QuestionnaireItemView.this.context, null,
						QuestionnaireItemView.this.context.getString(R.string.are_you_sure_to_delete),
						new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
							@Override
							public void onClick(Object args) {
								try {
									adapter.getEntity().getQuestions().remove(QuestionnaireItemView.this.position);
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
			// Runs for every button, including delete before the dialog is answered, so the list
			// rebinds even when nothing moved.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 学员填写状态下，点击题目部分外框的处理事件
	 */
	private OnTouchListener clickLayerListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press and move show the click shape, and release restores the focused shape;
			// returning true consumes the whole gesture, so the click is fired by hand on release.
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_focused_shape);
				v.performClick();
				break;
			case MotionEvent.ACTION_DOWN:
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_click_shape);
				break;
			case MotionEvent.ACTION_MOVE:
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_click_shape);
				break;
			default:
				QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_focused_shape);
			}
			return true;
		}
	};

	/**
	 * An inner class, so each row reads and writes the enclosing card's entity, mode flags and
	 * checkMap. Its position is both its index in the entity's content and its child index in
	 * questionListLayout.
	 */
	public class NQuestionItemView extends RelativeLayout {
		public Context context;
		public int position;

		public RelativeLayout questionItemLayout;
		public ImageView checkView;
		public EditText etContent;
		public ImageButton ibDelete;
		public View vDivider;
		public View vClick;

		public NQuestionItemView(Context context, int position) {
			super(context);
			this.context = context;
			this.position = position;
			Log.d("ItemViewPosition", String.valueOf(position));
			View.inflate(context, R.layout.n_question_item_layout, this);
			this.findView();
			this.initView();
			this.setListener();
		}

		/**
		 * 实例化控件
		 */
		private void findView() {
			this.questionItemLayout = (RelativeLayout) this.findViewById(R.id.n_question_item_layout_rl_item);
			this.checkView = (ImageView) this.questionItemLayout.findViewById(R.id.n_question_item_layout_ch_selection);
			this.etContent = (EditText) this.questionItemLayout.findViewById(R.id.n_question_item_layout_et_content);
			this.ibDelete = (ImageButton) this.questionItemLayout.findViewById(R.id.n_question_item_layout_ib_delete);
			this.vDivider = this.findViewById(R.id.n_question_item_layout_v_divider);
			this.vClick = this.findViewById(R.id.n_question_item_layout_v_click);
		}

		/**
		 * 根据当前状态初始化控件
		 */
		private void initView() {
			// 根据是否编辑处理部分控件的可用性
			if (!QuestionnaireItemView.this.isEditMode) { // 非编辑状态
				// A free-text answer box is editable only when canAnswer is set and sits 8 dip
				// below the title.
				this.etContent.setTextColor(Color.parseColor("#323232"));
				if (QuestionnaireItemView.this.entity.getType() == 1) { // 若为问答题
					this.vClick.setVisibility(View.GONE);
					this.etContent.setEnabled(QuestionnaireItemView.this.canAnswer);
					this.etContent.setBackgroundResource(R.drawable.n_question_edit_shape);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.etContent.getLayoutParams();
					lp.topMargin = ViewUtil.dipToPx(this.context, 8);
					this.etContent.setLayoutParams(lp);
					this.vDivider.setVisibility(View.GONE);
				} else { // 若为选择题
					// Choice options register their checked state in checkMap and make their text
					// unfocusable, so a tap selects the option instead of editing it.
					this.vClick.setVisibility(View.VISIBLE);
					QuestionnaireItemView.this.checkMap.put(this.checkView, this.isCheck());
					this.etContent.setFocusable(false);
					this.etContent.setFocusableInTouchMode(false);
					this.etContent.setBackgroundResource(0);
					this.etContent.setPadding(0, ViewUtil.dipToPx(this.context, 6), 0, 0);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.etContent.getLayoutParams();
					lp.topMargin = 0;
					this.etContent.setLayoutParams(lp);
					// The divider is hidden under the last option only; with 3 options, position 2
					// hides it.
					this.vDivider.setVisibility(QuestionnaireItemView.this.entity.getContent().size() - 1 == position ? View.GONE : View.VISIBLE);
				}
				// Both the check icon and the overlay stay disabled when the respondent may not
				// answer.
				this.checkView.setEnabled(QuestionnaireItemView.this.canAnswer);
				this.vClick.setEnabled(QuestionnaireItemView.this.canAnswer);
				this.ibDelete.setVisibility(View.GONE);
			} else { // 编辑状态
				this.vClick.setVisibility(View.GONE);
				if (QuestionnaireItemView.this.entity.getType() == 1) { // 若为问答题
					// While authoring, a free-text question's answer box cannot be typed into;
					// choice options become editable and deletable.
					this.etContent.setEnabled(false);
					this.ibDelete.setVisibility(View.GONE);
				} else { // 若为选择题
					this.etContent.setFocusable(true);
					this.etContent.setFocusableInTouchMode(true);
					this.etContent.setEnabled(true);
					this.ibDelete.setVisibility(View.VISIBLE);
				}
				this.etContent.setTextColor(this.context.getResources().getColor(android.R.color.black));
				this.etContent.setBackgroundResource(R.drawable.n_question_edit_shape);
				this.checkView.setEnabled(false);
				this.vClick.setEnabled(false);
				this.vDivider.setVisibility(View.GONE);
			}
			// 设置左侧选择框
			switch (QuestionnaireItemView.this.entity.getType()) {
			case 1:
				this.checkView.setVisibility(View.GONE);
				break;
			case 2:
				this.checkView.setVisibility(View.VISIBLE);
				this.checkView.setImageResource(R.drawable.ic_radiobutton_off);
				break;
			case 3:
				this.checkView.setVisibility(View.VISIBLE);
				this.checkView.setImageResource(R.drawable.ic_rect_checkbox_off);
				break;
			default:
				this.checkView.setVisibility(View.GONE);
			}
		}

		/**
		 * 判断当前选项是否被选择
		 * 
		 * @return 是否被选择
		 */
		private boolean isCheck() {
			List<String> lstSelectItems = QuestionnaireItemView.this.entity.getContent();
			List<String> lstAnswers = QuestionnaireItemView.this.entity.getValue();
			// Matches by option text, so options with identical text share one checked state. A
			// null values list counts as unchecked, and position must be inside the content list.
			return lstAnswers != null && lstAnswers.contains(lstSelectItems.get(this.position));
		}

		/**
		 * 添加控件事件
		 */
		private void setListener() {
			// Each branch removes the other mode's text watcher before adding its own; getView
			// calls this again when a recycled row's question type changes.
			if (QuestionnaireItemView.this.isEditMode) { // 编辑模式
				this.ibDelete.setOnClickListener(this.deleteListener);
				this.etContent.removeTextChangedListener(this.notEditModeWatcher);
				this.etContent.addTextChangedListener(this.editModeWatcher);
				this.etContent.setOnFocusChangeListener(this.contentEditListener);
				this.etContent.setOnClickListener(null);
			} else {
				if (QuestionnaireItemView.this.entity.getType() == 1) { // 学员答题问题类型
					this.etContent.removeTextChangedListener(this.editModeWatcher);
					this.etContent.addTextChangedListener(this.notEditModeWatcher);
				} else { // 学员答题选择类型
					this.etContent.removeTextChangedListener(this.notEditModeWatcher);
					this.vClick.setOnTouchListener(this.clickLayerListener);
					this.checkView.setOnClickListener(this.checkViewListener);
					this.etContent.setOnClickListener(this.checkViewListener);
				}
			}
		}

		/**
		 * 编辑模式中答案文本改变监听事件
		 */
		private TextWatcher editModeWatcher = new TextWatcher() {
			int index = -1;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Writes the option text into content at this row's position, and only while the
				// row is focused.
				if (NQuestionItemView.this.etContent.isFocused()) {
					QuestionnaireItemView.this.entity.getContent().set(NQuestionItemView.this.position, NQuestionItemView.this.etContent.getText().toString());
				}
			}
		};

		/**
		 * 学员答题状态中问题文本改变监听事件
		 */
		private TextWatcher notEditModeWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (NQuestionItemView.this.etContent.isFocused()) {
					// A free-text answer is kept as the first value: the first keystroke adds it,
					// and later edits replace it.
					if (QuestionnaireItemView.this.entity.getValue().size() == 0) {
						QuestionnaireItemView.this.entity.addValue(NQuestionItemView.this.etContent.getText().toString());
					} else {
						QuestionnaireItemView.this.entity.getValue().set(0, NQuestionItemView.this.etContent.getText().toString());
					}
				}
			}
		};

		/**
		 * 删除按钮监听事件
		 */
		private OnClickListener deleteListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// An empty option is removed at once; a non-empty one needs confirmation.
					if (NQuestionItemView.this.etContent.getText().length() == 0) {
						NQuestionItemView.this.removeView();
					} else {
						Utils.showNoTitleHintDialog(NQuestionItemView.this.context, null,
								NQuestionItemView.this.context.getResources().getString(R.string.are_you_sure_to_delete),
								new CommonActionDialog.OnSureActionExecuteDialogUpdateClickListener() {
									@Override
									public void onClick(Object args) {
										NQuestionItemView.this.removeView();
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		private OnFocusChangeListener contentEditListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					if (hasFocus) {
						// Option rows use their index + 1, so the option at index 2 sets
						// focusPosition to 3.
						QuestionnaireItemView.this.focusPosition = NQuestionItemView.this.position + 1;
						QuestionnaireItemView.this.focusSelection = NQuestionItemView.this.etContent.getSelectionStart();
						QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_focused_shape);
					} else {
						QuestionnaireItemView.this.questionLayout.setBackgroundResource(R.drawable.n_question_unfocused_shape);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		private OnClickListener checkViewListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row missing from checkMap makes the unboxing throw. The exception is swallowed
				// and isCheck stays true, so a tap on such a row unchecks it.
				boolean isCheck = true;
				try {
					isCheck = QuestionnaireItemView.this.checkMap.get(NQuestionItemView.this.checkView);
				} catch (Exception e) {
				}
				try {
					if (isCheck) {
						NQuestionItemView.this.etContent.setEnabled(true);
						// Unchecking removes the answer by its option text.
						QuestionnaireItemView.this.entity.deleteValue(NQuestionItemView.this.etContent.getText().toString());
						if (QuestionnaireItemView.this.entity.getType() == 2) {
							NQuestionItemView.this.checkView.setImageResource(R.drawable.ic_radiobutton_off);
						} else if (QuestionnaireItemView.this.entity.getType() == 3) {
							NQuestionItemView.this.checkView.setImageResource(R.drawable.ic_rect_checkbox_off);
						}
						QuestionnaireItemView.this.checkMap.put(NQuestionItemView.this.checkView, false);
					} else {
						if (QuestionnaireItemView.this.entity.getType() == 2) {
							// For radio questions every icon is set to off and the values are
							// replaced with an empty list, so after addValue this option is the
							// only answer.
							for (ImageView checkView : QuestionnaireItemView.this.checkMap.keySet()) {
								QuestionnaireItemView.this.checkMap.put(checkView, false);
								checkView.setImageResource(R.drawable.ic_radiobutton_off);
							}
							QuestionnaireItemView.this.entity.setValue(new LinkedList<String>());
							NQuestionItemView.this.checkView.setImageResource(R.drawable.ic_radiobutton_on);
						} else if (QuestionnaireItemView.this.entity.getType() == 3) {
							// Checkbox questions add the answer without clearing the others.
							NQuestionItemView.this.checkView.setImageResource(R.drawable.ic_rect_checkbox_on);
						}
						QuestionnaireItemView.this.entity.addValue(NQuestionItemView.this.etContent.getText().toString());
						QuestionnaireItemView.this.checkMap.put(NQuestionItemView.this.checkView, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		private OnTouchListener clickLayerListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press and move highlight the row. Release clears the highlight and clicks the
				// check icon, which toggles it through checkViewListener, then fires the overlay's
				// own click; returning true consumes the gesture.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					NQuestionItemView.this.questionItemLayout.setBackgroundColor(Color.TRANSPARENT);
					NQuestionItemView.this.checkView.performClick();
					v.performClick();
					break;
				case MotionEvent.ACTION_DOWN:
					NQuestionItemView.this.questionItemLayout.setBackgroundColor(NQuestionItemView.this.context.getResources().getColor(R.color.dark_orange));
					break;
				case MotionEvent.ACTION_MOVE:
					NQuestionItemView.this.questionItemLayout.setBackgroundColor(NQuestionItemView.this.context.getResources().getColor(R.color.dark_orange));
					break;
				default:
					NQuestionItemView.this.questionItemLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
		};

		private void removeView() {
			try {
				// Free-text questions, and choice questions with two or fewer options, keep the
				// row and only blank its text, so the row count never drops in those cases.
				if ((QuestionnaireItemView.this.entity.getType() == 1)
						|| (QuestionnaireItemView.this.entity.getContent().size() <= 2)) {
					QuestionnaireItemView.this.entity.getContent().set(NQuestionItemView.this.position, "");
					// Content is already blanked, so focus is cleared first to keep the edit
					// watcher from writing during setText; focus is then restored to the row.
					NQuestionItemView.this.etContent.clearFocus();
					NQuestionItemView.this.etContent.setText("");
					NQuestionItemView.this.etContent.requestFocus();
				} else {
					// Otherwise the entry, its checkMap key and the row are removed, and the
					// following rows are renumbered; deleting index 1 of 4 turns old rows 2 and 3
					// into 1 and 2.
					QuestionnaireItemView.this.entity.deleteContent(NQuestionItemView.this.position);
					if (!QuestionnaireItemView.this.isEditMode) {
						QuestionnaireItemView.this.checkMap.remove(NQuestionItemView.this.checkView);
					}
					QuestionnaireItemView.this.questionListLayout.removeViewAt(NQuestionItemView.this.position);
					int viewCount = QuestionnaireItemView.this.questionListLayout.getChildCount();
					for (int i = NQuestionItemView.this.position; i < viewCount; i++) {
						((NQuestionItemView) QuestionnaireItemView.this.questionListLayout.getChildAt(i)).position = i;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
