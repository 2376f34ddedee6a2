/*
 * Shows medicine reminders in a RecyclerView, one row each with a title, the daily cycle text, the
 * creation date, a thumbnail and an on/off switch. Row clicks, long clicks and user-driven switch
 * changes go to listeners the caller sets. Those listeners must be set before rows are created,
 * because each ViewHolder keeps the ones it was built with. closeRemind and removeItem post the
 * entity to CalendarHandler on the main looper. That handler runs calendarDel later, which reads
 * ids from the entity's event JSON into the shared eventId and reminderId fields.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.RemindTakeMedicineEntity;
import com.alderen.mobile.android.lib.imageloader.FailReason;
import com.alderen.mobile.android.lib.imageloader.ImageLoader;
import com.alderen.mobile.android.lib.imageloader.SimpleImageLoadingListener;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.view.CusProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemindTakeMedicineAdapter extends RecyclerView.Adapter<RemindTakeMedicineAdapter.ViewHolder> {

    private List<RemindTakeMedicineEntity> listData;
    private LayoutInflater inflater;
    private RecyclerView listview;
    private Context mContext;
    private SwitchOnCheckListener onCheckListener;
    private Map<Integer, Integer> selected;
    private CusProgress mProgress;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private RemindTakeMedicineEntity entity;
    private CalendarHandler mHandler;
    /**
     * Of these three codes, only CALENDAR_DELETE_CODE is matched in CalendarHandler.handleMessage;
     * any other what value falls through the switch and does nothing.
     */
    private final int CALENDAR_ADD_CODE = 256;
    private final int CALENDAR_DELETE_CODE = 257;
    private final int CALENDAR_UPDATE_CODE = 258;
    private FZZSApplication application;
    /**
     * Written by calendarDel and deleteCalendarRemind; after a pass over the event JSON it holds
     * the value of the last key visited.
     */
    private long eventId;
    private long reminderId;
    /**
     * The calendar provider's events content URI.
     */
    private static String calanderEventURL = "content://com.android.calendar/events";

    /**
     * Runs its messages on the looper given at construction; the constructor passes the context's
     * main looper, so calendarDel runs on the UI thread.
     */
    class CalendarHandler extends Handler {

        private RemindTakeMedicineAdapter adapter;

        public CalendarHandler(Looper looper, RemindTakeMedicineAdapter adapter) {
            super(looper);
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CALENDAR_DELETE_CODE:
                    calendarDel(msg.getData());
                    break;
            }
        }
    }


    /**
     * The context is cast to Activity to reach the application, so any other Context type throws
     * ClassCastException. A null list becomes an empty list. A non-null list is kept by reference,
     * so addItem, updateItem and removeItem also change the caller's list.
     */
    public RemindTakeMedicineAdapter(Context context, List<RemindTakeMedicineEntity> listData) {
        this.listData = new ArrayList<RemindTakeMedicineEntity>();
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mHandler = new CalendarHandler(context.getMainLooper(), this);

        if (listData != null) {
            this.listData = listData;
        }
        application = (FZZSApplication) ((Activity) mContext).getApplication();
        selected = new HashMap<Integer, Integer>();
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }


    public void setOnCheckListener(SwitchOnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    /**
     * The list is used as given: unlike the constructor, there is no empty-list substitution, and
     * getItemCount calls size() on it.
     */
    public void setListData(List<RemindTakeMedicineEntity> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }


    /**
     * New entries go to index 0, so the newest shows at the top.
     */
    public void addItem(RemindTakeMedicineEntity entity) {
        listData.add(0, entity);
        notifyDataSetChanged();
    }

    /**
     * position must be within the list, or List.set throws IndexOutOfBoundsException.
     */
    public void updateItem(int position, RemindTakeMedicineEntity entity) {
        listData.set(position, entity);
        notifyDataSetChanged();
    }

    /**
     * Only queues the delete message; the row stays in the list and nothing is redrawn.
     */
    public void closeRemind(int position) {
        RemindTakeMedicineEntity entity = listData.get(position);
        deleteReminder(entity);

    }

    /**
     * Every key's value is read with getLong and overwrites eventId, so the last key visited wins.
     * A value that is not a number is logged, and the loop moves on to the next key.
     */
    private void deleteCalendarRemind(RemindTakeMedicineEntity entity) {
        JSONObject event = JSONUtil.getJSONObject(entity.getEventJson());
        if (event != null && event.length() > 0) {
            Iterator<String> entityValueIterator = event.keys();
            while (entityValueIterator.hasNext()) {
                try {
                    eventId = event.getLong(entityValueIterator.next());
                    reminderId = entity.getReminderId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The delete message is posted before the row is removed, and it is handled only after this
     * method returns. Only the first entry whose id equals the given entity's id is removed; no
     * match leaves the list unchanged but still redraws.
     */
    public void removeItem(RemindTakeMedicineEntity entity) {
        deleteReminder(entity);
        for (int i = 0; i < listData.size(); i++) {
            RemindTakeMedicineEntity temp = listData.get(i);
            if (temp.getId().equals(entity.getId())) {
                listData.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.remind_take_medicine_item_layout, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView, onItemClickListener, onItemLongClickListener);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        RemindTakeMedicineEntity entity = listData.get(position);

        // "null".endsWith(remark) is true when remark is a suffix of "null", so "", "l", "ll",
        // "ull" and "null" all get the fixed default title.
        if (entity.getRemark() != null && !"null".endsWith(entity.getRemark())) {
            holder.tvMedicineName.setText(entity.getRemark());
        } else {
            holder.tvMedicineName.setText("吃药提醒");
        }
        String str = "";
        // Example: "|08:00||12:00|" becomes "|08:00,12:00|" and then "08:00,12:00" once the
        // remaining bars are stripped. A value with no leading or trailing bar leaves str empty,
        // so only the prefix is shown.
        String cycles = entity.getMedicationCycles().replace("||", ",");
        if (cycles.startsWith("|", 0) || cycles.endsWith("|")) {
            str = cycles.replace("|", "");
        }
        holder.tvTakeMedicineCycle.setText(String.format("每日 %s", str));

        // The first ten characters of the formatted time have dashes turned into slashes, so a
        // yyyy-MM-dd prefix shows as yyyy/MM/dd; a string shorter than ten characters throws
        // StringIndexOutOfBoundsException.
        String time = Utils.getDateFmtFromShortTime(entity.getCreateTime());
        holder.tvCreateTime.setText(time.substring(0, 10).replace("-", "/"));

        // The stored thumbnail is a path appended to Constants.IM_SERVER_DOMAIN; the default
        // drawable is shown while loading and on failure.
        if (entity.getThumbnail() != null && !"null".equals(entity.getThumbnail())) {
            ImageLoader.getInstance().displayImage(Constants.IM_SERVER_DOMAIN + entity.getThumbnail(), holder.cvMedicineImg,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            holder.cvMedicineImg.setImageResource(R.drawable.bg_med_default);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.e("com.alderen.fzzs", "onLoadingFailed:" + failReason.getCause());
                            holder.cvMedicineImg.setImageResource(R.drawable.bg_med_default);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {

                            // The loader's bitmap is replaced by one built from the cached file at
                            // a scale of 0.25; if that returns null, the loader's bitmap stays.
                            File f = ((FZZSApplication) ((Activity) mContext).getApplication()).getImageLoadCache().get(imageUri); //通过imageUri获取目标文件
                            Bitmap bmp = MessageBitmapCache.getInstance().getThumbnail(mContext, f.getAbsolutePath(), 0.25f);

                            if (bmp != null) {
                                ((ImageView) view).setImageBitmap(bmp);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });

        } else {
            holder.cvMedicineImg.setImageResource(R.drawable.bg_med_default);
        }

        // The listener is attached before setChecked below, so binding a recycled row also fires
        // it. The isPressed check lets only a user touch recolor the text and notify
        // onCheckListener. position is the bind-time index; the list changes here all call
        // notifyDataSetChanged, which rebinds it.
        holder.scSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (holder.scSwitch.isPressed()) {
                    holder.tvTakeMedicineCycle.setTextColor(b ? mContext.getResources().getColor(R.color.common_text_color) : mContext.getResources().getColor(R.color.common_text_input_hint_color));
                    if (onCheckListener != null) {
                        onCheckListener.onCheckListener(holder.scSwitch, position, b);
                    }
                }
            }
        });

        // The bind-time position is kept on the switch so code that only has the view can find its
        // row.
        holder.scSwitch.setTag(position);
        holder.scSwitch.setChecked(entity.isRemindSwitch());
        // The cycle text color follows the stored switch state: the normal text color when on, the
        // hint color when off.
        holder.tvTakeMedicineCycle.setTextColor(entity.isRemindSwitch() ? mContext.getResources().getColor(R.color.common_text_color) : mContext.getResources().getColor(R.color.common_text_input_hint_color));

    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Ids equal positions, so an item's id changes whenever items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setListView(RecyclerView listview) {
        this.listview = listview;
    }


    /**
     * pos is the position captured when the row was bound.
     */
    public interface SwitchOnCheckListener {
        void onCheckListener(View switchCompat, int pos, boolean checked);
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClick(View view, int position);
    }

    /**
     * Static, so it keeps no adapter reference; the listeners it holds are those set on the
     * adapter at creation time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        public TextView tvMedicineName;
        public TextView tvTakeMedicineCycle;
        public TextView tvCreateTime;
        public CircleImageView cvMedicineImg;
        public SwitchCompat scSwitch;
        public OnItemClickListener onItemClickListener;
        public OnItemLongClickListener onItemLongClickListener;

        public ViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(itemView);
            tvMedicineName = (TextView) itemView.findViewById(R.id.remind_take_medicine_item_layout_tv_take_medicine_name);
            tvTakeMedicineCycle = (TextView) itemView.findViewById(R.id.remind_take_medicine_item_layout_tv_take_medicine_cycle);
            tvCreateTime = (TextView) itemView.findViewById(R.id.remind_take_medicine_item_layout_tv_create_time);
            cvMedicineImg = (CircleImageView) itemView.findViewById(R.id.remind_take_medicine_item_layout_iv_medicine_img);
            scSwitch = (SwitchCompat) itemView.findViewById(R.id.remind_take_medicine_item_layout_sc_switch);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            this.onItemClickListener = onItemClickListener;
            this.onItemLongClickListener = onItemLongClickListener;
        }


        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item was removed
                // and the layout has not yet caught up.
                onItemClickListener.onClick(view, getAdapterPosition());
            }
        }


        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                // getPosition gives the position as last laid out, while onClick reports the
                // adapter position.
                onItemLongClickListener.onLongClick(view, getPosition());
            }
            // Returning true consumes the long press, even with no listener, so no click follows
            // it.
            return true;
        }
    }

    /**
     * The entity travels in a Bundle as a Serializable, and the work runs in a later main-looper
     * pass, not inside this call.
     */
    private void deleteReminder(RemindTakeMedicineEntity entity) {
        Message msg = new Message();
        Bundle extras = new Bundle();
        extras.putSerializable("entity", entity);
        msg.setData(extras);
        msg.what = CALENDAR_DELETE_CODE;
        mHandler.sendMessage(msg);
    }

    // Reads the event and reminder ids of the entity from its stored event JSON
    private void calendarDel(Bundle extras) {
        // Any exception stops the whole loop and is dropped without logging, unlike
        // deleteCalendarRemind, which catches per key and carries on.
        try {
            if (extras != null && extras.containsKey("entity")) {
                RemindTakeMedicineEntity entity = (RemindTakeMedicineEntity) extras.getSerializable("entity");
                {
                    JSONObject event = JSONUtil.getJSONObject(entity.getEventJson());
                    if (event != null && event.length() > 0) {
                        Iterator<String> entityValueIterator = event.keys();
                        while (entityValueIterator.hasNext()) {
                            // Each key overwrites eventId, leaving the value of the last key
                            // visited.
                            eventId = event.getLong(entityValueIterator.next());
                            reminderId = entity.getReminderId();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }
}
