/*
 * Backs a dialog list of check items. Each row is a map whose "Name" value is shown as the row
 * text, and updateData swaps in a new list and redraws.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alderen.mobile.android.fzzs.patient.R;

import java.util.List;
import java.util.Map;

/**
 * 检查项目列表: each row map holds "Name" and "Id"; the row shows the name.
 */
public class SelectCheckDialogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map<String, Object>> lstData;

    public SelectCheckDialogAdapter(Context context, List<Map<String, Object>> lstData) {
        this.inflater = LayoutInflater.from(context);
        this.lstData = lstData;
    }

    public void updateData(List<Map<String, Object>> lstData) {
        // The caller's list is kept by reference and is not copied.
        this.lstData = lstData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is; only the inflated row is new.
            convertView = inflater.inflate(R.layout.select_check_dialog_adapter_item_layout, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.select_check_dialog_adapter_item_layout_tv_name);
        // String.valueOf turns a missing or null "Name" into the text "null" instead of failing.
        tvName.setText(String.valueOf(lstData.get(position).get("Name")));
        return convertView;
    }
}
