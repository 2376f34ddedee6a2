/*
 * Shows a schedule row with a title and three slot toggles: all day, morning and afternoon. Each
 * slot is a pair of views, and a visible button means that slot is selected. init inflates the
 * layout into this view and takes the title from the first styleable attribute. setCurrent calls
 * one of three handlers. Each handler flips its own slot, resets the other two slots to
 * unselected, and writes the matching code, or NORMAL when deselecting, into the attached
 * WatchEntity. After any handler runs, at most one slot is selected.
 */
package com.alderen.mobile.android.fzzs.patient.customview;

import android.app.Service;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.WatchEntity;

public class WatchItemView extends LinearLayout {

	/**
	 * These are the schedule codes written into WatchEntity.setScheduleTime. NORMAL means no slot
	 * is selected.
	 */
	public static final int NORMAL = 0;
	public static final int AM = 1;
	public static final int PM = 2;
	public static final int ALL_DAY = 3;
	// 标题文本
	private TextView tvTitle;
	// btnAllDay
	private Button btnAllDay;
	// btnAM
	private Button btnAM;
	// btnPM
	private Button btnPM;
	// vAllDay
	private View vAllDay;
	// vAM
	private View vAM;
	// vPM
	private View vPM;
	// 排班信息
	private WatchEntity watchEntity;

	public WatchEntity getWatchEntity() {
		return watchEntity;
	}

	/**
	 * The entity is optional. With no entity set, the handlers only change which views are
	 * visible.
	 */
	public void setWatchEntity(WatchEntity watchEntity) {
		this.watchEntity = watchEntity;
	}

	/**
	 * This constructor skips init, so no child layout is inflated and the slot fields stay null.
	 * setCurrent therefore needs an instance built with the two-argument constructor.
	 */
	public WatchItemView(Context context) {
		super(context, null);
	}

	public WatchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		try {
			((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.watch_item_layout, this);
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WatchItemView);
			tvTitle = (TextView) findViewById(R.id.watch_item_layout_tv_title);
			btnAllDay = (Button) findViewById(R.id.watch_item_layout_btn_all_day);
			btnAM = (Button) findViewById(R.id.watch_item_layout_btn_am);
			btnPM = (Button) findViewById(R.id.watch_item_layout_btn_pm);
			vAllDay = findViewById(R.id.watch_item_layout_v_all_day);
			vAM = findViewById(R.id.watch_item_layout_v_am);
			vPM = findViewById(R.id.watch_item_layout_v_pm);
			// 标题
			if (attributes.hasValue(0)) {
				tvTitle.setText(attributes.getResourceId(0, 0));
			}
			attributes.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clickAllDay() {
		// isShown is also false when any ancestor is hidden or the view is not attached to a
		// window. In those cases this handler takes the select branch even if the button is
		// already visible.
		if (btnAllDay.isShown()) {
			vAllDay.setVisibility(View.VISIBLE);
			btnAllDay.setVisibility(View.INVISIBLE);
			if (watchEntity != null) {
				watchEntity.setScheduleTime(NORMAL);
			}
		} else {
			if (watchEntity != null) {
				watchEntity.setScheduleTime(ALL_DAY);
			}
			vAllDay.setVisibility(View.INVISIBLE);
			btnAllDay.setVisibility(View.VISIBLE);
		}
		vAM.setVisibility(View.VISIBLE);
		btnAM.setVisibility(View.INVISIBLE);
		vPM.setVisibility(View.VISIBLE);
		btnPM.setVisibility(View.INVISIBLE);
		invalidate();
	};

	private void clickAM() {
		if (btnAM.isShown()) {
			vAM.setVisibility(View.VISIBLE);
			btnAM.setVisibility(View.INVISIBLE);
			if (watchEntity != null) {
				watchEntity.setScheduleTime(NORMAL);
			}
		} else {
			vAM.setVisibility(View.INVISIBLE);
			btnAM.setVisibility(View.VISIBLE);
			if (watchEntity != null) {
				watchEntity.setScheduleTime(AM);
			}
		}
		vAllDay.setVisibility(View.VISIBLE);
		btnAllDay.setVisibility(View.INVISIBLE);
		vPM.setVisibility(View.VISIBLE);
		btnPM.setVisibility(View.INVISIBLE);
		invalidate();
	};

	private void clickPM() {
		if (btnPM.isShown()) {
			vPM.setVisibility(View.VISIBLE);
			btnPM.setVisibility(View.INVISIBLE);
			if (watchEntity != null) {
				watchEntity.setScheduleTime(NORMAL);
			}
		} else {
			vPM.setVisibility(View.INVISIBLE);
			btnPM.setVisibility(View.VISIBLE);
			if (watchEntity != null) {
				watchEntity.setScheduleTime(PM);
			}
		}
		vAM.setVisibility(View.VISIBLE);
		btnAM.setVisibility(View.INVISIBLE);
		vAllDay.setVisibility(View.VISIBLE);
		btnAllDay.setVisibility(View.INVISIBLE);
		invalidate();
	};

	/**
	 * NORMAL and any other value do nothing, so setCurrent cannot clear a selection directly.
	 * Calling it again with the type that is already selected toggles that slot off.
	 */
	public void setCurrent(int type) {
		switch (type) {
		case AM:
			clickAM();
			break;
		case PM:
			clickPM();
			break;
		case ALL_DAY:
			clickAllDay();
			break;
		default:
			break;
		}
	}
}
