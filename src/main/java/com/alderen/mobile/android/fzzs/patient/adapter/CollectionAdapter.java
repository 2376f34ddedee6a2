/*
 * Binds collected items to ListView rows, showing each as text, an image, a link card, or text
 * with an image depending on its category. Items arrive in batches through loadItems and are
 * appended to an in-memory list. getView reads that list by position, and remove and clear change
 * the same list. When there is nothing to show, a hint view is attached to the ListView as a
 * header. Taps on the image and the link panel go to one caller-supplied listener, which can read
 * the row position from the image's tag.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.CollectionEntity;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Compared with "IM" in getView; when it matches, the source label of every row is hidden.
     */
    private String fromModule;
    private LayoutInflater inflater;
    /**
     * Only set when the constructor receives a non-null ListView; while it is null the empty-hint
     * methods do nothing.
     */
    private ListView mListView;
    /**
     * Backing list for the rows; getItem, remove and getView index it directly by adapter
     * position.
     */
    private List<CollectionEntity> listData = new ArrayList<CollectionEntity>();
    private View.OnClickListener imageClickListener;
    /**
     * The hint header currently attached to mListView, or null when none is; this field is what
     * keeps createEmptyView from adding a second header.
     */
    private View emptyView;

    public CollectionAdapter(Context context, ListView listView, String fromModule) {
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.fromModule = fromModule;
        if (listView != null) {
            mListView = listView;
        }
    }

    /**
     * Inflates the no-data hint and adds it as a header only when none is attached, so repeated
     * calls still leave a single header.
     */
    public void createEmptyView() {
        if (mListView != null && emptyView == null) {
            emptyView = inflater.inflate(R.layout.common_no_data_hint_layout, null);
            TextView tvNoData = (TextView) emptyView.findViewById(R.id.common_no_data_hint_layout_tv_no_data);
            tvNoData.setText(R.string.common_no_data_hint);
            mListView.addHeaderView(emptyView);
        }
    }

    /**
     * Detaches the hint header and forgets it, so the next createEmptyView can add a fresh one.
     */
    public void removeEmptyView() {
        if (mListView != null && emptyView != null) {
            mListView.removeHeaderView(emptyView);
            emptyView = null;
        }
    }

    /**
     * getView attaches this only when it is non-null, so it has to be set before rows are bound
     * for them to use it.
     */
    public void setImageOnClickListener(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Appends a batch after the rows already held and drops the hint. A null or empty batch only
     * adds the hint header; it keeps existing rows and does not notify.
     */
    public void loadItems(List<CollectionEntity> datas) {
        if (datas != null && datas.size() > 0) {
            removeEmptyView();
            listData.addAll(datas);
            notifyDataSetChanged();
        } else {
            createEmptyView();
        }
    }

    /**
     * Adds the hint header before emptying the list, then notifies so the ListView drops every
     * row.
     */
    public void clear() {
        createEmptyView();
        if (listData != null) {
            listData.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public CollectionEntity getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when remove deletes an earlier row.
        return position;
    }

    public void remove(int position) {
        listData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // On first use of a row view, inflate it and cache its children in a ViewHolder stored in
        // the view's tag, so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.collection_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.ivPortrait = (ImageView) convertView.findViewById(R.id.collection_item_layout_iv_portrait);
            viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.collection_item_layout_tv_nickname);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.collection_item_layout_tv_content);
            viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.collection_item_layout_iv_image);
            viewHolder.rlLinkPanel = convertView.findViewById(R.id.collection_item_layout_rl_link_panel);
            viewHolder.ivLinkImage = (ImageView) convertView.findViewById(R.id.collection_item_layout_iv_link_image);
            viewHolder.tvLinkContent = (TextView) convertView.findViewById(R.id.collection_item_layout_tv_link_content);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.collection_item_layout_tv_date);
            viewHolder.tvFrom = (TextView) convertView.findViewById(R.id.collection_item_layout_tv_from);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.ivImage.setOnTouchListener(new ShadowTouchListener());
        // The tag is refreshed on every bind because recycled views move between positions; the
        // shared click listener reads it to find the tapped item.
        viewHolder.ivImage.setTag(position);
        if (imageClickListener != null) {
            viewHolder.ivImage.setOnClickListener(imageClickListener);
        }
        if (imageClickListener != null) {
            viewHolder.rlLinkPanel.setOnClickListener(imageClickListener);
        }
        CollectionEntity collectionEntity = listData.get(position);
        if (collectionEntity.getFromUser() != null) {
            // A portrait URL containing "http" is used as it is; any other value, such as
            // "/p/1.png", is treated as relative and becomes IM_SERVER_DOMAIN followed by
            // "/p/1.png".
            if (collectionEntity.getFromUser().getPortraitUrl() != null && collectionEntity.getFromUser().getPortraitUrl().contains("http")) {
                Utils.loadPortrait(mContext, viewHolder.ivPortrait, collectionEntity.getFromUser().getPortraitLocalPath(), collectionEntity.getFromUser().getPortraitUrl());
            } else {
                Utils.loadPortrait(mContext, viewHolder.ivPortrait, collectionEntity.getFromUser().getPortraitLocalPath(), String.format("%s%s", Constants.IM_SERVER_DOMAIN, collectionEntity.getFromUser().getPortraitUrl()));
            }
            String nickname = collectionEntity.getFromUser().getNickname();
            // A nickname stored as the literal text "null", in any letter case, is treated like a
            // missing one and shows the placeholder.
            if (nickname == null || "null".equalsIgnoreCase(nickname)) {
                viewHolder.tvNickname.setText(mContext.getString(R.string.content_not_filled));
            } else {
                viewHolder.tvNickname.setText(nickname);
            }
        } else {
            Utils.loadPortrait(mContext, viewHolder.ivPortrait, null, null);
            viewHolder.tvNickname.setText(mContext.getString(R.string.content_not_filled));
        }
        // The label starts as the generic text and is replaced only for the three known sources,
        // matched case-insensitively; for example, "im" gives the visit text. The shown label is
        // the collection_form text followed by this one.
        String fromStr = mContext.getString(R.string.other_remind);
        if ("Show".equalsIgnoreCase(collectionEntity.getFromResource())) {
            fromStr = mContext.getResources().getString(R.string.doctor_recommend);
        } else if ("IM".equalsIgnoreCase(collectionEntity.getFromResource())) {
            fromStr = mContext.getResources().getString(R.string.visit);
        } else if ("CommonProblem".equalsIgnoreCase(collectionEntity.getFromResource())) {
            fromStr = mContext.getResources().getString(R.string.common_problem);
        }
        viewHolder.tvFrom.setText(String.format("%s%s", mContext.getResources().getString(R.string.collection_form), fromStr));
        if ("IM".equalsIgnoreCase(fromModule)) {
            viewHolder.tvFrom.setVisibility(View.GONE);
        } else {
            viewHolder.tvFrom.setVisibility(View.VISIBLE);
        }
        viewHolder.tvDate.setText(Utils.getLongTimeWithShortTime(collectionEntity.getDate(), mContext));
        // Category picks the layout: 0 text only, 1 image only, 2 link card, 3 text with image.
        // Each case sets all three visibilities because the row may be recycled from another
        // category; any other value sets none and keeps those of the row's previous binding.
        switch (collectionEntity.getCategory()) {
            case 0:
                viewHolder.tvContent.setText(collectionEntity.getText());
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImage.setVisibility(View.GONE);
                viewHolder.rlLinkPanel.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.ivImage.setVisibility(View.VISIBLE);
                viewHolder.rlLinkPanel.setVisibility(View.GONE);
                // With an image URL, the thumbnail loads from the local path and that URL at scale
                // 0.3. Without one, the text field is taken as a server-relative path and prefixed
                // with IM_SERVER_DOMAIN.
                if (collectionEntity.getImageUrl() != null) {
                    Utils.loadThumbnailPhoto(mContext, viewHolder.ivImage, collectionEntity.getImageLocalPath(), collectionEntity.getImageUrl(), 0.3F, null);
                } else {
                    if (collectionEntity.getText() != null) {
                        Utils.loadThumbnailPhoto(mContext, viewHolder.ivImage, null, String.format("%s%s", Constants.IM_SERVER_DOMAIN, collectionEntity.getText()), 0.3F, null);
                    }
                }
                break;
            case 2:
                viewHolder.tvContent.setVisibility(View.GONE);
                viewHolder.ivImage.setVisibility(View.GONE);
                viewHolder.rlLinkPanel.setVisibility(View.VISIBLE);
                viewHolder.tvLinkContent.setText(collectionEntity.getLinkTitle());
                // A null or empty link image hides the thumbnail. Otherwise it loads at scale
                // 0.25, and a one-shot pre-draw listener sets its width to its height.
                if (collectionEntity.getLinkImageUrl() != null && collectionEntity.getLinkImageUrl().length() != 0) {
                    viewHolder.ivLinkImage.setVisibility(View.VISIBLE);
                    Utils.loadThumbnailPhoto(mContext, viewHolder.ivLinkImage, null, Constants.IM_SERVER_DOMAIN + collectionEntity.getLinkImageUrl(), 0.25F, null);
                    viewHolder.ivLinkImage.getViewTreeObserver().addOnPreDrawListener(
                            new PreDrawListener(viewHolder.ivLinkImage));
                } else {
                    viewHolder.ivLinkImage.setVisibility(View.GONE);
                }
                break;
            case 3:
                viewHolder.tvContent.setText(collectionEntity.getText());
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.ivImage.setVisibility(View.VISIBLE);
                viewHolder.rlLinkPanel.setVisibility(View.GONE);
                // When an image URL is present, this loads from the local path and the download
                // URL; otherwise it uses the text field as a server-relative path, as in category
                // 1.
                if (collectionEntity.getImageUrl() != null) {
                    Utils.loadThumbnailPhoto(mContext, viewHolder.ivImage, collectionEntity.getImageLocalPath(), collectionEntity.getDownloadUrl(), 0.3F, null);
                } else {
                    if (collectionEntity.getText() != null) {
                        Utils.loadThumbnailPhoto(mContext, viewHolder.ivImage, null, String.format("%s%s", Constants.IM_SERVER_DOMAIN, collectionEntity.getText()), 0.3F, null);
                    }
                }
                break;
        }
        return convertView;
    }

    /**
     * Runs before the link thumbnail's next draw, after it has been measured, and sets its width
     * to its measured height; a thumbnail measured 120 pixels tall becomes 120 wide.
     */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        private View view;

        public PreDrawListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onPreDraw() {
            // Unregisters itself first so it fires only once; getView registers a new one on every
            // bind of a link row.
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
            // The cast requires the thumbnail's parent to be a RelativeLayout; with any other
            // parent type this throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.view.getLayoutParams();
            params.width = view.getMeasuredHeight();
            this.view.setLayoutParams(params);
            // Returning true lets the current frame draw; the new width takes effect on the layout
            // pass that setLayoutParams requests.
            return true;
        }
    }

    class ViewHolder {
        public ImageView ivPortrait;
        public TextView tvNickname;
        public TextView tvContent;
        public ImageView ivImage;
        public View rlLinkPanel;
        public ImageView ivLinkImage;
        public TextView tvLinkContent;
        public TextView tvDate;
        public TextView tvFrom;
    }
}
