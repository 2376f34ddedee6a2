/*
 * Adapts a list of AttachEntity attachments to RecyclerView rows that each show one image. The
 * image is loaded through the shared ImageLoader from the thumbnail URL when there is one, and
 * otherwise from the full URL. When shading is on, a shade view covers each item that is not
 * selected. Click and long-click listeners are handed to each ViewHolder when it is created, and
 * they report the clicked adapter position back to the caller, who can read the entity with
 * getItem.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 专辑列表页面里,弹出来的窗口的适配器
 */
public class AlbumListPopupWindowAdapter extends RecyclerView.Adapter<AlbumListPopupWindowAdapter.ViewHolder> {
    private Context mContext;

    /**
     * Replaced rather than filled by the constructor and update; it must be non-null once set,
     * because getItemCount reads its size.
     */
    private List<AttachEntity> lstEntity = new ArrayList<>();

    private boolean isShade = false;

    private ImageLoader imageLoader;


    private OnItemClickListener mOnItemClickListener;

    private OnItemLongClickListener mOnItemLongClickListener;

    public AlbumListPopupWindowAdapter(Context context, List<AttachEntity> lstPhotos) {
        mContext = context;
        this.lstEntity = lstPhotos;

        imageLoader = ImageLoader.getInstance();
    }


    /**
     * onBindViewHolder changes the shade only while this is true; setting it does not rebind, so
     * it takes effect from the next bind.
     */
    public void setShowShade(boolean _isShade) {
        this.isShade = _isShade;

    }

    public void update(List<AttachEntity> _lstEntity) {
        this.lstEntity = _lstEntity;
        notifyDataSetChanged();
    }

    /**
     * Listeners are read only in onCreateViewHolder, so they must be set before holders are
     * created; holders made earlier keep the listener they were given.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }


    public AttachEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public AlbumListPopupWindowAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_popupwindow_item_layout, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView, mOnItemClickListener, mOnItemLongClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AlbumListPopupWindowAdapter.ViewHolder holder, int position) {
        try {
            AttachEntity item = lstEntity.get(position);

            // With shading off, the shade view's visibility is left as the layout or a previous
            // bind set it.
            if (isShade) {
                if (item.isSelected()) {
                    holder.vShade.setVisibility(View.GONE);
                } else {
                    holder.vShade.setVisibility(View.VISIBLE);
                }
            }

            // The thumbnail wins over the full URL. A URL containing "http" is used as it is, and
            // anything else is prefixed with Constants.IM_SERVER_DOMAIN, so "/a/b.jpg" becomes
            // Constants.IM_SERVER_DOMAIN + "/a/b.jpg".
            if (item.getAttachThumbnailUrl() != null) {
                if(item.getAttachThumbnailUrl().contains("http")){
                    imageLoader.displayImage(item.getAttachThumbnailUrl(), holder.ivPhoto);
                }else{
                    imageLoader.displayImage(Constants.IM_SERVER_DOMAIN+item.getAttachThumbnailUrl(), holder.ivPhoto);
                }
            } else {
                if(item.getAttachUrl().contains("http")){
                    imageLoader.displayImage(item.getAttachUrl(), holder.ivPhoto);
                }else{
                    imageLoader.displayImage(Constants.IM_SERVER_DOMAIN+item.getAttachUrl(), holder.ivPhoto);
                }
            }
        }catch(Exception ex){
            // Any failure, such as both URLs being null, is only printed, and the image view keeps
            // its previous content.
            ex.printStackTrace();
        }
    }

    /**
     * Clears the selected flag on every item except selectedPosition, whose flag is left
     * unchanged; it does not notify, so the caller must rebind. Example: with four items and
     * selectedPosition 2, items 0, 1 and 3 become unselected, and a position outside the list
     * clears all of them.
     */
    public void setShadeStatus(int selectedPosition){
        for(int i = 0;i<lstEntity.size();i++){
            if(i!=selectedPosition){
                lstEntity.get(i).setSelected(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return lstEntity.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView ivPhoto;

        public View vShade;

        private OnItemClickListener mOnItemClickListener;

        private OnItemLongClickListener mOnItemLongClickListener;

        public ViewHolder(View rootView, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(rootView);
            ivPhoto = (ImageView) rootView.findViewById(R.id.album_list_popupwindow_item_layout_iv_photo);
            vShade = rootView.findViewById(R.id.album_list_popupwindow_item_layout_v_shade);
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);

            mOnItemClickListener = onItemClickListener;
            mOnItemLongClickListener = onItemLongClickListener;
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, so listeners may receive -1.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
            }
            // Returning false leaves the long press unconsumed, so the item's click may also fire
            // afterwards.
            return false;
        }
    }


    public interface OnItemClickListener {
        public void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onLongClickListener(View view, int position);
    }
}
