/*
 * Shows a list of entries, each a Map whose "Name" value becomes the row text, and reports a row
 * tap through OnItemClickListener with its adapter position. Items arrive one at a time through
 * add or as a whole list through update, and both redraw every row. Each ViewHolder keeps the
 * listener that is current when it is created, so setOnItemClickListener needs to run before the
 * first rows are created.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectVisitCheckTypeAdapter extends RecyclerView.Adapter<SelectVisitCheckTypeAdapter.ViewHolder> {

    private Context context;

    /**
     * Each map needs a non-null "Name" value, because onBindViewHolder calls toString on it and
     * would throw NullPointerException otherwise.
     */
    private List<Map<String,Object>> lstData = new ArrayList<>();
    private HashMap<String, Boolean> statesMap = new HashMap<>();

    private OnItemClickListener onItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_visit_checktype_list_item_layout, parent, false);
        ViewHolder vh = new ViewHolder(v, onItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.tvName.setText(lstData.get(position).get("Name").toString());

        // The divider is hidden only under the last row; both branches are set because holders are
        // recycled.
        if (position == getItemCount()-1) {
            holder.vBottomLine.setVisibility(View.GONE);
        }else {
            holder.vBottomLine.setVisibility(View.VISIBLE);
        }
    }

    public SelectVisitCheckTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return lstData.size();
    }


    public void add(Map<String,Object> item) {
        lstData.add(item);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference, so later add calls append to that same list.
     */
    public void update(List<Map<String,Object>> lstData) {
        this.lstData = lstData;
        notifyDataSetChanged();
    }

    /**
     * Returns the stored map itself, not a copy, so changes made to it alter that row's data and
     * show only after the adapter is notified.
     */
    public Map getItem(int position) {
        return lstData.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnItemClickListener onItemClickListener;

        private TextView tvName;
        private View vBottomLine;

        public ViewHolder(View itemView, OnItemClickListener onItemClickListener) {
            super(itemView);
            this.onItemClickListener = onItemClickListener;
            itemView.setOnClickListener(this);

            tvName = (TextView) itemView.findViewById(R.id.select_visit_checktype_list_item_layout_tv_name);
            vBottomLine = itemView.findViewById(R.id.select_visit_checktype_list_item_layout_bottom_line);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null)
                onItemClickListener.onClick(v, getAdapterPosition());
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }
}
