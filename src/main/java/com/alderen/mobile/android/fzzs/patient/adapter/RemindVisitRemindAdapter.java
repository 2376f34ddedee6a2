/*
 * Shows visit reminders in a RecyclerView, one row each with the reminder name, its formatted
 * date, and either a day count, a today label or an overdue label. Row clicks and long clicks go
 * to listeners that each ViewHolder captures when it is created. removeItem posts the entity to
 * CalendarHandler on the main looper and then drops the matching row. The handler later deletes
 * the entity's event from the calendar through CalendarUtil.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.abstr.FZZSApplication;
import com.alderen.mobile.android.base.lib.util.CalendarUtil;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.RemindVisitEntity;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.view.CusProgress;

import java.util.ArrayList;
import java.util.List;

public class RemindVisitRemindAdapter extends RecyclerView.Adapter<RemindVisitRemindAdapter.ViewHolder> {

    /**
     * Package-private and replaced by reference in setData.
     */
    List<RemindVisitEntity> listData;
    private LayoutInflater inflater;
    private Context mContext;
    private RemindVisitEntity entity;
    private CusProgress mProgress;
    private CalendarHandler mHandler;
    private final int CALENDAR_ADD_CODE = 256;
    private final int CALENDAR_DELETE_CODE = 257;
    private final int CALENDAR_UPDATE_CODE = 258;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private FZZSApplication application;

    /**
     * Handles only CALENDAR_DELETE_CODE; it is built on the context's main looper, so the calendar
     * delete runs on the UI thread.
     */
    class CalendarHandler extends Handler {

        private RemindVisitRemindAdapter adapter;

        public CalendarHandler(Looper looper, RemindVisitRemindAdapter adapter) {
            super(looper);
            this.adapter = adapter;
        }

        /**
         * Suppresses lint's API-level check for this method.
         */
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case CALENDAR_DELETE_CODE:
                    Bundle extras = msg.getData();
                    if (extras != null && extras.containsKey("entity")) {
                        RemindVisitEntity entity = (RemindVisitEntity) extras.getSerializable("entity");
                        // Removes the device calendar event whose id was stored on the entity.
                        CalendarUtil.deleteEvent(mContext, entity.getEventId());

                    }
                    break;
            }
        }
    }


    /**
     * A null list becomes an empty list, and a non-null one is kept by reference. The context must
     * be an Activity, or the cast throws ClassCastException.
     */
    public RemindVisitRemindAdapter(Context context, List<RemindVisitEntity> list) {
        this.listData = new ArrayList<RemindVisitEntity>();
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);

        if (list != null) {
            this.listData = list;
        }

        this.mHandler = new CalendarHandler(context.getMainLooper(), this);

        application = (FZZSApplication) ((Activity) mContext).getApplication();
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * The calendar delete is queued first and runs after this returns. Only the first entry with
     * an equal id is removed, compared with equals on the list entry's id.
     */
    public void removeItem(RemindVisitEntity entity) {
        deleteReminder(entity);

        for (int i = 0; i < listData.size(); i++) {
            RemindVisitEntity temp = listData.get(i);
            if (temp.getId().equals(entity.getId())) {
                listData.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An inner class, so each holder references the adapter; the listeners are those set before
     * onCreateViewHolder ran.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public TextView tvName, tvDate, tvRemindDay, tvOverTime;
        public RelativeLayout rlDistanceText;
        private OnItemClickListener onItemClickListener;
        private OnItemLongClickListener onItemLongClickListener;

        public ViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.remind_visit_remind_item_layout_tv_name);
            tvDate = (TextView) itemView.findViewById(R.id.remind_visit_remind_item_layout_tv_date);
            rlDistanceText = (RelativeLayout) itemView.findViewById(R.id.remind_visit_remind_item_layout_rl_distance_text);
            tvRemindDay = (TextView) itemView.findViewById(R.id.remind_visit_remind_item_layout_tv_day_num);
            tvOverTime = (TextView) itemView.findViewById(R.id.remind_visit_remind_item_layout_tv_over_time);
            this.onItemClickListener = onItemClickListener;
            this.onItemLongClickListener = onItemLongClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(view, getAdapterPosition());
            }
        }


        @Override
        public boolean onLongClick(View view) {
            if (onItemLongClickListener != null) {
                onItemLongClickListener.onLongClickListener(view, getAdapterPosition());
            }
            // The long press is consumed when a listener handles it, so no click fires when the
            // press is released.
            return onItemLongClickListener != null;
        }
    }

    @Override
    public RemindVisitRemindAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.remind_visit_remind_item_layout, parent, false);

        ViewHolder viewHolder = new ViewHolder(itemView, onItemClickListener, onItemLongClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception while binding is printed and swallowed, which can leave a recycled row
        // showing some earlier values.
        try {

            final RemindVisitEntity entity = listData.get(position);
            holder.tvName.setText(entity.getRemindName());
            String date = Utils.getLongTimeWithShortTime(entity.getDateTime(), mContext);
            holder.tvDate.setText(date);
            // The comparison result is made a string and parsed back to an int for each branch
            // below.
            String day = "" + ConvertUtil.compareWithCurDate(entity.getDateTime());
            // Example: a value of 3 hides the overdue label and shows "3" in blue; 0 shows the
            // today label in blue; -2 shows the out-of-date label in the hint color. Each branch
            // sets both views' visibility because rows are recycled.
            if (Integer.parseInt(day) > 0) {
                holder.tvOverTime.setVisibility(View.GONE);
                holder.rlDistanceText.setVisibility(View.VISIBLE);

                holder.tvRemindDay.setTextColor(mContext.getResources().getColor(R.color.common_blue_color));
                holder.tvRemindDay.setText(day);
            } else if (Integer.parseInt(day) == 0) {
                holder.tvOverTime.setVisibility(View.VISIBLE);

                holder.rlDistanceText.setVisibility(View.GONE);

                holder.tvOverTime.setTextColor(mContext.getResources().getColor(R.color.common_blue_color));
                holder.tvOverTime.setText(mContext.getString(R.string.today));
            } else if (Integer.parseInt(day) < 0) {
                holder.rlDistanceText.setVisibility(View.GONE);

                holder.tvOverTime.setVisibility(View.VISIBLE);
                holder.tvOverTime.setTextColor(mContext.getResources().getColor(R.color.common_text_input_hint_color));
                holder.tvOverTime.setText(mContext.getResources().getString(R.string.has_out_of_day));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * The list is used as given, with no null check, and every row is redrawn.
     */
    public void setData(List<RemindVisitEntity> lstReminds) {
        listData = lstReminds;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClickListener(View view, int position);
    }

    /**
     * Ids equal positions, so they shift when rows are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * The message's what value routes it to the delete case, and the entity travels as a
     * Serializable in the message data.
     */
    private void deleteReminder(RemindVisitEntity entity) {
        Message msg = new Message();
        Bundle extras = new Bundle();
        extras.putSerializable("entity", entity);
        msg.setData(extras);
        msg.what = CALENDAR_DELETE_CODE;
        mHandler.sendMessage(msg);
    }
}
