/*
 * Shows consultation topics as RecyclerView rows for a list that can grow page by page. setData
 * and addData change the backing list without notifying, update appends and notifies, and clear
 * sends a removal notice before emptying the list. Each bound row shows the problem text, the
 * check type (hidden for type 1) and a status label from getConsultingStatu. It also previews the
 * first reply as an attachment label, FAQ text or feedback text, shortened according to payment
 * status, service type and reply count.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.ConversationTopicEntity;

import java.util.ArrayList;
import java.util.List;

public class VisitConversationHistoryListAdapter extends
		RecyclerView.Adapter<VisitConversationHistoryListAdapter.ViewHolder> {

	/**
	 * setData swaps in the caller's list, after which addData, update and clear all act on that
	 * same caller-owned list.
	 */
	private List<ConversationTopicEntity> lstEntity = new ArrayList<ConversationTopicEntity>();
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	/**
	 * 上下文对象
	 */
	private Context mContext;

	/**
	 * 构造方法
	 */
	public VisitConversationHistoryListAdapter(Context context) {
		this.mContext = context;
	}

	public void setData(List<ConversationTopicEntity> mData) {
		// Does not notify, so the caller has to refresh the view after replacing the data.
		this.lstEntity = mData;
	}

	public void addData(List<ConversationTopicEntity> mData) {
		for (ConversationTopicEntity item : mData) {
			lstEntity.add(item);
		}
	}

	public void update(List<ConversationTopicEntity> lstEntity) {
		// The parameter shadows the field, so the comparison below is between the new page size
		// and the combined size. With 10 rows and 5 added, 5 < 15, so the rows at positions 10 to
		// 14 are announced as inserted. Into an empty list, 5 < 5 is false, so a full refresh is
		// used.
		this.lstEntity.addAll(lstEntity);

		if (lstEntity.size() < this.lstEntity.size()) {
			notifyItemRangeInserted(this.lstEntity.size() - lstEntity.size(),
					lstEntity.size());
		} else {
			notifyDataSetChanged();
		}

	}

	public void clear() {
		if (null != lstEntity && lstEntity.size() > 0) {
			// The removal is announced before the list is emptied, and it is skipped when the list
			// is empty.
			notifyItemRangeRemoved(0, lstEntity.size());
		}

		if (null != lstEntity)
			lstEntity.clear();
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

	public ConversationTopicEntity getItem(int position) {
		return lstEntity.get(position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater
				.from(parent.getContext())
				.inflate(
						R.layout.doctor_conversation_history_list_item_layout,
						parent, false);

		ViewHolder viewHolder = new ViewHolder(itemView, mOnItemClickListener,
				mOnItemLongClickListener);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		// This lookup sits outside the try block, so an out-of-range position is not caught here.
		ConversationTopicEntity entity = lstEntity.get(position);

		try {
			holder.tvConversationTopic_value.setText(entity
					.getProblemDescription());
			holder.tvConversationType_value.setText(entity.getCheckType());
			// Type 1 hides both the check-type title and its value; any other type shows them.
			if (entity.getType() == 1) {
				holder.tvConversationType_title.setVisibility(View.GONE);
				holder.tvConversationType_value.setVisibility(View.GONE);
			} else {
				holder.tvConversationType_title.setVisibility(View.VISIBLE);
				holder.tvConversationType_value.setVisibility(View.VISIBLE);
			}
			holder.tvDoctorReplyStatu.setText(getConsultingStatu(
					entity.getConsultingStatus(), holder));

			// Only the first reply in the list is used for the preview.
			if (entity.getReplies() != null && entity.getReplies().size() > 0) {
				AttachEntity attachEntity = entity.getReplies().get(0)
						.getAttachment();
				if (attachEntity != null) {
					// Attachment type 2 shows the image label, and any other attachment type shows
					// the audio label.
					holder.tvReply.setText(attachEntity.getAttachType() == 2 ? R.string.chat_image_category
							: R.string.chat_audio_category);
				} else if (entity.getReplies().get(0).getFaqId() != null) {
					// A paid FAQ reply is shown in full for service 2 or 4 with at most 3 replies.
					// Otherwise a paid reply longer than 8 characters is cut; for example, a
					// 12-character text becomes its first 8 characters plus "...".
					String fqaContent = entity.getReplies().get(0)
							.getFaqContent();
					// 付费
					if (entity.getPayMentStatus() == 1) {
						// 图文交流
						if (entity.getServiceType() == 2
								&& entity.getReplyTimes() <= 3) {// 图文交流并处于回复次数范围内
							fqaContent = entity.getReplies().get(0)
									.getFaqContent();
							holder.tvReply.setText(fqaContent);
						} else if (entity.getServiceType() == 4
								&& entity.getReplyTimes() <= 3) {
							fqaContent = entity.getReplies().get(0)
									.getFaqContent();
							holder.tvReply.setText(fqaContent);
						} else if (fqaContent.length() > 8) {
							fqaContent = fqaContent.substring(0, 8);
							holder.tvReply.setText(String
									.format("%s%s", fqaContent, "..."));
						} else {
							holder.tvReply.setText(fqaContent);
						}

					} else if (fqaContent.length() > 18) {
						// An unpaid FAQ reply keeps up to 18 characters; a 20-character text
						// becomes 18 characters plus "...".
						fqaContent = fqaContent.substring(0, 18);
						holder.tvReply.setText(String
								.format("%s%s", fqaContent, "..."));
					} else {
						holder.tvReply.setText(fqaContent);
					}

				} else {

					// For paid feedback, the text is shortened only when a creator or owner name
					// is present and the creator role is 2. A role 1 reply, or one with neither
					// name, keeps its full text.
					String reply = entity.getReplies().get(0)
							.getFeedbackContent();
					// 付费
					if (entity.getPayMentStatus() == 1) {

						if (entity.getReplies().get(0).getCreatorName() != null
								|| entity.getReplies().get(0).getOwnerName() != null) {

							if (entity.getReplies().get(0).getCreatorRole() == 2) {
								int serviceType = entity.getServiceType();
								// 图文交流服务
								if (serviceType == 2
										&& entity.getReplyTimes() <= 3) {
									reply = entity.getReplies().get(0)
											.getFeedbackContent();

									// 调查问卷服务
								} else if (serviceType == 4
										&& entity.getReplyTimes() <= 3) {
									reply = entity.getReplies().get(0)
											.getFeedbackContent();
								} else
									// 视频面谈服务
								if (serviceType == 8
										&& entity.getReplyTimes() <= 3) {
									reply = entity.getReplies().get(0)
											.getFeedbackContent();

								} else {
									/**
									 * 咨询已完成或已重新开启时显示完整回复，
									 * 否则超出回复次数时截断显示。
									 */
									if (entity.getConsultingStatus() != 4
											&& !entity.isReopen()
											&& reply.length() > 8
											&& entity.getReplyTimes() > 3) {
										// For example, with 5 replies, status 2, no reopen and a
										// 12-character reply, the preview becomes 8 characters
										// plus "...".
										reply = reply.substring(0, 8);
										reply = String.format("%s%s", reply, "...");
									}
								}

							} else if (entity.getReplies().get(0)
									.getCreatorRole() == 1) { // 用户回复
								reply = entity.getReplies().get(0)
										.getFeedbackContent();
							}
						}
					} else {
						// Unpaid feedback uses the same 18-character limit as unpaid FAQ text.
						if (reply.length() > 18) {
							reply = reply.substring(0, 18);
							reply = String.format("%s%s", reply, "...");
						}

					}
					// A null reply falls back to the unreplied string.
					holder.tvReply.setText(reply == null ? mContext
							.getString(R.string.conversation_unreply)
							: reply);
				}
				// In both the reply and no-reply cases, the time shown comes from the topic's
				// update time, formatted to seconds.
				holder.tvTime.setText(Utils.getTimeToAccurateSeconds(entity
						.getUpdateTime()));
			} else {
				// With no replies, the row shows the unreplied text in place of a preview.
				holder.tvReply.setText(R.string.conversation_unreply);
				if (entity.getConsultingStatus() == 8
						|| entity.getConsultingStatus() == 16) {
					holder.tvTime.setText(Utils
							.getTimeToAccurateSeconds(entity.getUpdateTime()));
				} else {
					holder.tvTime.setText(Utils
							.getTimeToAccurateSeconds(entity.getUpdateTime()));
				}

			}
		} catch (Exception e) {
			// Any exception while binding is printed, and the row keeps the fields that were set
			// before the failure.
			e.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return lstEntity.size();
	}

	/**
	 * 自定义的ViewHolder，持有每个Item的所有界面元素
	 * 
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {
		private OnItemClickListener mOnItemClickListener;
		private OnItemLongClickListener mOnItemLongClickListener;
		public TextView tvConversationType_title;
		public TextView tvConversationType_value;
		public TextView tvConversationTopic_title;
		public TextView tvConversationTopic_value;
		public TextView tvDoctorReplyStatu;
		public TextView tvReply;
		public TextView tvTime;

		/**
		 * This constructor leaves every view field and listener null; onCreateViewHolder uses the
		 * three-argument one.
		 */
		public ViewHolder(View rootView) {
			super(rootView);
		}

		public ViewHolder(View rootView,
				OnItemClickListener onItemClickListener,
				OnItemLongClickListener onItemLongClickListener) {
			super(rootView);
			this.tvConversationType_title = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_type_title);
			this.tvConversationType_value = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_type_value);

			this.tvConversationTopic_title = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_question_title);
			this.tvConversationTopic_value = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_question_value);

			this.tvReply = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_reply_value);
			this.tvTime = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_time);

			this.tvDoctorReplyStatu = (TextView) rootView
					.findViewById(R.id.doctor_conversation_history_list_item_layout_tv_consulting_statu);

			// 将全局的监听赋值给接口
			rootView.setOnClickListener(this);
			rootView.setOnLongClickListener(this);
			this.mOnItemClickListener = onItemClickListener;
			this.mOnItemLongClickListener = onItemLongClickListener;

		}

		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				// The position can be RecyclerView.NO_POSITION (-1) while the item is being
				// removed.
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
	 * Codes 1 and 2 map to the "waiting for reply" and "in consultation" labels, and every other
	 * code, including 4, 8 and 16, maps to "consultation ended".
	 */
	public String getConsultingStatu(int statu, ViewHolder holder) {
		String status;
		switch (statu) {
		case 1:
			status = "等待回复";
			break;
		case 2:
			status = "咨询中";
			break;
		default:
			status = "咨询结束";
			break;
		}
		return status;
	}
}
