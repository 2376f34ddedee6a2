/*
 * Shows a fixed set of visit categories as RecyclerView rows, each row keyed by a category code.
 * The constructor seeds six rows, and onBindViewHolder uses each row's code to pick its title,
 * icon, separator, spacer and red indicator. setLastMessage copies the latest content and time for
 * four of the categories out of a JSON object into those rows, then refreshes the list. Each
 * ViewHolder captures the listener fields when it is created, so listeners set afterwards reach
 * only holders created later.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.VisitEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.ViewHolder> {

	/**
	 * initData fills six default rows. update replaces this reference with the caller's list,
	 * dropping those defaults.
	 */
	private List<VisitEntity> listData = new ArrayList<VisitEntity>();
	/**
	 * Read only in onCreateViewHolder and handed to each new ViewHolder, so a holder keeps the
	 * listener that was current when it was built.
	 */
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	/**
	 * Controls only the category 2 row; when true, that row's red dot stays hidden.
	 */
	private boolean isRemindCategoryTagClose = false;

	/**
	 * 上下文对象
	 */
	private Context mContext;

	/**
	 * 构造方法，初始化默认条目
	 * 
	 * @param context
	 *            上下文
	 */
	public VisitAdapter(Context context) {
		this.mContext = context;
		initData();
	}

	/**
	 * Does not notify the list, so the change shows only when rows are next bound.
	 */
	public void setRemindCategoryTagClose(boolean isRemindCategoryTagClose) {
		this.isRemindCategoryTagClose = isRemindCategoryTagClose;
	}

	private void initData() {

		// Insertion order is display order: categories 3, 14, 4, 1, 2, 18. Only the first two start
		// with preset content.
		listData.add(new VisitEntity(1,
				3, "[\u8bca\u540e\u6709\u7591\u95ee\uff1f\u8bf7\u63d0\u4ea4\u95ee\u9898\u54a8\u8be2]", 0,
				false, 0));

		listData.add(new VisitEntity(1,
				14, "[\u68c0\u67e5\u7ed3\u679c\u770b\u4e0d\u61c2\uff1f\u8bf7\u4e0a\u4f20\u68c0\u67e5\u5355\u54a8\u8be2]",
				0, false, 0));
		// The remaining four rows start with empty content and a zero time until setLastMessage or
		// update supplies data.
		listData.add(new VisitEntity(1,
				4, "", 0, false, 0));
		listData.add(new VisitEntity(1,
				1, "", 0, false, 0));
		listData.add(new VisitEntity(1,
				2, "", 0, false, 0));
		listData.add(new VisitEntity(1,
				18, "", 0, false, 0));
	}

	@Override
	public VisitAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		// attachToRoot is false because RecyclerView attaches the item view to the parent itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.vist_item_layout, parent, false);

		VisitAdapter.ViewHolder viewHolder = new VisitAdapter.ViewHolder(
				mContext, itemView, mOnItemClickListener,
				mOnItemLongClickListener);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(VisitAdapter.ViewHolder holder, int position) {
		try {
			VisitEntity entity = listData.get(position);

			// Holders are recycled, so both indicators are hidden first and only the matching
			// category turns one back on; otherwise a badge from an earlier row could stay
			// visible.
			holder.bvRedRemind.setVisibility(View.GONE);
			holder.tvRedRemind.setVisibility(View.GONE);

			switch (entity.getCategory()) {
			case 1:

				// Category 1 shows the spacer instead of the bottom line, and it marks new
				// messages with the plain dot rather than a count badge.
				holder.tvName.setText(R.string.the_common_problems_in_reply);
				holder.ivPortrait
						.setBackgroundResource(R.drawable.ic_the_common_problems_in_reply);

				holder.vBottomLine.setVisibility(View.GONE);
				holder.vSpace.setVisibility(View.VISIBLE);
				holder.tvRedRemind
						.setVisibility(entity.hasNewMessage() ? View.VISIBLE
								: View.GONE);

				break;
			case 3:

				holder.tvName.setText(R.string.myvisit_and_consulting);
				holder.ivPortrait
						.setBackgroundResource(R.drawable.ic_visit_and_consulting);

				holder.vBottomLine.setVisibility(View.VISIBLE);
				holder.vSpace.setVisibility(View.GONE);
				// The count badge caps its text: a count of 150 shows "99+", while 99 shows "99".
				if (entity.hasNewMessage()) {
					holder.bvRedRemind.setVisibility(View.VISIBLE);
					holder.bvRedRemind
							.setText(entity.getMessageNum() > 99 ? "99+"
									: String.valueOf(entity.getMessageNum()));

					holder.tvRedRemind.setVisibility(View.GONE);
				}
				break;
			case 14:

				holder.tvName.setText(R.string.myfeedback_and_check);
				holder.ivPortrait.setBackgroundResource(R.drawable.ic_rep);

				holder.vBottomLine.setVisibility(View.GONE);
				holder.vSpace.setVisibility(View.VISIBLE);
				if (entity.hasNewMessage()) {
					holder.bvRedRemind.setVisibility(View.VISIBLE);
					holder.bvRedRemind
							.setText(entity.getMessageNum() > 99 ? "99+"
									: String.valueOf(entity.getMessageNum()));

					holder.tvRedRemind.setVisibility(View.GONE);
				}
				break;
			case 18:

				holder.tvName.setText(R.string.doctor_questionnaire);

				holder.vBottomLine.setVisibility(View.GONE);
				holder.vSpace.setVisibility(View.VISIBLE);
				holder.ivPortrait
						.setBackgroundResource(R.drawable.ic_questionnaire);

				if (entity.hasNewMessage()) {
					holder.bvRedRemind.setVisibility(View.VISIBLE);
					holder.bvRedRemind
							.setText(entity.getMessageNum() > 99 ? "99+"
									: String.valueOf(entity.getMessageNum()));

					holder.tvRedRemind.setVisibility(View.GONE);
				}
				break;
			case 4:

				holder.tvName.setText(R.string.family);
				holder.ivPortrait.setBackgroundResource(R.drawable.ic_family);

				holder.vBottomLine.setVisibility(View.GONE);
				holder.vSpace.setVisibility(View.VISIBLE);
				if (entity.hasNewMessage()) {
					holder.bvRedRemind.setVisibility(View.VISIBLE);
					holder.bvRedRemind
							.setText(entity.getMessageNum() > 99 ? "99+"
									: String.valueOf(entity.getMessageNum()));

					holder.tvRedRemind.setVisibility(View.GONE);
				}
				break;
			case 2:

				holder.tvName.setText(R.string.doctor_remind);
				holder.ivPortrait.setBackgroundResource(R.drawable.ic_remind);

				holder.vBottomLine.setVisibility(View.GONE);
				holder.vSpace.setVisibility(View.VISIBLE);
				// Category 2's dot depends only on the adapter flag, not on the entity's message
				// state.
				holder.tvRedRemind
						.setVisibility(isRemindCategoryTagClose ? View.GONE
								: View.VISIBLE);

				break;
			}
			// Content and date are set after the switch, so every category gets them, including
			// the preset prompt text of the first two rows.
			holder.tvContent.setText(entity.getContent());
			holder.tvDate.setText(Utils.dealVisitTime(entity.getDateTime(),
					mContext));

			// 最后一条不显示下方分割线
			if (position == listData.size() - 1)
				holder.vBottomLine.setVisibility(View.GONE);

		} catch (Exception e) {
			// Any exception while binding is printed, and the row keeps whatever it had already
			// been given.
			e.printStackTrace();
		}
	}

	/**
	 * 设置条目的最后一条内容，更新界面
	 */
	public void setLastMessage(JSONObject object) {
		// Walks every row, and only categories 14, 3, 1 and 4 have a case, so rows 2 and 18 keep
		// their values. Each case reads a content key and a matching create-time key from the same
		// object.
		for (int i = 0; i < listData.size(); i++) {
			VisitEntity entity = listData.get(i);
			switch (entity.getCategory()) {
			case 14:

				// A missing value or the literal text "null" in any letter case counts as no
				// content.
				if (JSONUtil.getJSONValue(object, "MyResultFeedback") != null
						&& !"null".equalsIgnoreCase(JSONUtil.getJSONValue(
								object, "MyResultFeedback"))) {
					entity.setContent(String.format(
							"%s",
							JSONUtil.getJSONValue(object,
									"MyResultFeedback")));

					// The create-time string is turned into milliseconds by Utils.getTimeInMilli,
					// which is then stored as the row's date.
					entity.setDateTime(Utils.getTimeInMilli(JSONUtil
							.getJSONValue(object, "MyResultFeedbackCreateTime")));
				} else {
					// Categories 14 and 3 keep their current content when there is no value, for
					// example the preset prompt, but their time is set to zero. Categories 1 and 4
					// clear the content instead.
					entity.setContent(entity.getContent());
					entity.setDateTime(0);
				}

				break;
			case 3:

				if (JSONUtil.getJSONValue(object, "MyConsulting") != null
						&& !"null".equalsIgnoreCase(JSONUtil.getJSONValue(
								object, "MyConsulting"))) {
					entity.setContent(String.format(
							"%s",
							JSONUtil.getJSONValue(object,
									"MyConsulting")));

					entity.setDateTime(Utils.getTimeInMilli(JSONUtil
							.getJSONValue(object, "MyConsultingCreateTime")));
				} else {
					entity.setContent(entity.getContent());
					entity.setDateTime(0);
				}

				break;
			case 1:

				if (JSONUtil.getJSONValue(object, "Faq") != null
						&& !"null".equalsIgnoreCase(JSONUtil.getJSONValue(
								object, "Faq"))) {
					entity.setContent(JSONUtil.getJSONValue(object, "Faq"));

					entity.setDateTime(Utils.getTimeInMilli(JSONUtil
							.getJSONValue(object, "FaqCreateTime")));
				} else {
					entity.setContent("");
					entity.setDateTime(0);
				}

				break;
			case 4:
				// 家医交流
				if (JSONUtil.getJSONValue(object, "FamilyConsulting") != null
						&& !"null".equalsIgnoreCase(JSONUtil.getJSONValue(
								object, "FamilyConsulting"))) {

					entity.setContent(String.format(
							"%s",
							JSONUtil.getJSONValue(object,
									"FamilyConsulting")));

					entity.setDateTime(Utils.getTimeInMilli(JSONUtil
							.getJSONValue(object, "FamilyConsultingCreateTime")));
				} else {
					entity.setContent("");
					entity.setDateTime(0);
				}
				break;
			}
		}

		// A single full refresh is issued after all rows are updated, rather than one per row.
		notifyDataSetChanged();
	}

	/**
	 * 绑定RecyclerView单条Item的点击事件
	 * 
	 * @param mItemClickListener
	 */
	public void setOnItemClickListener(
			OnItemClickListener mItemClickListener) {
		this.mOnItemClickListener = mItemClickListener;
	}

	/**
	 * 绑定RecyclerView单条Item的长按事件
	 * 
	 * @param mOnItemLongClickListener
	 */
	public void setOnItemLongClickListener(
			OnItemLongClickListener mOnItemLongClickListener) {
		this.mOnItemLongClickListener = mOnItemLongClickListener;
	}

	/**
	 * 替换数据并全部更新
	 */
	public void update(List<VisitEntity> lstData) {

		// Stores the caller's list reference itself, not a copy, so later changes the caller makes
		// to that list, and the entity changes setLastMessage makes, act on the same objects.
		this.listData = lstData;

		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return listData.size();
	}

	/**
	 * 自定义的ViewHolder，持有每个Item的所有界面元素
	 * 
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {
		private OnItemClickListener mOnItemClickListener;
		private OnItemLongClickListener mOnItemLongClickListener;
		public ImageView ivPortrait;
		public TextView tvName;
		public TextView tvDate;
		public TextView tvContent;
		public View tvRedRemind;
		public BadgeView bvRedRemind;
		public View vSpace;
		public View vBottomLine;
		private Context mContext;

		public ViewHolder(Context mContext, View rootView,
				OnItemClickListener onItemClickListener,
				OnItemLongClickListener onItemLongClickListener) {
			// Each subview is looked up once here, so binding only sets values.
			super(rootView);
			this.mContext = mContext;
			this.ivPortrait = (ImageView) rootView
					.findViewById(R.id.visit_item_layout_iv_portrait);
			this.tvName = (TextView) rootView
					.findViewById(R.id.visit_item_layout_tv_name);
			this.tvContent = (TextView) rootView
					.findViewById(R.id.visit_item_layout_tv_content);
			this.tvDate = (TextView) rootView
					.findViewById(R.id.visit_item_layout_tv_date);

			this.tvRedRemind = rootView
					.findViewById(R.id.visit_item_layout_v_remind);
			this.bvRedRemind = (BadgeView) rootView
					.findViewById(R.id.visit_item_layout_bv_remind);
			// The badge background colour comes from the app's resources through this holder's
			// context.
			this.bvRedRemind.setBackground(9, mContext.getResources().getColor(
					R.color.common_badge_background_color));

			this.vSpace = rootView.findViewById(R.id.visit_item_layout_v_space);
			this.vBottomLine = rootView
					.findViewById(R.id.visit_item_layout_v_bottom_line);
			// 将全局的监听赋值给接口
			rootView.setOnClickListener(this);
			rootView.setOnLongClickListener(this);
			// Either listener may be null; the click handlers check for that and then ignore the
			// event.
			this.mOnItemClickListener = onItemClickListener;
			this.mOnItemLongClickListener = onItemLongClickListener;

		}

		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an item is
				// being removed, so the listener may receive -1.
				mOnItemClickListener.onClick(v, getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mOnItemLongClickListener != null) {
				mOnItemLongClickListener.onLongClickListener(v,
						getAdapterPosition());
			}
			// Returning false reports the long press as not consumed.
			return false;
		}
	}

	public static interface OnItemClickListener {
		void onClick(View v, int position);
	}

	public static interface OnItemLongClickListener {
		void onLongClickListener(View v, int position);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the current list.
	 */
	public VisitEntity getItem(int position) {
		return listData.get(position);
	}
}
