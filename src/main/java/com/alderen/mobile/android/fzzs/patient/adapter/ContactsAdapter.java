package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;

import java.util.List;

/**
 * 我的联系人: the list comes sorted by the first letter of each name (sortLetters); the first row
 * of each letter shows the letter above it, and getPositionForSection finds that row for the side bar.
 */
public class ContactsAdapter extends BaseAdapter {

    private Context mContext;
    private List<DoctorEntity> lstEntity;

    /**
     * userId is the account the contacts belong to; every row already carries it, so it is not kept.
     */
    public ContactsAdapter(Context context, List<DoctorEntity> lstEntity, String userId) {
        this.mContext = context;
        this.lstEntity = lstEntity;
    }

    @Override
    public int getCount() {
        return lstEntity.size();
    }

    @Override
    public DoctorEntity getItem(int position) {
        return lstEntity.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The first row whose letter is section, or -1 if there is none.
     */
    public int getPositionForSection(char section) {
        for (int i = 0; i < lstEntity.size(); i++) {
            if (getSectionForPosition(i) == Character.toUpperCase(section)) {
                return i;
            }
        }
        return -1;
    }

    private char getSectionForPosition(int position) {
        String letters = lstEntity.get(position).getSortLetters();
        return (letters == null || letters.length() == 0) ? '#' : Character.toUpperCase(letters.charAt(0));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contacts_adapter_item_layout, parent, false);
            holder = new ViewHolder();
            holder.tvLetter = (TextView) convertView.findViewById(R.id.contacts_adapter_item_layout_tv_letter);
            holder.ivPortrait = (ImageView) convertView.findViewById(R.id.contacts_adapter_item_layout_iv_portrait);
            holder.tvName = (TextView) convertView.findViewById(R.id.contacts_adapter_item_layout_tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DoctorEntity entity = lstEntity.get(position);
        char section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.tvLetter.setText(String.valueOf(section));
            holder.tvLetter.setVisibility(View.VISIBLE);
        } else {
            holder.tvLetter.setVisibility(View.GONE);
        }
        Utils.loadPortrait(mContext, holder.ivPortrait, entity.getPortraitLocalPath(), entity.getPortraitUrlForDownLoad());
        holder.tvName.setText(entity.getNickname());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvLetter;
        ImageView ivPortrait;
        TextView tvName;
    }
}
