/*
 * A labelled row that opens a dialog when tapped and writes the chosen value into its content
 * text. The kind of dialog depends on the action set with setAction: an item-selection dialog for
 * the medicine-cycle action, or a date dialog for the start and end date actions. An action that
 * matches none of these makes a tap do nothing. The dialog result comes back through an internal
 * listener, which maps a cycle position to one of three labels or stores and formats a date, then
 * forwards the value with the action to an optional DropDownListener. The attribute constructor
 * sets title, content, colours and padding.
 */
package com.alderen.mobile.android.base.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.R;
import com.alderen.mobile.android.base.lib.common.Constants;
import com.alderen.mobile.android.base.lib.listener.CommonDialogListener;
import com.alderen.mobile.android.base.lib.util.Utils;

import java.util.Calendar;

/**
 * 下拉菜单
 * 
 */
public class CusDropDown extends RelativeLayout {

	// 标题内容
	private TextView tvTitle, tvContent;
	private Context mContext;
	/**
	 * Chooses which dialog a tap opens. It is passed to the dialog and sent back with the result.
	 */
	private int action;

	public void setAction(int action) {
		this.action = action;
	}

	private RelativeLayout root;
	/**
	 * -1 means nothing is selected. The value is handed to the selection dialog so it can
	 * preselect an item.
	 */
	private int selectedPosition = -1;

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	private View vDropdown;

	/**
	 * Epoch milliseconds. -1 means unset. The date dialog is preset only when the value is above
	 * 0.
	 */
	private long date = -1;

	/**
	 * With no attributes, the text, colours and padding come from the layout.
	 */
	public CusDropDown(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * init must run first, because the lookups below need tvTitle, tvContent and root. Missing
	 * attributes fall back to the empty string, the common colours and zero padding.
	 */
	public CusDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		// Get the attributes specified in attrs.xml using the name we included
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CusDropDown_Attrs);
		int title_label_resid = a.getResourceId(
				R.styleable.CusDropDown_Attrs_dropdown_title, R.string.empty);
		tvTitle.setText(title_label_resid);
		int title_label_color_resid = a.getResourceId(
				R.styleable.CusDropDown_Attrs_dropdown_titleColor,
				R.color.common_text_color);
		tvTitle.setTextColor(getResources().getColor(title_label_color_resid));

		int content_label_resid = a.getResourceId(
				R.styleable.CusDropDown_Attrs_dropdown_content, R.string.empty);
		tvContent.setText(content_label_resid);
		int content_label_color_resid = a.getResourceId(
				R.styleable.CusDropDown_Attrs_dropdown_contentColor,
				R.color.common_gray_text_title_color);
		tvContent.setTextColor(getResources().getColor(
				content_label_color_resid));

		int paddingLeft = a.getDimensionPixelSize(
				R.styleable.CusDropDown_Attrs_dropdown_paddingLeft, 0);
		int paddingRight = a.getDimensionPixelSize(
				R.styleable.CusDropDown_Attrs_dropdown_paddingRight, 0);
		int paddingTop = a.getDimensionPixelSize(
				R.styleable.CusDropDown_Attrs_dropdown_paddingTop, 0);
		int paddingBottom = a.getDimensionPixelSize(
				R.styleable.CusDropDown_Attrs_dropdown_paddingBottom, 0);
		a.recycle();
		// Padding goes on the inner root layout, not on this view.
		root.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cus_dropdown_layout, this);
		tvTitle = (TextView) findViewById(R.id.cus_dropdown_layout_tv_title);
		tvContent = (TextView) findViewById(R.id.cus_dropdown_layout_tv_content);
		root = (RelativeLayout) findViewById(R.id.cus_dropdown_layout_rl_root);
		// Only the inner root reacts to taps.
		root.setOnClickListener(onClickListener);
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// SELECT_TAKE_MEDICINE_CYCLE_ACTION:选择项，
				// SELECT_TAKE_MEDICINE_START_DATE_ACTION/END_DATE_ACTION:日期
				if (action == Constants.SELECT_TAKE_MEDICINE_CYCLE_ACTION) {
					SelectItemDialog selectItemDialog = new SelectItemDialog(
							mContext, action);
					selectItemDialog.setCommonDialogListener(listener);
					selectItemDialog.show();
					// The title and preselection are set after show().
					selectItemDialog.setTitle("服药频次");// 服药频次
					selectItemDialog.setSelectedItem(selectedPosition);
				} else if (action == Constants.SELECT_TAKE_MEDICINE_START_DATE_ACTION
						|| action == Constants.SELECT_TAKE_MEDICINE_END_DATE_ACTION) {
					DateDialog dateDialog = new DateDialog(mContext, action);
					dateDialog.setCommonDialogListener(listener);
					dateDialog.show();
					// A stored date of 0 or -1 leaves the dialog at its own default.
					if (date > 0) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date);
						// Calendar.MONTH is zero-based, so March yields 2 and is passed as 3.
						dateDialog.setDate(calendar.get(Calendar.YEAR),
								calendar.get(Calendar.MONTH) + 1,
								calendar.get(Calendar.DAY_OF_MONTH));
					}
				}
			} catch (Exception ex) {
				// A failure while opening a dialog is only logged, and the tap has no effect.
				ex.printStackTrace();
			}
		}
	};

	public interface DropDownListener {
		public void back(Object object, int action);
	}

	private DropDownListener dropDownListener;

	private CommonDialogListener listener = new CommonDialogListener() {

		@Override
		public void confirm(Object object, int action) {
			try {
				if (action == Constants.SELECT_TAKE_MEDICINE_CYCLE_ACTION) {
					// The dialog result is an Integer for SELECT_TAKE_MEDICINE_CYCLE_ACTION and a Long
					// for the date actions. Any other type throws and is only logged.
					int position = (Integer) object;
					// This path notifies the listener inside setTitleFromPosition, with the
					// position boxed as an Integer.
					CusDropDown.this.setTitleFromPosition(position);
				} else if (action == Constants.SELECT_TAKE_MEDICINE_START_DATE_ACTION) {
					long date = (Long) object;
					// The date is stored and shown first, then forwarded as a Long.
					CusDropDown.this.setDate(date);
					if (CusDropDown.this.dropDownListener != null) {
						CusDropDown.this.dropDownListener.back(date, action);
					}
				} else if (action == Constants.SELECT_TAKE_MEDICINE_END_DATE_ACTION) {
					long date = (Long) object;
					CusDropDown.this.setDate(date);
					if (CusDropDown.this.dropDownListener != null) {
						CusDropDown.this.dropDownListener.back(date, action);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		@Override
		public void cancel(int action) {
			
		}
	};

	/**
	 * Despite the name, this sets the content text. Positions 0, 1 and 2 pick the one-, two- and
	 * three-time cycle strings. Any other position clears the text, yet the position is still
	 * stored and reported to the listener.
	 */
	public void setTitleFromPosition(int position) {
		String str = "";
		if (position == 0) {
			str = mContext.getString(R.string.the_mediciation_cycle_one_time);
		} else if (position == 1) {
			str = mContext.getString(R.string.the_mediciation_cycle_two_time);
		} else if (position == 2) {
			str = mContext.getString(R.string.the_mediciation_cycle_three_time);
		}
		tvContent.setText(str);
		setSelectedPosition(position);
		if (CusDropDown.this.dropDownListener != null) {
			CusDropDown.this.dropDownListener.back(position,
					action);
		}
	}

	/**
	 * Overrides View.getRootView to return the inner root layout instead of the top of the view
	 * hierarchy.
	 */
	@Override
	public View getRootView() {
		return root;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Updates the stored value and its formatted text without notifying the DropDownListener.
	 */
	public void setDate(long date) {
		this.date = date;
		tvContent.setText(Utils.getLongDate(date, mContext));
	}

	public void setDropDownListener(DropDownListener dropDownListener) {
		this.dropDownListener = dropDownListener;
	}

}
