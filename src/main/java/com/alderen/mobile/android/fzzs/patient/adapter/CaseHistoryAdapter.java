/*
 * Shows a person's case history as a RecyclerView list whose row 0 is a header (portrait and name
 * taken from the account or member object passed in) and whose later rows are dated entries with
 * text, a delete button and up to nine photo thumbnails. The constructor reads the signed-in user
 * id from the "session_table" preferences, and each entry's owner id is compared with it to decide
 * whether its delete button shows. Callers fill the list through update, which appends, and clear,
 * which leaves one empty entity to occupy the header slot. Each ViewHolder turns item, long and
 * delete clicks into calls on the three listener interfaces with the adapter position. Tapping a
 * thumbnail opens PhotoViewActivity with the entry's whole photo list and, for grid photos, the
 * tapped index.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.listener.CirclePreDrawListener;
import com.alderen.mobile.android.base.lib.util.LogUtil;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.PhotoViewActivity;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CaseHistoryItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseHistoryAdapter extends RecyclerView.Adapter<CaseHistoryAdapter.ViewHolder> {
	private List<CaseHistoryItemEntity> lstEntity = new ArrayList<CaseHistoryItemEntity>();
	/**
	 * Only AccountEntity and MemberEntity are recognised when binding the header; any other object
	 * leaves the header's portrait and name as they were.
	 */
	private Object userEntity;
	private Context mContext;
	/**
	 * Empty string when no id is stored, so then the delete button only shows for entries whose
	 * owner id is also empty.
	 */
	private String currentUserId;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
    private OnDeleteItemClickListener mOnDeleteItemClickListener;

	public CaseHistoryAdapter(Context context, Object userEntity) {
		mContext = context;
		this.userEntity = userEntity;
		SharedPreferences sp = context.getSharedPreferences("session_table", Context.MODE_PRIVATE);
		String uid = sp.getString("user_id", "");
		currentUserId = uid;
	}

	public List<CaseHistoryItemEntity> getData() {
		return lstEntity;
	}

	/**
	 * Appends rather than replaces, and a null list throws at addAll. The range notice fires
	 * whenever the list held items before: one placeholder plus five new items gives size 6, so
	 * the insertion starts at 1 with count 5. notifyDataSetChanged then runs in every case.
	 */
	public void update(List<CaseHistoryItemEntity> lstData) {
		lstEntity.addAll(lstData);
		if (lstData.size() < lstEntity.size()) {
			notifyItemRangeInserted(lstEntity.size() - lstData.size(), lstData
					.size());
		}
		notifyDataSetChanged();
	}

	/**
	 * Sends no change notice, so the RecyclerView only refreshes on a later notify, such as the
	 * one update sends. The empty entity keeps position 0 for the header; without it the first
	 * real entry would be bound as the header.
	 */
	public void clear() {
		if (lstEntity != null) {
			lstEntity.clear();
			lstEntity.add(new CaseHistoryItemEntity());
		}
	}

	public void setOnItemClickListener(CaseHistoryAdapter.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(CaseHistoryAdapter.OnItemLongClickListener listener){
		mOnItemLongClickListener = listener;
	}
	
	public void setOnDeleteItemClickListener(CaseHistoryAdapter.OnDeleteItemClickListener listener){
		mOnDeleteItemClickListener = listener;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public CaseHistoryItemEntity getItem(int position){
		return lstEntity.get(position);
	}

	@Override
	public CaseHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		// Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
		View view = 
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.person_case_history_tree_list_item_layout, parent, false);

		// Listeners are copied into each holder when it is created, so a setter called later only
		// reaches holders created after that call.
		CaseHistoryAdapter.ViewHolder vh = new CaseHistoryAdapter.ViewHolder(view, mOnItemClickListener, mOnItemLongClickListener, mOnDeleteItemClickListener);
		return vh;
	}
    
	/**
	 * 重置视图
	 */
	private void resetView(CaseHistoryAdapter.ViewHolder holder) {
		// Recycled holders still carry the previous entry's date and photos. Cells are made
		// INVISIBLE rather than GONE so each row keeps its spacing. Each of the three rows must
		// have at least three ImageView children, or the cast or getChildAt fails.
		holder.tvDate.setText("");
		holder.llFirstPhotoRow.setVisibility(View.GONE);
		holder.llSecondPhotoRow.setVisibility(View.GONE);
		holder.llThirdPhotoRow.setVisibility(View.GONE);
		
		for (int i = 0; i < 3; i++) {
			((ImageView) holder.llFirstPhotoRow.getChildAt(i)).setImageDrawable(null);
			((ImageView) holder.llFirstPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
			((ImageView) holder.llSecondPhotoRow.getChildAt(i)).setImageDrawable(null);
			((ImageView) holder.llSecondPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
			((ImageView) holder.llThirdPhotoRow.getChildAt(i)).setImageDrawable(null);
			((ImageView) holder.llThirdPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBindViewHolder(final CaseHistoryAdapter.ViewHolder holder, int position) {
		// In the header branch this entity is not read: position 0 is always drawn as the header,
		// whatever it holds.
		CaseHistoryItemEntity entity = lstEntity.get(position);

		try {
			if (position == 0) {
				CircleImageView civProfile = (CircleImageView) holder.headerView
						.findViewById(R.id.person_case_history_tree_item_layout_civ_header);
				TextView tvName = (TextView) holder.headerView
						.findViewById(R.id.person_case_history_tree_item_layout_tv_name);

				holder.contentView.setVisibility(View.GONE);
				if (userEntity instanceof AccountEntity) {
					AccountEntity accountEntity = (AccountEntity) userEntity;
					// The empty-string check comes first, and equals returns false for a null
					// argument, so a null URL still reaches the null check and gets the default
					// avatar.
					if ("".equals(accountEntity.getPortraitUrl()) || accountEntity.getPortraitUrl() == null) {
						civProfile.setImageResource(R.drawable.ic_avatar);
					}
					else {
						Utils.loadPortrait(mContext, civProfile,
								accountEntity.getPortraitLocalPath(),
								FZZSPUtil.getDownLoadUrl(accountEntity.getPortraitUrl()));
					}

					tvName.setText(accountEntity.getAccountName());
				}
				else if (userEntity instanceof MemberEntity) {
					MemberEntity memberEntity = (MemberEntity) userEntity;
					if ("".equals(memberEntity.getPortraitUrl()) || memberEntity.getPortraitUrl() == null) {
						civProfile.setImageResource(R.drawable.ic_avatar);
					}
					else {
						Utils.loadPortrait(mContext, civProfile,
								memberEntity.getPortraitLocalPath(),
								FZZSPUtil.getDownLoadUrl(memberEntity.getPortraitUrl()));
					}
					
					tvName.setText(memberEntity.getNickname());
				}

				holder.headerView.setVisibility(View.VISIBLE);
			}
			else {
				// Only content rows are reset, since the header branch hides contentView
				// completely.
				resetView(holder);
				
				holder.contentView.setVisibility(View.VISIBLE);
				holder.headerView.setVisibility(View.GONE);
				
				holder.tvDate.setText(Utils.getDateFmtFromTime(entity.getDateTime()));
				holder.tvContent.setText(entity.getContent());
				// Case-insensitive match on the owner id; a null owner id fails the match and
				// hides the button.
				setDeleteViewStatus(holder.ibtnDelete,
                        currentUserId.equalsIgnoreCase(entity.getOwnerId()));
				
				setPhoto(holder, mContext, entity.getImageItems());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemCount() {
		return lstEntity.size();
	}
	
	/**
	 * 设置控件是否可删除
	 */
	public void setDeleteViewStatus(ImageButton ibtnDelete, final boolean isShow){
		if(isShow){
			ibtnDelete.setVisibility(View.VISIBLE);
		}
		else{
			ibtnDelete.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置图片
	 * @param holder
	 * @param context
	 * @param lstPhoto
	 */
    public void setPhoto(CaseHistoryAdapter.ViewHolder holder, Context context, final List<AttachEntity> lstPhoto){
		// One photo goes to the large single view and more than one goes to the grid; a null or
		// empty list hides both.
		try {
			if (lstPhoto != null) {
				if (lstPhoto.size() == 1) { 	//仅一张图片

					Utils.loadThumbnailPhoto(context, holder.ivPhoto, 
							lstPhoto.get(0).getAttachLocalPath(), 
							FZZSPUtil.getDownLoadUrl(lstPhoto.get(0).getAttachThumbnailUrl()), 0.25f, null);
					// For the single view this tag is not used as an index: the click handler
					// skips current_position when the view id is the single-photo view.
					holder.ivPhoto.setTag(lstPhoto.get(0).getAttachName());
					holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent();
								intent.setClass(mContext, PhotoViewActivity.class);
								Bundle data = new Bundle();
								// The listener captures the whole list. The cast needs a
								// Serializable list implementation such as ArrayList; otherwise
								// the ClassCastException is caught and logged.
								data.putSerializable("imagelist", (Serializable) lstPhoto);
								if (v.getId() != R.id.person_case_history_tree_item_layout_iv_only_one_photo
										&& v.getTag() != null) {
									data.putInt("current_position", Integer.valueOf(v.getTag().toString()));
								}

								intent.putExtras(data);
								mContext.startActivity(intent);
							}
							catch (Exception ex) {
								// getClass() here names the anonymous listener class, not the
								// adapter.
								LogUtil.log(getClass().getName(), "OnPhotoClickListener " + "to preview photo error:"
										+ ex.toString());
							}
						}
					});
					holder.ivPhoto.setVisibility(View.VISIBLE);
					holder.panelPhotos.setVisibility(View.GONE);
				}
				else if (lstPhoto.size() > 1) {
					holder.ivPhoto.setVisibility(View.GONE);
					holder.panelPhotos.setVisibility(View.VISIBLE);

					int photoCount = lstPhoto.size();
					// With two or three photos only the first row is used. With more, rows fill
					// three at a time, and photos beyond the ninth are never shown.
					if (photoCount > 3) {
                        /* 最多三行三列 */
						for (int i = 1; photoCount > 0 && i <= 3; i++, photoCount = photoCount - 3) {
							LinearLayout panel = null;
							if (i == 1) {
								holder.llFirstPhotoRow.setVisibility(View.VISIBLE);
								panel = holder.llFirstPhotoRow;
							}
							else if (i == 2) {
								holder.llSecondPhotoRow.setVisibility(View.VISIBLE);
								panel = holder.llSecondPhotoRow;
							}
							else if (i == 3) {
								holder.llThirdPhotoRow.setVisibility(View.VISIBLE);
								panel = holder.llThirdPhotoRow;
							}

							// Passes the number still to place, capped at three, so a short last
							// row fills only its leading cells.
							addPhotoToPanel(context, lstPhoto, panel, i, photoCount > 3 ? 3 : photoCount);
						}
					}
					else {
						holder.llFirstPhotoRow.setVisibility(View.VISIBLE);

						// A row's own index equals the list index here, because everything fits in
						// the first row.
						for (int i = 0; i < lstPhoto.size(); i++) {
							View photoView = holder.llFirstPhotoRow.getChildAt(i);
							photoView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Intent intent = new Intent();
										intent.setClass(mContext, PhotoViewActivity.class);
										Bundle data = new Bundle();
										data.putSerializable("imagelist", (Serializable) lstPhoto);
										if (v.getId() != R.id.person_case_history_tree_item_layout_iv_only_one_photo
												&& v.getTag() != null) {
											data.putInt("current_position", Integer.valueOf(v.getTag().toString()));
										}

										intent.putExtras(data);
										mContext.startActivity(intent);
									}
									catch (Exception ex) {
										LogUtil.log(
												getClass().getName(),
												"OnPhotoClickListener "
														+ "to preview photo error:" + ex.toString());
									}
								}
							});

							AttachEntity photo = lstPhoto.get(i);

							Utils.loadThumbnailPhoto(context,
									(ImageView) photoView, photo.getAttachLocalPath(),
									FZZSPUtil.getDownLoadUrl(photo.getAttachThumbnailUrl()), 0.25f, null);
							photoView.setVisibility(View.VISIBLE);
							// The tag holds the list index as a string. The click handler parses
							// it into current_position so the viewer opens on the tapped photo.
							photoView.setTag(String.valueOf(i));
							photoView.getViewTreeObserver().addOnPreDrawListener(
									new CirclePreDrawListener(photoView));
						}
					}
				}
				else {
					holder.ivPhoto.setVisibility(View.GONE);
					holder.panelPhotos.setVisibility(View.GONE);
				}
			}
			else {
				holder.ivPhoto.setVisibility(View.GONE);
				holder.panelPhotos.setVisibility(View.GONE);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 将图片添加到panel
	 * @param context
     * @param panel
     * @param line
     * @param count
     */
	private void addPhotoToPanel(Context context, final List<AttachEntity> lstPhotos, LinearLayout panel, int line, int count) {
		for (int i = 0; i < count; i++) {
			View photoView = panel.getChildAt(i);
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent();
						intent.setClass(mContext, PhotoViewActivity.class);
						Bundle data = new Bundle();
						data.putSerializable("imagelist", (Serializable) lstPhotos);
						if (v.getId() != R.id.person_case_history_tree_item_layout_iv_only_one_photo
								&& v.getTag() != null) {
							data.putInt("current_position", Integer.valueOf(v.getTag().toString()));
						}

						intent.putExtras(data);
						mContext.startActivity(intent);
					}
					catch (Exception ex) {
						LogUtil.log(getClass().getName(), 
								"OnPhotoClickListener " + "to preview photo error:" + ex.toString());
					}
				}
			});

			// Maps row and column back to the list, for example row 2, cell 1 gives (2 - 1) * 3 +
			// 1 = 4.
			int index = (line - 1) * 3 + i;
			AttachEntity photo = lstPhotos.get(index);

			Utils.loadThumbnailPhoto(context, (ImageView) photoView, 
					photo.getAttachLocalPath(),
					FZZSPUtil.getDownLoadUrl(photo.getAttachThumbnailUrl()), 0.25f, null);
			photoView.setVisibility(View.VISIBLE);
			// The tag uses the list-wide index rather than the cell index, so current_position
			// points into the full list.
			photoView.setTag(String.valueOf(index));
			photoView.getViewTreeObserver().addOnPreDrawListener(
					new CirclePreDrawListener(photoView));
		}
	}
	
	/**
	 * One layout holds both the header section and the entry section, and onBindViewHolder shows
	 * one and hides the other. Listener references are fixed when the holder is built.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		public View headerView;
		public View contentView;
		public TextView tvDate;
		public TextView tvContent;
		public ImageButton ibtnDelete;
		public ImageView ivPhoto;
		public LinearLayout panelPhotos;
		public LinearLayout llFirstPhotoRow;
		public LinearLayout llSecondPhotoRow;
		public LinearLayout llThirdPhotoRow;
		private CaseHistoryAdapter.OnItemClickListener mOnItemClickListener;
		private CaseHistoryAdapter.OnItemLongClickListener mOnItemLongClickListener;
        private CaseHistoryAdapter.OnDeleteItemClickListener mOnDeleteItemClickListener;

		public ViewHolder(View itemView, CaseHistoryAdapter.OnItemClickListener clickListener,
				CaseHistoryAdapter.OnItemLongClickListener longClickListener, CaseHistoryAdapter.OnDeleteItemClickListener onDeleteClickListener) {
			super(itemView);
			
			headerView = itemView
					.findViewById(R.id.person_case_history_tree_item_layout_rl_header_view);
			contentView = itemView
					.findViewById(R.id.person_case_history_tree_item_layout_ll_content_view);
			tvDate = (TextView) itemView
					.findViewById(R.id.person_case_history_tree_item_layout_tv_date);
			tvContent = (TextView) itemView
					.findViewById(R.id.person_case_history_tree_item_layout_tv_content);
			ibtnDelete = (ImageButton) itemView
					.findViewById(R.id.person_case_history_tree_item_layout_ibtn_delete);
			ivPhoto = (ImageView) itemView
					.findViewById(R.id.person_case_history_tree_item_layout_iv_only_one_photo);
			panelPhotos = (LinearLayout) itemView
					.findViewById(R.id.person_case_history_tree_item_layout_panel_photos);
			llFirstPhotoRow = (LinearLayout) itemView
					.findViewById(R.id.circle_item_layout_tr_first_row);
			llSecondPhotoRow = (LinearLayout) itemView
					.findViewById(R.id.circle_item_layout_tr_second_row);
			llThirdPhotoRow = (LinearLayout) itemView
					.findViewById(R.id.circle_item_layout_tr_third_row);

			// The same handler serves the delete button and the whole row, and it tells them apart
			// by view id.
			ibtnDelete.setOnClickListener(this);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			
			mOnItemClickListener = clickListener;
			mOnItemLongClickListener = longClickListener;
			mOnDeleteItemClickListener = onDeleteClickListener;
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
			// and listeners receive that value unchanged.
			if(v.getId() == R.id.person_case_history_tree_item_layout_ibtn_delete){
				if (mOnDeleteItemClickListener != null) {
	                mOnDeleteItemClickListener.onClick(v, getAdapterPosition());
	            }
			}
			else{
				if (mOnItemClickListener != null) {
	                mOnItemClickListener.onClick(v, getAdapterPosition());
	                
	            }
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mOnItemLongClickListener != null) {
				mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
			}
			
			// Returning false leaves the long press unconsumed, so the framework can still deliver
			// a normal click when the touch ends.
			return false;
		}
	}
	
	/**
	 * The position is the adapter position, and position 0 is the header row.
	 */
	public interface OnItemClickListener {
		public void onClick(View v, int position);
	}
	
	/**
	 * Fired only by the delete button, which is shown only on entries owned by the signed-in user.
	 */
	public interface OnDeleteItemClickListener {
		public void onClick(View v, int position);
	}
	
	/**
	 * Fired on every long press of a row, including the header at position 0.
	 */
	public interface OnItemLongClickListener {
		public void onLongClickListener(View v, int position);
	}
	
}
