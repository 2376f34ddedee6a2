/*
 * Shows the user's saved collection items in a list that pages backwards from the newest item.
 * Every resume reloads the first page. Pulling at the end of the list appends older pages, using
 * the id of the oldest loaded item as a cursor. A long-press offers deletion, and tapping an image
 * item opens it in the photo viewer. The fields minServerId, isFirstLoad and the two retry flags
 * are shared between the request callbacks, and isFirstLoad decides whether the progress dialog or
 * the swipe spinner is shown and later dismissed.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alderen.mobile.android.base.lib.view.CommonDialog;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.adapter.CollectionAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CollectionEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.view.FamilyMemberPopupWindow;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 患者 - 收藏界面
 */
public class PatientCollectionActivity extends BaseActivity implements CusSwipeRefreshLayout.OnLoadListener
{
    /**
     * The list is filled by adapter; its header rows, if any, shift positions relative to adapter
     * indexes.
     */
    private ListView lvCollections;

    private CollectionAdapter adapter;

    /* 加载进度 */
    private CusLoadingProgress mProgress;

    /**
     * Taken from the optional "extra_data" extra and put into every list and delete URL.
     */
    private String userId;

    /* popupwindow */
    private FamilyMemberPopupWindow popupWindow;

    public final static int MSG_CODE_NOTIFICATION = 0x101;

    /* 最小ServerId */
    private String minServerId = null;

    /* 加载条数 */
    private final int PAGENUM = 10;

    private Toolbar toolbar;

    private List<MemberEntity> lstMembers = new ArrayList<>();

    private CommonDialog deleteCollection;

    /**
     * True means loads show and dismiss mProgress; false means they use the swipe layout's refresh
     * spinner. It is set true by init and onStop and false by onLoad.
     */
    private boolean isFirstLoad = false;

    private CusSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Allows exactly one automatic retry of the list request after a request timeout. It is
     * cleared on success and after the retry's outcome.
     */
    private boolean collectionsRetried = false;

    /**
     * Same one-retry rule as collectionsRetried, but for delete requests.
     */
    private boolean deleteRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_collection_layout);
        try
        {
            // The extra is optional; without it userId stays null.
            if (getIntent().hasExtra("extra_data"))
                userId = getIntent().getStringExtra("extra_data");
            init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void init()
    {
        isFirstLoad = true;
        mProgress = new CusLoadingProgress(this);
        swipeRefreshLayout = (CusSwipeRefreshLayout) findViewById(R.id.collection_layout_swipe_refresh);
        swipeRefreshLayout.setOnLoadListener(this);
        // The layout is set to trigger from the end of the list, so its gesture calls onLoad for
        // older items rather than a top refresh.
        swipeRefreshLayout.setMode(CusSwipeRefreshLayout.Mode.PULL_FROM_END);
        swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color,
                R.color.common_swipelayout_red_color, R.color.common_swipelayout_orange_color);
        lvCollections = (ListView) findViewById(R.id.collection_layout_listview);
        adapter = new CollectionAdapter(this, lvCollections, null);
        adapter.setImageOnClickListener(onImageClickListener);
        lvCollections.setAdapter(adapter);
        lvCollections.setOnItemLongClickListener(onItemLongClickListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // After creation or a stop the blocking dialog is used; after a load-more in the same
        // visible session the swipe spinner is used instead.
        if (isFirstLoad)
        {
            if (mProgress != null && !mProgress.isShowing())
                mProgress.show();
        }
        else
        {
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(true);
        }
        // Each resume fetches page one and, on success, clears the adapter, so previously appended
        // older pages are dropped.
        getCollections(true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Makes the next resume use the progress dialog again.
        isFirstLoad = true;
    }

    /*
     * 控件监听
     */
    public void onClickListener(View v)
    {
        if (v.getId() == R.id.common_head_layout_iv_left)
        {
            finish();
        }
    }

    /**
     * 获取收藏
     * @param isRefreshData 是否刷新数据，true代表刷新，false代表加载更多
     */
    private void getCollections(final boolean isRefreshData)
    {
        String url;
        // Cursor paging: with skip fixed at 0, each page is the next PAGENUM items whose Id is
        // below the oldest loaded one, newest first. For example, if the oldest shown Id is 57,
        // the request asks for up to 10 items with Id lt 57.
        if (!isRefreshData && minServerId != null)
            url = String.format("%s/GetList?userId=%s&$filter=Id lt %s &$orderby=CreateTime desc &$skip=%s&$top=%s",
                    Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection", userId, minServerId, 0, PAGENUM);
        else
        {
            // A refresh, or a load-more before any page has set a cursor, resets the cursor and
            // requests the first page.
            minServerId = null;
            url = String.format("%s/GetList?userId=%s &$orderby=CreateTime desc &$skip=%s&$top=%s",
                    Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection", userId, 0, PAGENUM);
        }
        AsyncHttpClientUtil.get(this, url, new NormalHttpResponseHandler()
        {

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object extra)
            {
                collectionsRetried = false;
                swipeRefreshLayout.setLoading(false);
                if (statusCode == 200 || statusCode == 201)
                {
                    try
                    {
                        // Only a refresh replaces the list; a load-more appends to it.
                        if (isRefreshData)
                            adapter.clear();
                        JSONArray jsonArray = JSONUtil.getJSONArray(new String(responseBody));
                        // An empty or unparsable array leaves the cursor unchanged, so the next
                        // load-more repeats the same query.
                        if (jsonArray != null && jsonArray.length() > 0)
                        {
                            List<CollectionEntity> tempList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject temp = JSONUtil.getJSONObjectByIndex(jsonArray, i);
                                tempList.add(CollectionEntity.jsonToEntity(temp));
                            }
                            // Because results are ordered by CreateTime descending, the last entry
                            // is the oldest, and its Id becomes the bound for the next page.
                            minServerId = tempList.get(tempList.size() - 1).getId();
                            adapter.loadItems(tempList);
                            if (tempList.size() > PAGENUM)
                                swipeRefreshLayout.setLoading(true);
                            else
                                swipeRefreshLayout.setLoading(false);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Dismisses whichever indicator onResume or onLoad started, choosing it by the
                    // same isFirstLoad flag.
                    if (isFirstLoad)
                    {
                        if (mProgress != null && mProgress.isShowing())
                            mProgress.dismiss();
                    }
                    else
                    {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error,
                    Object extra)
            {
                // The flag is set before re-issuing the request, so a second timeout falls through
                // to the cleanup branch.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !collectionsRetried)
                {
                    collectionsRetried = true;
                    getCollections(isRefreshData);
                }
                else
                {
                    collectionsRetried = false;
                    swipeRefreshLayout.setLoading(false);
                    if (isFirstLoad)
                    {
                        if (mProgress != null && mProgress.isShowing())
                            mProgress.dismiss();
                    }
                    else
                    {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * 删除收藏
     * @param position 该条收藏位置
     */
    private void deleteCollection(final int position)
    {
        // Deletion reuses the swipe spinner as its busy indicator.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(true);
        // The item is looked up by adapter index when the request is made; the same index is later
        // passed to adapter.remove.
        CollectionEntity entity = adapter.getItem(position);
        String url = String.format("%s/%s?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection", entity.getId(), userId);
        AsyncHttpClientUtil.delete(this, url, new NormalHttpResponseHandler(this)
        {

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object extra)
            {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
                deleteRetried = false;
                if (statusCode == 200)
                {
                    adapter.remove(position);
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error,
                    Object extra)
            {
                // This allows one repeat of the delete after a timeout, using the same position.
                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT && !deleteRetried)
                {
                    deleteRetried = true;
                    deleteCollection(position);
                }
                else
                {
                    deleteRetried = false;
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onLoad()
    {
        // Switches indicator handling to the swipe spinner for this load and for later resumes
        // until onStop.
        isFirstLoad = false;
        getCollections(false);
    }

    /**
     * 返回点击事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back simply finishes, consuming the key; all other keys go to the default handling.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private View.OnClickListener onImageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The adapter is expected to tag image views with the item's position as text. A
            // non-numeric tag makes Integer.valueOf throw, which the outer catch logs.
            if (view.getTag() != null)
            {
                try
                {
                    int position = Integer.valueOf(view.getTag().toString());
                    final CollectionEntity entity = adapter.getItem(position);
                    // Only category 1 items open the viewer, with a one-element image list built
                    // from the item's image URL.
                    if (entity.getCategory() == 1)
                    {
                        try
                        {
                            List<AttachEntity> lstImageItems = new ArrayList<>();
                            AttachEntity item = new AttachEntity();
                            item.setAttachUrl(entity.getImageUrl());
                            lstImageItems.add(item);
                            Intent intent = new Intent();
                            intent.setClass(PatientCollectionActivity.this, PhotoViewActivity.class);
                            Bundle bundle = new Bundle();
                            // ArrayList implements Serializable, so the cast holds and the list
                            // can travel in the bundle under "imagelist".
                            bundle.putSerializable("imagelist", (Serializable) lstImageItems);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // The dialog offers a single "delete" choice; its selection callback starts the server
            // delete.
            deleteCollection = new CommonDialog(PatientCollectionActivity.this, -1,
                    new String[] { getString(R.string.delete) });
            deleteCollection.setCommonDialogItemListener(new CommonDialog.CommonDialogItemListener()
            {
                @Override
                public void back(int positon)
                {
                    // ListView positions count header rows, so the header count is subtracted to
                    // get the adapter index. For example, with one header a long-press at position
                    // 3 deletes adapter item 2.
                    deleteCollection(position - ((ListView) parent).getHeaderViewsCount());
                }
            });
            deleteCollection.show();
            deleteCollection.hideTitle();
            return true;
        }
    };
}
