/*
 * Pages one doctor's common problems from a Realm query into a RecyclerView. The full result,
 * filtered by doctor id and sorted by orderNum from highest to lowest, stays in mAllDatas. The
 * displayed list mDatas is only ever a prefix of it, which updateItems, updateItemsForAdd and
 * loadItems reset or grow in steps of up to 20. Row taps pass the problem's id to a
 * caller-supplied listener, and onDestory cancels any open transaction and closes the Realm.
 */
package com.alderen.mobile.android.fzzs.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.fzzs.patient.FZZSPApplication;
import com.alderen.mobile.android.fzzs.patient.R;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class CommonProblemAdapter extends RecyclerView.Adapter<CommonProblemAdapter.ViewHolder> {

    private static final String ACTION_TO = "intent_action_to";

    private List<CommonProblemEntity> mDatas = new ArrayList<CommonProblemEntity>();
    private RealmResults<CommonProblemEntity> mAllDatas;
    private final int PAGE_SIZE = 20;
    private ShadowTouchListener shadowTouchListener = new ShadowTouchListener();
    private Context mContext;
    // 持有Realm实例的引用
    private Realm mRealm;
    private final String doctorId;

    public CommonProblemAdapter(Context cxt, String doctorId) {
        mContext = cxt;
        // The query results and their entities are only readable while this Realm stays open;
        // onDestory closes it.
        mRealm = FZZSPApplication.getInstance().getSystemRealm();
        this.doctorId = doctorId;
        initAllData();
    }

    public int getPageSize() {
        return PAGE_SIZE;
    }

    /**
     * Each ViewHolder captures this when it is created, so it has to be set before the first
     * holder is made; onClick calls it without a null check.
     */
    private OnFunctionItemClickListener onFunctionItemClickListener;

    public void setOnFunctionItemClickListener(OnFunctionItemClickListener onFunctionItemClickListener) {
        this.onFunctionItemClickListener = onFunctionItemClickListener;
    }

    public interface OnFunctionItemClickListener {
        public void onItemOnClickListener(View view, String faqId);
    }

    /**
     * Runs the query once and caches the result for later calls; every paging method checks this
     * return value before reading mAllDatas.
     */
    private boolean initAllData() {

        if (mAllDatas == null) {
            mAllDatas = mRealm.where(CommonProblemEntity.class).equalTo("friendId", doctorId).findAllSorted("orderNum", Sort.DESCENDING);

        }
        return (mAllDatas != null);
    }

    @Override
    public CommonProblemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_problem_item_layout, parent, false);
        ViewHolder vh = new ViewHolder(view, onFunctionItemClickListener);
        return vh;
    }

    @Override
    public int getItemCount() {
        return (mDatas == null) ? 0 : mDatas.size();
    }

    private int firstOnlinePosition = 0;

    /**
     * With refresh, this resets to the first page, min(20, total); otherwise it keeps the current
     * length, capped at the total (40 shown of 35 gives 35). A size of 0 leaves mDatas unchanged.
     * It returns the length used.
     */
    public int updateItems(boolean refresh) {
        int size = 0;
        if (initAllData()) {

            if (refresh) {
                size = PAGE_SIZE;

                if (size > mAllDatas.size()) {
                    size = mAllDatas.size();
                }

            } else {
                size = getItemCount();

                if (size > mAllDatas.size()) {
                    size = mAllDatas.size();
                }
            }

            if (size > 0) {
                firstOnlinePosition = 0;
                mDatas = mAllDatas.subList(0, size);
                notifyDataSetChanged();
            }
        }
        return size;
    }

    /**
     * Grows the shown prefix by one row, capped at the total: 20 shown of 21 gives 21, and 21 of
     * 21 stays at 21.
     */
    public int updateItemsForAdd() {
        int size = 0;
        if (initAllData()) {

            size = getItemCount() + 1;
            if (size > mAllDatas.size()) {
                size = mAllDatas.size();
            }

            if (size > 0) {
                firstOnlinePosition = 0;
                mDatas = mAllDatas.subList(0, size);
                notifyDataSetChanged();
            }
        }
        return size;
    }


    /**
     * Because the query sorts descending, the last shown row has the lowest orderNum shown; the
     * result is 0 when nothing is shown.
     */
    public int getLastItemOrderNum() {
        int updateTime = 0;
        if (mDatas != null && mDatas.size() > 0) {
            CommonProblemEntity friendlist = mDatas.get(mDatas.size() - 1);
            updateTime = friendlist.getOrderNum();
        }

        return updateTime;
    }

    /**
     * Highest orderNum shown, from the first row; 0 when nothing is shown.
     */
    public int getFirstItemOrderNum() {
        int updateTime = 0;
        if (mDatas != null && mDatas.size() > 0) {
            CommonProblemEntity friendlist = mDatas.get(0);
            updateTime = friendlist.getOrderNum();
        }

        return updateTime;
    }

    /**
     * Extends the prefix by up to one page and returns how many rows were added: with 20 shown of
     * 35, the end is 35 and the count is 15. When everything is shown, it returns 0 and does not
     * notify.
     */
    public int loadItems() {
        int loadcount = 0;
        if (initAllData()) {

            int endIndex = getItemCount() + PAGE_SIZE;
            if (endIndex > mAllDatas.size()) {
                endIndex = mAllDatas.size();

            }

            loadcount = endIndex - getItemCount();

            if (loadcount > 0) {
                firstOnlinePosition = 0;
                mDatas = mAllDatas.subList(0, endIndex);
                notifyDataSetChanged();
            }
        }
        return loadcount;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CommonProblemEntity collectionEntity = mDatas.get(position);
        holder.tvQuestion.setText(collectionEntity.getQuestion());
        collectionEntity.getAttachs();
        collectionEntity.getAnswerText();
    }

    public void onDestory() {
        // Any open transaction is cancelled first, so the Realm is not closed in the middle of a
        // write.
        if (mRealm != null && mRealm.isInTransaction()) {
            mRealm.cancelTransaction();
        }

        if (mRealm != null) {
            mRealm.close();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnFunctionItemClickListener onFunctionItemClickListener;

        private View rootView;
        private TextView tvQuestion;
        private LinearLayout rlItem;


        public ViewHolder(View itemView, OnFunctionItemClickListener onFunctionItemClickListener) {
            super(itemView);
            this.tvQuestion = (TextView) itemView.findViewById(R.id.common_problem_item_layout_tv_question);

            this.onFunctionItemClickListener = onFunctionItemClickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder currently has no adapter position, for example while an
            // update is pending; the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // This reads mAllDatas rather than mDatas; the index matches because mDatas is always
            // a prefix of mAllDatas.
            String  faqId  = mAllDatas.get(position).getId();
            onFunctionItemClickListener.onItemOnClickListener(v, faqId);
        }


    }
}
