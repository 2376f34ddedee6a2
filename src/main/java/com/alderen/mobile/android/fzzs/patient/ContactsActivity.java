/*
 * Shows the signed-in user's contacts as a list sorted by pinyin, with a letter side bar for
 * jumping to a section. On creation it reads the user id from the launching intent, wires the
 * views, and requests the contact list only when a network connection is available. A successful
 * response string is parsed into DoctorEntity objects by an AsynHelper task, then sorted and shown
 * through a ContactsAdapter. The loading panel moves between loading, empty and network-issue
 * states as the request succeeds, fails or times out, and a timeout issues the request again. The
 * doctor/patient radio group changes only the "new" caption.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.view.CusListLoadingResultView;
import com.alderen.mobile.android.base.lib.view.SideBar;
import com.alderen.mobile.android.fzzs.patient.adapter.ContactsAdapter;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.util.AsynHelper;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ContactsActivity extends BaseActivity {

    /**
     * Random per-instance tag with the dashes removed, passed with every request this screen
     * sends, retries included.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    private TextView tvNewTitle;
    private TextView tvDialog;
    private ListView lvFriends;

    private SideBar sideBar;

    private CusListLoadingResultView loadingResultView;

    private ContactsAdapter adapter;

    private VolleyUtils volleyUtils;

    /**
     * Shared by the parse callback, which first calls getFirstLetter on each entity and then uses
     * this object as the sort comparator.
     */
    private PinyinComparator pinyinComparator = new PinyinComparator();

    /**
     * Id taken from the "extra_data" intent extra; it stays null when that extra is absent and is
     * used both in the request URL and by the adapter.
     */
    private String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_layout);
        // initControls must run first, because init registers a listener on sideBar, which is only
        // looked up there.
        initControls();
        init();
        // With no connection no request is made; the loading panel is hidden and a toast is shown,
        // so the list stays empty until the screen is opened again.
        if (FZZSPUtil.isConnected()) {
            getContacts();
        } else {
            loadingResultView.setVisibility(View.INVISIBLE);
            Toast.makeText(ContactsActivity.this, R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        if(getIntent() != null && getIntent().hasExtra("extra_data")){
            currentUserId = getIntent().getStringExtra("extra_data");
        }

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (adapter != null) {
                    // Only the first character of the touched letter is used, and the adapter maps
                    // it to the first row of that section.
                    int position = adapter.getPositionForSection(s.charAt(0));
                    // -1 means no contact falls under that letter, so the list keeps its position.
                    // Touches before data arrives are ignored because adapter is still null.
                    if (position != -1) {
                        lvFriends.setSelection(position);
                    }
                }
            }
        });
    }

    private void initControls() {
        loadingResultView = (CusListLoadingResultView) findViewById(R.id.common_conversation_list_layout_cus_loading_result_panel);
        sideBar = (SideBar) findViewById(R.id.contacts_layout_bar_side);
        tvDialog = (TextView) findViewById(R.id.contacts_layout_tv_dialog);
        sideBar.setTextView(tvDialog);
        lvFriends = (ListView) findViewById(R.id.contacts_layout_lv_list);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.contacts_layout_radioGroup);
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        tvNewTitle = (TextView) findViewById(R.id.contacts_layout_new_tv_name);
    }

    /**
     * Only updates the caption for the selected tab; the contact list is not reloaded or filtered.
     * Ids other than the two buttons are ignored.
     */
    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.contacts_layout_rb_doctor:
                    tvNewTitle.setText(R.string.new_doctor);
                    break;
                case R.id.contacts_layout_rb_patient:
                    tvNewTitle.setText(R.string.new_patient);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getContacts() {
        // The loading state is started only if it is not already running, so a retry after a
        // timeout does not restart it.
        if (loadingResultView != null && !loadingResultView.isLoading()) {
            loadingResultView.startLoading();
        }
        loadingResultView.hideEmptyView();
        // Created lazily on the first request and reused for every retry.
        if (volleyUtils == null) {
            volleyUtils = new VolleyUtils();
        }
        // Example: for user id "u1" the path ends in "api/Member/MyAndAgentorContacts?userId=u1",
        // appended to the configured server domain.
        String url = String.format("%s/MyAndAgentorContacts?userId=%s", Constants.HEALTHIM_SERVER_DOMAIN + "api/Member",
                currentUserId);
        try {
            volleyUtils.get(String.class, url, REQUEST_TAG, new VolleyUtils.OnFinishedListener<String>() {
                @Override
                public void onSuccess(String data) {
                    // The raw response string and the user id are passed to the task, which
                    // returns the parsed list to back() on completion.
                    AsynHelper asynHelper = new AsynHelper(AsynHelper.AsynHelperTag.REQUEST_PATIENT_FRIEND_LIST_TAG);
                    asynHelper.setOnTaskFinishedListener(new AsynHelper.TaskFinishedListener() {
                        @Override
                        public void back(Object object) {
                            List<DoctorEntity> friendEntityList = (List<DoctorEntity>) object;
                            List<String> lstIndex = new ArrayList<>();
                            // getFirstLetter must run for each entity before getSortLetters is
                            // read and before sorting, since both depend on it.
                            for (DoctorEntity entity : friendEntityList) {
                                pinyinComparator.getFirstLetter(entity);
                                if (!lstIndex.contains(entity.getSortLetters())) {
                                    lstIndex.add(entity.getSortLetters());
                                }
                            }
                            // Sorting happens in place, so the adapter receives the list already
                            // in side-bar order.
                            Collections.sort(friendEntityList, pinyinComparator);
                            if (friendEntityList != null && friendEntityList.size() > 0) {
                                // Each successful load replaces the adapter, and with it what the
                                // side bar listener searches.
                                adapter = new ContactsAdapter(ContactsActivity.this, friendEntityList, currentUserId);
                                lvFriends.setAdapter(adapter);
                            } else {
                                loadingResultView.showEmptyView();
                            }
                            // Loading is stopped whether the list is shown or the empty view is
                            // used.
                            if(loadingResultView != null && loadingResultView.isLoading()) {
                                loadingResultView.stopLoading();
                            }
                        }
                    });
                    // On API level 11 and above the task runs on a newly created cached thread
                    // pool; lower levels use the plain execute call.
                    if (Build.VERSION.SDK_INT >= 11) {
                        asynHelper.executeOnExecutor(Executors.newCachedThreadPool(), data, currentUserId);
                    } else {
                        asynHelper.execute(data, currentUserId);
                    }
                }

                @Override
                public void onFailed(VolleyError error) {
                    // processError decides which of the three callbacks below runs for this error.
                    VolleyUtils.processError(ContactsActivity.this, error,
                            new VolleyUtils.OnRequestTimeoutListener() {
                                @Override
                                public void onTimeout() {
                                    // Each timeout starts the whole request again with the same
                                    // tag; no retry count is kept.
                                    getContacts();
                                }
                            },
                            new VolleyUtils.OnNetworkErrorListener() {
                                @Override
                                public void onNetworkError() {
                                    // The network-issue view is shown only if it is not already
                                    // visible.
                                    if(!loadingResultView.isShowNetworkIssueView()) {
                                        loadingResultView.showNetworkIssue();
                                    }
                                }
                            },
                            new VolleyUtils.OnRequestOtherErrorListener() {
                                @Override
                                public void onResponseOtherError() {
                                    if(loadingResultView != null && loadingResultView.isLoading()) {
                                        loadingResultView.stopLoading();
                                    }
                                    // Contacts from an earlier successful load stay on screen; the
                                    // empty view appears only when nothing is loaded.
                                    if(adapter == null || adapter.getCount() == 0){
                                        loadingResultView.showEmptyView();
                                    }
                                }
                            });
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while the request is being sent end up here; failures
            // reported later go to onFailed.
            e.printStackTrace();
        }
    }

    /**
     * The header's left icon closes the screen.
     */
    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly and consumes the key; all other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
