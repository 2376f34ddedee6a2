/*
 * Drop-down list popup that shows the signed-in account first, followed by family members, and
 * reports taps to a listener set by the caller. The constructor fills the adapter with the members
 * passed in, then immediately requests the list from the server. A successful reply is parsed in
 * the background by AsynHelper and replaces the list shown. Every adapter update puts a row built
 * from the AccountEntity at position 0. Request failures go to VolleyUtils.processError, and a
 * timeout there restarts the whole load.
 */
package com.alderen.mobile.android.fzzs.patient.view;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.AccountEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

public class FamilyMemberPopupWindow extends PopupWindow {

    /**
     * A random UUID with its dashes removed (32 hex characters), so each popup instance tags its
     * requests with its own value.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");
    private Context mContext;
    private View root;
    private ListView listView;
    private MemberAdapter adapter;

    /**
     * Shared with the adapter by reference: update stores this same list and inserts the account
     * row into it.
     */
    private List<MemberEntity> lstMembers = new ArrayList<MemberEntity>();
    private VolleyUtils volleyUtils;

    private OnMyItemClickListener onMyItemClickListener;
    private AccountEntity accountEntity;

    public FamilyMemberPopupWindow(Context context, AccountEntity accountEntity, List<MemberEntity> lstMembers) {

        this.mContext = context;
        // The caller's list is kept as is, and the update call below adds the account row to its
        // front, so the caller's own list gains one entry.
        this.lstMembers = lstMembers;
        this.accountEntity = accountEntity;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.family_member_popup_window_layout,
                null);

        listView = (ListView) root.findViewById(R.id.family_member_popup_window_listview);
        adapter = new MemberAdapter(mContext);
        listView.setAdapter(adapter);
        // Shows the passed-in members right away, so the popup has content before the server reply
        // arrives.
        adapter.update(lstMembers);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the tap without a null check, so setOnMyItemClickListener must be
                // called before a row can be tapped. Position 0 is the account row; members start
                // at position 1.
                onMyItemClickListener.OnMyItemClick(parent, view, position, id);
            }
        });

        this.setContentView(root);

        // The height wraps the rows, while the width reuses the add-doctor popup's width
        // dimension.
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(context.getResources().getDimensionPixelSize(R.dimen.add_doctor_popupwindow_width));
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);

        // Runs during construction, so each new instance sends one request.
        loadData();
    }

    public List<MemberEntity> getLstMembers() {
        return lstMembers;
    }

    /**
     * Replaces only this field; the adapter keeps showing its own list until update runs again.
     */
    public void setLstMembers(List<MemberEntity> lstMembers) {
        this.lstMembers = lstMembers;
    }

    public OnMyItemClickListener getOnMyItemClickListener() {
        return onMyItemClickListener;
    }

    public void setOnMyItemClickListener(OnMyItemClickListener onMyItemClickListener) {
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            // 以下拉方式显示popupwindow
            this.showAsDropDown(parent);
        } else {
            this.dismiss();
        }
    }

    /**
     * Fetches the family member list with a GET. The string reply is passed as bytes to
     * AsynHelper, whose back callback receives the result as a List of MemberEntity.
     */
    private void loadData() {

        final String requestURL = Constants.HEALTHIM_SERVER_DOMAIN + "api/Account/GetFamilyMemberList";

        try {
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils<String>();
            }

            volleyUtils.get(String.class, requestURL, REQUEST_TAG, new VolleyUtils.OnFinishedListener() {
                @Override
                public void onSuccess(Object response) {

                    AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_FAMILY_MYMEMBER_LIST_TAG);
                    asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {

                            // Replaces the field with the parsed list. An empty result skips the
                            // adapter update, so the members given to the constructor stay on
                            // screen.
                            lstMembers = (List<MemberEntity>) object;

                            if (lstMembers.size() > 0) {
                                adapter.update(lstMembers);
                            }
                        }
                    });

                    // executeOnExecutor needs API 11, so older platforms fall back to plain
                    // execute; newer ones run the parse on a freshly created cached thread pool.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), response.toString().getBytes());
                    } else {
                        asynHelper.execute(response.toString().getBytes());
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // On a timeout, loadData is called again, which sends a fresh request with the
                    // same tag.
                    VolleyUtils.processError(mContext, error, new VolleyUtils.OnRequestTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            loadData();
                        }
                    }, null, null);
                }
            });

        } catch (Exception ex) {
            // Exceptions thrown while setting up the request are only printed; the popup keeps
            // showing the constructor's list.
            ex.printStackTrace();
        }

    }

    static class ViewHolder {

        public TextView title;

    }

    /**
     * Adapter whose rows show the nickname of each entry in its list, in order; it reads
     * accountEntity from the enclosing popup.
     */
    public class MemberAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private List<MemberEntity> lstMembers = new ArrayList<MemberEntity>();

        private MemberAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the given list itself and inserts, at index 0, a MemberEntity built from the
         * account's id, account name (as nickname) and portrait URL. For example, two members
         * passed in give three rows, with the account first.
         */
        private void update(List<MemberEntity> lstMembers) {
            this.lstMembers = lstMembers;

            MemberEntity entity = new MemberEntity();
            entity.setId(accountEntity.getId());
            entity.setNickname(accountEntity.getAccountName());
            entity.setPortraitUrl(accountEntity.getPortraitUrl());
            this.lstMembers.add(0, entity);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return lstMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return lstMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is a vertical LinearLayout holding one centred, single-line TextView with
            // top and bottom padding from common_left_margin_15.
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.gravity = Gravity.CENTER;
            TextView tv = new TextView(mContext);
            tv.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.common_left_margin_15), 0, mContext.getResources().getDimensionPixelSize(R.dimen.common_left_margin_15));
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(textLayoutParams);
            tv.setSingleLine(true);
            tv.setText(lstMembers.get(position).getNickname());
            tv.setTextColor(mContext.getResources().getColor(R.color.common_popoup_text_color));

            linearLayout.addView(tv);

            return linearLayout;
        }
    }

    /**
     * Receives the raw ListView click data; positions count the account row as 0.
     */
    public interface OnMyItemClickListener {
        public void OnMyItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
