/*
 * Lists a user's saved collections page by page, opens image entries in a photo viewer and deletes
 * an entry after a long press. The user id comes from the extra_data intent extra and goes into
 * every request URL. Pull-to-refresh reloads the first page and clears the adapter; load-more asks
 * for entries whose Id is below minServerId, the id of the last entry received. The swipe layout's
 * refreshing spinner marks any request in flight, and a 408 failure re-sends the same request.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alderen.mobile.android.base.lib.view.CommonDialog;
import com.alderen.mobile.android.fzzs.patient.adapter.CollectionAdapter;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CollectionEntity;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.view.CusSwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements CusSwipeRefreshLayout.OnRefreshListener, CusSwipeRefreshLayout.OnLoadListener {

  public static final int MSG_CODE_NOTIFICATION = 0x0101;

  private CusSwipeRefreshLayout swipeRefreshLayout;
  private ListView lvCollections;
  private CollectionAdapter adapter;

  private CommonDialog deleteCollection;

  private String userId;
  /**
   * Id of the last item in the latest non-empty page, used as the load-more cursor; null makes the
   * next request start from the first page.
   */
  private String minServerId = null;
  /**
   * Page size, sent as $top.
   */
  private final int PAGENUM = 10;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.collection_layout);
    try {
      if (getIntent().hasExtra("extra_data")) {
        userId = getIntent().getStringExtra("extra_data");
      }
      // init runs even without the extra; userId then stays null and is formatted into the URLs as
      // the text null.
      init();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void init() {
    swipeRefreshLayout = (CusSwipeRefreshLayout) findViewById(R.id.collection_layout_swipe_refresh);
    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setOnLoadListener(this);
    swipeRefreshLayout.setColor(R.color.doctor_primary_theme_color, R.color.patient_primary_theme_color, R.color.common_swipelayout_red_color,
        R.color.common_swipelayout_orange_color);
    lvCollections = (ListView) findViewById(R.id.collection_layout_listview);
    getCollections(true);
    // Starts with no items; each page is added through loadItems as its response arrives.
    adapter = new CollectionAdapter(this, lvCollections, null);
    adapter.setImageOnClickListener(onImageClickListener);
    lvCollections.setAdapter(adapter);
    lvCollections.setOnItemLongClickListener(onItemLongClickListener);
  }

  @Override
  public void onRefresh() {
    getCollections(true);
  }

  @Override
  public void onLoad() {
    // The load indicator is cleared at once, while the request's progress shows through the
    // refreshing spinner set in getCollections.
    getCollections(false);
    swipeRefreshLayout.setLoading(false);
  }

  private View.OnClickListener onImageClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (null != view.getTag()) {
        int position = -1;
        CollectionEntity collectionEntity = null;
        try {
          // The tag is parsed as the item position; a non-numeric tag or a bad position is caught
          // and ends the click.
          position = Integer.valueOf(view.getTag().toString());
          collectionEntity = adapter.getItem(position);
          // only image collections open the photo viewer
          if (collectionEntity.getCategory() != 1 && collectionEntity.getCategory() != 3) {
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        try {
          // The viewer gets a one-item list holding only this entry's image URL, under the
          // imagelist key.
          List<AttachEntity> lstImageItems = new ArrayList<AttachEntity>();
          AttachEntity attachEntity = new AttachEntity();
          attachEntity.setAttachUrl(collectionEntity.getImageUrl());
          lstImageItems.add(attachEntity);

          Intent intent = new Intent();
          intent.setClass(CollectionActivity.this, PhotoViewActivity.class);
          Bundle bundle = new Bundle();
          bundle.putSerializable("imagelist", (Serializable) lstImageItems);
          intent.putExtras(bundle);
          startActivity(intent);
        } catch (Exception e) {

        }
      }
    }
  };

  private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View parentView, final int position, final long id) {
      deleteCollection = new CommonDialog(CollectionActivity.this, -1, new String[] { getString(R.string.delete) });
      deleteCollection.setCommonDialogItemListener(new CommonDialog.CommonDialogItemListener() {

        @Override
        public void back(int positon) {
          // The ListView position counts header rows, so they are subtracted to get the adapter
          // index; position 3 with one header deletes item 2.
          deleteCollection(position - ((ListView) parent).getHeaderViewsCount());
        }
      });
      deleteCollection.show();
      deleteCollection.hideTitle();
      return true;
    }
  };

  public void onClickListener(View view) {
    switch (view.getId()) {
    case R.id.common_head_layout_iv_left:
      finish();
      break;
    }

  }

  /**
   * get collections
   * 
   * @param isRefreshData true to reload from the first page
   */
  private void getCollections(final boolean isRefreshData) {
    // The spinner is shown only if it is not already up, so a refresh and a load-more share it.
    if (null != swipeRefreshLayout && !swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(true);
    }
    String uri = null;
    // set init value
    if (isRefreshData || null == minServerId) {
      // First page: skip 0 and top 10, newest first.
      minServerId = null;
      uri = String.format("%s/GetList?userId=%s &$orderby=CreateTime desc &$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection", userId, 0,
          PAGENUM);
    } else {
      // Load-more filters on Id lt the cursor while ordering by CreateTime desc, always with skip
      // 0; cursor 57 asks for up to 10 entries with Id below 57.
      uri = String.format("%s/GetList?userId=%s&$filter=Id lt %s &$orderby=CreateTime desc &$skip=%s&$top=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection",
          userId, minServerId, 0, PAGENUM);
    }
    // get collections
    AsyncHttpClientUtil.get(this, uri, new NormalHttpResponseHandler() {
      @Override
      public void onRequestSuccess(int statusCode, Header[] header, byte[] data, Object arg3) {
        if (statusCode == 200 || statusCode == 201) {
          try {
            // The clear happens only after a 200 or 201 response, so a failed refresh keeps the
            // old items.
            if (isRefreshData) {
              adapter.clear();
            }

            JSONArray jsonArray = JSONUtil.getJSONArray(new String(data));
            if (null != jsonArray && jsonArray.length() > 0) {
              List<CollectionEntity> items = new ArrayList<CollectionEntity>();
              JSONObject jsonCollection = null;
              for (int i = 0; i < jsonArray.length(); i++) {
                jsonCollection = JSONUtil.getJSONObjectByIndex(jsonArray, i);
                items.add(CollectionEntity.jsonToEntity(jsonCollection));
              }
              // The last item becomes the cursor; an empty page leaves it unchanged, so the next
              // load-more repeats the same query.
              minServerId = items.get(items.size() - 1).getId();
              adapter.loadItems(items);
            }
            if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
              swipeRefreshLayout.setRefreshing(false);
            }
          } catch (Exception e) {
          }
        } else {
          if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
          }
        }
      }

      @Override
      public void onRequestFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable throwable, Object arg4) {
        // A 408 re-sends the request in the same mode, refresh or load-more.
        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
          getCollections(isRefreshData);
        } else {
          if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
          }
        }
      }

    });
  }

  /**
   * position is an adapter index already corrected for header rows; the entry is removed locally,
   * by that same index, only after a 200 response.
   */
  private void deleteCollection(final int position) {
    if (null != swipeRefreshLayout && !swipeRefreshLayout.isRefreshing()) {
      swipeRefreshLayout.setRefreshing(true);
    }
    final CollectionEntity entity = adapter.getItem(position);
    // Entry 57 for user u1 gives the domain plus api/Collection/57?userId=u1.
    String URI = String.format("%s/%s?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Collection", entity.getId(), userId);
    AsyncHttpClientUtil.delete(this, URI, new NormalHttpResponseHandler(this) {
      @Override
      public void onRequestSuccess(int statusCode, Header[] header, byte[] data, Object extra) {
        if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
          swipeRefreshLayout.setRefreshing(false);
        }
        if (statusCode == 200) {
          adapter.remove(position);
        }
      }

      @Override
      public void onRequestFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable throwable, Object arg4) {
        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
          deleteCollection(position);
        } else {
          if (null != swipeRefreshLayout && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
          }
        }
      }
    });
  }
}
