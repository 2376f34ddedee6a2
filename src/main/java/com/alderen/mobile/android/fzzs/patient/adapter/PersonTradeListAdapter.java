/*
 * Feeds a RecyclerView with account trade records, one row per TradeEntity, showing the
 * description, counterpart name, update time and signed coin change. The list is held by reference
 * and swapped wholesale through update, which rebinds every row. Click and long-click listeners
 * are handed to each ViewHolder when it is created. They receive the row's adapter position when
 * the row is tapped.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.TradeEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersonTradeListAdapter extends RecyclerView.Adapter<PersonTradeListAdapter.ViewHolder> {
    private static final int IS_NORMAL = 1;
    private static final int IS_HEADER = 2;
    private static final int IS_FOOTER = 3;
    private TradeEntity tradeEntity;
    private List<TradeEntity> lstEntity = new ArrayList<TradeEntity>();
    private Context mContext;
    private boolean hidenMore = false;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private View.OnClickListener mOnClickListener;

    /**
     * The raw List is stored as given, without copying or checking its elements.
     */
    public PersonTradeListAdapter(Context context, List lstEntity) {
        this.mContext = context;
        this.lstEntity = lstEntity;
    }

    public boolean isHidenMore() {
        return hidenMore;
    }

    public void setHidenMore(boolean hidenMore) {
        this.hidenMore = hidenMore;
    }

    /**
     * Replaces the whole list and rebinds every row; no item-level notifications are sent, so no
     * change animations run.
     */
    public void update(List<TradeEntity> lstEntity) {
        this.lstEntity = lstEntity;
        notifyDataSetChanged();
    }

    /**
     * Each ViewHolder captures the listeners in onCreateViewHolder, so set them before rows are
     * first created; holders created earlier keep the old listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        this.mOnClickListener = listener;
    }

    public TradeEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position reports the footer type, e.g. with five records position 4 is the
        // footer and 0 to 3 are normal.
        return (position == lstEntity.size() - 1) ? IS_FOOTER : IS_NORMAL;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every view type inflates the same row layout, passing the parent only for layout
        // parameters and not attaching to it.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.person_trade_list_item_layout, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(itemView, mOnItemClickListener, mOnItemLongClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Returns early on an empty list and leaves the holder untouched.
            if (lstEntity.size() == 0 || lstEntity.size() <= 0) {
                return;
            }
            TradeEntity entity = lstEntity.get(position);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.tvdesc.setText(entity.getDescription());
            // A counterpart name that is empty or the literal text "null" shows as blank.
            if ("null".equals(entity.getTargeUserName()) || "".equals(entity.getTargeUserName())) {
                holder.tvdocname.setText("");
            } else {
                holder.tvdocname.setText(entity.getTargeUserName());
            }
            // Formats the update time as year-month-day hours:minutes:seconds in the device's
            // default time zone.
            holder.tvTime.setText(formatter.format(new Date(entity.getUpdateTime())));
            // Positive changes get a plus sign and the payment colour, e.g. 12.5 shows as +12.50元.
            // Zero and negative values show in black with their own sign, e.g. -3 shows as -3.00元.
            // A value that Double.valueOf cannot parse throws and skips the rest of the bind.
            double coin = Double.valueOf(entity.getChangeCoins());
            if (coin > 0) {
                holder.tvchangecoins.setText(String.format("%s%.2f%s", "+", coin, "元"));
                holder.tvchangecoins.setTextColor(mContext.getResources().getColor(R.color.payment_details_momey_color));
            } else {
                holder.tvchangecoins.setText(String.format("%.2f%s", coin, "元"));
                holder.tvchangecoins.setTextColor(Color.BLACK);
            }
            // The last row hides its divider with INVISIBLE, which keeps the divider's space in
            // the layout.
            if (position == lstEntity.size() - 1) {
                holder.vbottomline.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            // Any binding failure is only printed, leaving the row partly filled.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return lstEntity.size();
    }

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onLongClickListener(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public TextView tvdesc;
        public TextView tvchangecoins;
        public TextView tvdocname;
        public TextView tvTime;
        public View vbottomline;
        private OnItemClickListener mOnItemClickListener;
        private OnItemLongClickListener mOnItemLongClickListener;

        public ViewHolder(View view, OnItemClickListener onItemClickListener, OnItemLongClickListener onItemLongClickListener) {
            super(view);
            tvdesc = (TextView) view.findViewById(R.id.person_trade_list_item_layout_tv_desc);
            tvchangecoins = (TextView) view.findViewById(R.id.person_trade_list_item_layout_tv_changecoins);
            tvdocname = (TextView) view.findViewById(R.id.person_trade_list_item_layout_tv_docname);
            tvTime = (TextView) view.findViewById(R.id.person_trade_list_item_layout_tv_date);
            vbottomline = view.findViewById(R.id.person_trade_list_item_layout_v_bottom_line);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            mOnItemClickListener = onItemClickListener;
            mOnItemLongClickListener = onItemLongClickListener;
        }

        /**
         * Leaves all views and listeners null, and no click handling is wired in this form.
         */
        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while a layout change is
                // pending, and the value is forwarded unchanged.
                mOnItemClickListener.onClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onLongClickListener(v, getAdapterPosition());
            }
            // Returning false leaves the long press unconsumed, so the view can still deliver a
            // normal click when the touch ends.
            return false;
        }
    }
}
