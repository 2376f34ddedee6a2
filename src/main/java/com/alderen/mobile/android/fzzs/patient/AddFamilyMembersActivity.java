/*
 * Lets the user add a new family member or edit an existing one by entering a nickname, an age, a
 * sex and an optional portrait, then sends the data to the server. A portrait comes from the
 * camera or the album, passes through CutPhotoActivity, and the cropped bitmap is saved locally.
 * Saving runs save() for validation, then prepareAddMembers or prepareModifyMembers. These either
 * upload the portrait first, with doUploadFileResponseHandler chaining to requestAdd or
 * requestModify, or call that request directly. On success the member returned by the server is
 * written to the system Realm and the screen finishes with RESULT_OK. The portrait path and URL
 * fields carry the image from the crop result through the upload into the request body.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CircleImageView;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.base.lib.view.CusTextItem;
import com.alderen.mobile.android.base.lib.view.SelectSexDialog;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.FamilyMemberEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MemberEntity;
import com.alderen.mobile.android.fzzs.patient.listener.NoDoubleClickListener;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.lib.activity.CutPhotoActivity;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import io.realm.Realm;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 添加成员页面
 */

public class AddFamilyMembersActivity extends BaseActivity {

    /**
     * 可见控件
     */
    private CircleImageView civPortrait;
    /**
     * Filled from memberEntity and disabled in modify mode, so only a new member's name can be
     * typed.
     */
    private EditText etNickname;
    private EditText etAge;
    private TextView tvAgeTitle;
    private RelativeLayout rlPortrait;
    /**
     * Holds the sex label; getSexPosition, requestAdd and requestModify compare its text with
     * R.string.male_sex to derive the dialog index and the Gender code.
     */
    private CusTextItem ctSex; // 性别
    private CusTextItem ctRelation; //关系
    private Button btnDelete;

    private CusLoadingProgress mProgress;

    //头像文件存储
    private String portraitLocalPath;
    /**
     * Starts as the member's full portrait URL in modify mode and becomes the server's returned
     * Url after an upload; requestModify strips the IM server domain again before sending it.
     */
    private String portraitRemoteUrl = null;
    /**
     * Thumbnail URL from the upload response; requestModify sends it only when it is non-empty,
     * and the preview screen receives it.
     */
    private String previewUrl = null; // 缩略图url
    private CusHeadView cusHead;

    /**
     * Re-entry guard for the save chain: the prepare methods set it, and the request handlers and
     * non-timeout upload failures clear it; while it is true, save() starts no new request.
     */
    private boolean isAgainClick;


    /**
     * Camera output target or album-picked file that cutPhoto hands to the cropper; it is kept in
     * the instance state so the camera result can still find it if the activity is recreated.
     */
    private File photoFile;

    private String patientId;
    private MemberEntity memberEntity; //被修改的成员
    private String doctorId;  //医生Id


    /**
     * Stays true until a cropped bitmap is decoded in onActivityResult; it decides whether tapping
     * the portrait opens the source dialog or the preview, and whether adding uploads a photo.
     */
    private boolean noPortraitState = true;

    private SelectSexDialog dialog;


    /**
     * Read from the "modify" extra; it picks the title, whether fields are prefilled from
     * memberEntity, and whether PUT or POST is used.
     */
    private Boolean isModify = false;

    /**
     * Taken from the application in initData and closed in onDestroy.
     */
    private Realm systemRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // photoFile is restored before the views are set up, and initControls must run before
        // initData because initData writes into the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_family_members_layout);
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }
        initControls();
        initData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending camera file so the TAKE_PHOTO_CODE result can still crop it.
        outState.putSerializable("photoFile", photoFile);
    }

    /**
     * The whole body runs in one try, so an exception, such as a missing memberEntity in modify
     * mode, is printed and the rest of the setup is skipped.
     */
    private void initData() {
        try {
            systemRealm = FZZSPApplication.getInstance().getSystemRealm();
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("extra_doctor_id")) {
                this.doctorId = getIntent().getStringExtra("extra_doctor_id");
            }
            if (intent != null && intent.hasExtra("extra_data")) {
                this.memberEntity = (MemberEntity) getIntent().getSerializableExtra("extra_data");
            }

            // A missing extra means add mode.
            this.isModify = getIntent().getBooleanExtra("modify", false); // 默认为false，是添加成员；

            // Male is the default; the modify branch overwrites it from the stored sex.
            ctSex.setContent(getResources().getString(R.string.male_sex));


            btnDelete = (Button) findViewById(R.id.add_family_members_layout_btn_delete);
            btnDelete.setOnClickListener(onClickListener);

            cusHead.getTvTitle().setText(isModify ? getString(R.string.modify_family_member) : getString(R.string.add_family_member));

            if (isModify) {
                btnDelete.setVisibility(View.GONE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }

            if (isModify) {
                etNickname.setText(memberEntity.getNickname());
                etNickname.setEnabled(false);
                etAge.setText(memberEntity.getAge() + "");
                etAge.setSelection(etAge.getText().length());
                //加载头像
                if (memberEntity.getPortraitUrl() != null) {
                    portraitRemoteUrl = memberEntity.getPortraitUrl();

                    // Relative portrait paths get the IM server domain prefixed, so "a/b.jpg"
                    // becomes IM_SERVER_DOMAIN followed by "a/b.jpg"; any value already containing
                    // "http" is used as it is.
                    if (!portraitRemoteUrl.contains("http")) {
                        portraitRemoteUrl = String.format("%s%s", Constants.IM_SERVER_DOMAIN, memberEntity.getPortraitUrl());
                    }
                }
                // Both the member's local path and the remote URL are passed, and the helper
                // decides which source to show.
                Utils.loadPortrait(this, civPortrait, memberEntity.getPortraitLocalPath(), portraitRemoteUrl);
                // Sex code 1 shows the male label; every other code shows the female label.
                if (memberEntity.getSex() == 1) {
                    ctSex.setContent("男");
                } else {
                    ctSex.setContent("女");
                }
            } else {
                etAge.setHint(R.string.content_not_filled);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    private void initControls() {
        // Finds the views and wires them to onClickListener; the header's right text acts as the
        // save button and its left image as the back button.
        mProgress = new CusLoadingProgress(this);
        civPortrait = (CircleImageView) findViewById(R.id.add_family_members_layout_ct_portrait);
        etNickname = (EditText) findViewById(R.id.add_family_members_layout_et_nickname);
        ctSex = (CusTextItem) findViewById(R.id.add_family_members_layout_ct_sex);
        etAge = (EditText) findViewById(R.id.add_family_members_layout_et_age);
        tvAgeTitle = (TextView) findViewById(R.id.add_family_members_layout_tv_age);
        cusHead = (CusHeadView) findViewById(R.id.add_family_member_layout_ch_head);

        TextView cusTvRight = (TextView) findViewById(R.id.common_head_layout_tv_right);
        cusTvRight.setOnClickListener(onClickListener);
        ImageView cusIvLeft = (ImageView) findViewById(R.id.common_head_layout_iv_left);
        cusIvLeft.setOnClickListener(onClickListener);
        rlPortrait = (RelativeLayout) findViewById(R.id.add_family_members_layout_rl_portrait);
        rlPortrait.setOnClickListener(onClickListener);

        civPortrait.setOnClickListener(onClickListener);
        ctSex.setOnClickListener(onClickListener);
        // Tapping anywhere on the age row focuses the age field and opens the soft keyboard for
        // it.
        findViewById(R.id.add_family_members_layout_ll_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etAge.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) etAge.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etAge, 0);
            }
        });
    }

    /**
     * 单选对话框控件监听器
     */
    private SelectSexDialog.SelectSexListener selectsexlistener = new SelectSexDialog.SelectSexListener() {
        // Maps the dialog's two radio ids to the male or female label; any other id leaves the
        // label unchanged.
        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.select_xex_dialog_layout_rb_man_item:
                    ctSex.setContent(getString(R.string.male_sex));
                    break;
                case R.id.select_sex_dialog_layout_rb_woman_item:
                    ctSex.setContent(getString(R.string.female_sex));
                    break;
            }
        }
    };

    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {

        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:

                    // The name is a random UUID with its dashes removed plus ".jpg" in
                    // SD_PHOTO_PATH. The directory is created before the camera starts, and
                    // EXTRA_OUTPUT makes the camera write into photoFile, so the result handler
                    // reads that file rather than the returned intent.
                    photoFile = new File(Constants.SD_PHOTO_PATH, UUID.randomUUID().toString().replace("-", "") + ".jpg");
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    CommonHelper.creatDirToSDCard(Constants.SD_PHOTO_PATH);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);

                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    Intent i = new Intent(AddFamilyMembersActivity.this, AlbumActivity.class);
                    // Opens the album in single-select mode; it returns the chosen path under
                    // AlbumActivity.EXTRAS.
                    i.setAction("extras_sigle_mode");
                    startActivityForResult(i, Constants.SELECT_PHOTO_CODE);

                    break;

            }
        }

    };


    /**
     * Every click first moves focus to the age title so that the edit fields lose focus before the
     * switch runs.
     */
    private NoDoubleClickListener onClickListener = new NoDoubleClickListener() {

        @Override
        public void onNoDoubleClick(View v) {
            //把焦点移到年龄标题上
            tvAgeTitle.setFocusable(true);
            tvAgeTitle.setFocusableInTouchMode(true);
            tvAgeTitle.requestFocus();
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.common_head_layout_tv_right:

                    save();
                    break;
                case R.id.common_head_layout_iv_left:
                    CommonHelper.clapseSoftInputMethod(AddFamilyMembersActivity.this);
                    // Back returns RESULT_OK without saving anything.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case R.id.add_family_members_layout_ct_portrait:
                    // With no cropped portrait the tap opens the photo source dialog; otherwise it
                    // opens PhotoViewActivity with a one-item list at position 0 that carries the
                    // local path, the remote URL and the thumbnail.
                    if (noPortraitState) {
                        Utils.showPhotoFromDialog(AddFamilyMembersActivity.this, photoFromClickListener);
                    } else {
                        intent.setClass(AddFamilyMembersActivity.this, PhotoViewActivity.class);
                        Bundle extras = new Bundle();
                        List<AttachEntity> imageList = new ArrayList<AttachEntity>();
                        AttachEntity imageItem = new AttachEntity();
                        imageItem.setAttachLocalPath(portraitLocalPath);
                        imageItem.setAttachUrl(portraitRemoteUrl);
                        imageItem.setAttachThumbnailUrl(previewUrl);
                        imageList.add(imageItem);
                        extras.putSerializable("imagelist", (Serializable) imageList);
                        extras.putInt("current_position", 0);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                    break;
                case R.id.add_family_members_layout_rl_portrait:
                    // The surrounding row always offers a new photo, even when a portrait already
                    // exists.
                    Utils.showPhotoFromDialog(AddFamilyMembersActivity.this, photoFromClickListener);
                    break;
                case R.id.add_family_members_layout_ct_sex:
                    dialog = new SelectSexDialog(AddFamilyMembersActivity.this);
                    dialog.setCommonDialogListener(selectsexlistener);
                    dialog.show();
                    // The selection is applied after show(), using the index that getSexPosition
                    // derives from the current label.
                    dialog.setSelectedItem(getSexPosition());
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 保存成员
     */
    private void save() {
        // Checks run in this order: non-blank nickname, non-blank age, then age from 0 to 120
        // inclusive. For example "130" shows the age_range toast and "0" passes. Only then does it
        // check the network and the isAgainClick guard before choosing add or modify.
        try {
            if (etNickname.getText().toString().trim().length() == 0) {
                FZZSPToastUtils.showToast(AddFamilyMembersActivity.this, "请输入名字", Toast.LENGTH_SHORT);
            } else if ("".equals(etAge.getText().toString().trim())) {
                FZZSPToastUtils.showToast(AddFamilyMembersActivity.this, R.string.please_fill_out_the_age, Toast.LENGTH_SHORT);
            } else if (ConvertUtil.strToInt(etAge.getText().toString()) < 0) {
                FZZSPToastUtils.showToast(AddFamilyMembersActivity.this, R.string.please_fill_out_the_age, Toast.LENGTH_SHORT);
            } else if (ConvertUtil.strToInt(etAge.getText().toString()) > 120) {
                FZZSPToastUtils.showToast(AddFamilyMembersActivity.this, R.string.age_range, Toast.LENGTH_SHORT);
            } else {
                if (FZZSPUtil.isConnected()) {
                    if (isModify) {
                        if (!isAgainClick) {
                            prepareModifyMembers();
                        }
                    } else {

                        if (!isAgainClick) {
                            prepareAddMembers();
                        }
                    }

                } else {
                    FZZSPToastUtils.showToast(AddFamilyMembersActivity.this, R.string.not_available_network_hint, Toast.LENGTH_SHORT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 根据性别获取对应下标，传给dialog，设置选中
     */

    private int getSexPosition() {
        // Returns 1 for the male label, 2 for the female label and 0 for any other text.
        int index;
        if (ctSex.getContent().equals(getString(R.string.male_sex))) {
            index = 1;
        } else if (ctSex.getContent().equals(getString(R.string.female_sex))) {
            index = 2;
        } else {
            index = 0;
        }
        return index;
    }


    private void prepareAddMembers() {
        // The guard is raised before any request, so further save taps are ignored until a handler
        // clears it.
        isAgainClick = true;
        // In add mode, any cropped portrait is uploaded first and its returned URL goes into the
        // add request.
        if (!noPortraitState) {
            //上传图片
            uploadPortraitPhoto();
        } else {
            requestAdd();
        }
    }

    private void prepareModifyMembers() {
        isAgainClick = true;
        // In modify mode, only an existing local file is uploaded; otherwise the member's current
        // portraitRemoteUrl is sent unchanged.
        if (portraitLocalPath != null && new File(portraitLocalPath).exists()) {
            //上传本地图片
            uploadPortraitPhoto();
        } else {
            requestModify();
        }

    }

    /**
     * 上传头像照片
     */
    private void uploadPortraitPhoto() {
        try {
            RequestParams params = new RequestParams();
            // Sent as the multipart field "file" with type image/jpeg, and the progress dialog is
            // shown once the post is queued.
            params.put("file", new File(portraitLocalPath), "image/jpeg");
            AsyncHttpClientUtil.post(this, Constants.IM_SERVER_DOMAIN + "File/UploadToPublic", params, doUploadFileResponseHandler);
            if (mProgress != null && !mProgress.isShowing()) {
                mProgress.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传头像成功后的回调函数
     */
    private NormalHttpResponseHandler doUploadFileResponseHandler = new NormalHttpResponseHandler() {

        @Override
        public void onRequestSuccess(int statusCode, Header[] headers,
                                     byte[] binaryData, Object extraData) {

            // Only status 200 is acted on: it stores Url and PreviewUrl, deletes the local
            // portrait file, and then sends the add or modify request that matches isModify.
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    //存储下载图片的地址
                    try {
                        JSONObject result = JSONUtil.getJSONObject(new String(binaryData));
                        portraitRemoteUrl = JSONUtil.getJSONValue(result, "Url").toString();
                        previewUrl = JSONUtil.getJSONValue(result, "PreviewUrl");

                        if (!TextUtils.isEmpty(portraitLocalPath)) {
                            CommonHelper.deleteFile(portraitLocalPath);
                        }
                        if (isModify) {
                            requestModify();
                        } else {
                            requestAdd();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onRequestFailure(int statusCode, Header[] headers,
                                     byte[] binaryData, Throwable error, Object extraData) {

            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // A request timeout resends the upload at once while the guard stays raised; any other
            // failure clears the guard so the user can save again.
            switch (statusCode) {
                case HttpStatus.SC_REQUEST_TIMEOUT:
                    // 重试
                    uploadPortraitPhoto();
                    break;
                default:
                    isAgainClick = false;
                    break;
            }

        }

    };


    /**
     * Builds the JSON body from the form fields and PUTs it; a full portrait URL is first cut back
     * to a path by removing the IM server domain, and this also changes the field itself.
     */
    private void requestModify() {

        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        JSONObject args = new JSONObject();
        try {
            if (portraitRemoteUrl != null) {
                if (portraitRemoteUrl.contains("http")) {
                    portraitRemoteUrl = portraitRemoteUrl.replace(Constants.IM_SERVER_DOMAIN, "");
                }
            }
            args.put("DisplayImage", portraitRemoteUrl);
            if (!TextUtils.isEmpty(previewUrl)) {
                args.put("PreviewImage", previewUrl);
            }

            args.put("DisplayName", etNickname.getText().toString().trim());
            args.put("Gender", ctSex.getContent().equals(getString(R.string.male_sex)) ? 1 : 2);

            // The birthday is derived from the age as January 1 of the current year minus the age;
            // with current year Y and age 30 it is January 1 of Y−30, keeping today's time of day,
            // and is then formatted as a short date. save() has already checked that the age text
            // parses.
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int years = currentYear - Integer.parseInt(etAge.getText().toString().trim());
            calendar.set(Calendar.YEAR, years);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, 0);
            String date = ConvertUtil.getSystemShortDateFormat(calendar.getTimeInMillis());
            args.put("Birthday", date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity params = null;
        try {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The member's id from memberEntity is placed in the path on the HEALTHIM server.
        AsyncHttpClientUtil.put(this, String.format("%sapi/Account/FamilyMember/%s", Constants.HEALTHIM_SERVER_DOMAIN, memberEntity.getId()), params, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] binaryData, Object extraData) {
                // The guard is cleared first, then only status 201 or 200 is processed.
                isAgainClick = false;
                if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_OK) {
                    JSONObject responseObj = JSONUtil.getJSONObject(new String(binaryData));
                    FamilyMemberEntity entity = new FamilyMemberEntity();
                    Intent intent;
                    try {
                        entity.setId(JSONUtil.getJSONValue(responseObj, "Id"));
                        entity.setPortraitUrl(JSONUtil.getJSONValue(responseObj, "DisplayImage"));
                        entity.setAccountName(JSONUtil.getJSONValue(responseObj, "DisplayName"));
                        entity.setAgentId(JSONUtil.getJSONValue(responseObj, "AgentId"));
                        entity.setAgentRelation(JSONUtil.getJSONValue(responseObj, "AgentRelation"));
                        entity.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(responseObj, "Birthday")));
                        // A non-numeric Gender throws here and is caught, which skips the Realm
                        // write and finish().
                        int sexValue = Integer.valueOf(JSONUtil.getJSONValue(responseObj, "Gender"));
                        entity.setSex(sexValue);

                        entity.setCoins(JSONUtil.getJSONValue(responseObj, "Coins"));

                        // An explicit transaction wraps copyToRealmOrUpdate, which inserts the
                        // member or replaces the stored copy.
                        systemRealm.beginTransaction();
                        systemRealm.copyToRealmOrUpdate(entity);
                        systemRealm.commitTransaction();

                        intent = new Intent();
                        intent.setClass(AddFamilyMembersActivity.this, BindingFamilyActivity.class);
                        intent.putExtra("extra_doctor_id", doctorId);
                        intent.putExtra("extra_patient_id", entity.getId());
                        intent.putExtra("extra_patient_name", entity.getAccountName());
                        intent.putExtra("TAG", "updateFamily");
                        // The caller receives RESULT_OK, and the progress dialog is dismissed
                        // after finish() is requested.
                        setResult(RESULT_OK);
                        finish();
                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error, Object extraData) {

                isAgainClick = false;
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }

                // Only a request timeout resends the modify request, and the resend runs with the
                // guard already cleared.
                if (statusCode != 306 && statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    //重试
                    requestModify();
                }
            }


        });
    }

    /**
     * Builds the same fields as requestModify, except that DisplayImage is sent as it is (null
     * when there is no portrait) and no PreviewImage is sent, then POSTs to
     * api/Account/FamilyMembers.
     */
    private void requestAdd() {
        if (mProgress != null && !mProgress.isShowing()) {
            mProgress.show();
        }
        JSONObject args = new JSONObject();
        try {
            args.put("DisplayImage", portraitRemoteUrl);
            args.put("DisplayName", etNickname.getText().toString().trim());
            args.put("Gender", ctSex.getContent().equals(getString(R.string.male_sex)) ? 1 : 2);

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int years = currentYear - Integer.parseInt(etAge.getText().toString().trim());
            calendar.set(Calendar.YEAR, years);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, 0);
            String date = ConvertUtil.getSystemShortDateFormat(calendar.getTimeInMillis());
            args.put("Birthday", date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity params = null;
        try {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AsyncHttpClientUtil.post(this, String.format("%s/FamilyMembers", Constants.HEALTHIM_SERVER_DOMAIN + "api/Account"), params, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] binaryData, Object extraData) {
                isAgainClick = false;
                // Parses the created member and stores it in Realm as in requestModify, then
                // finishes with RESULT_OK.
                if (statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_OK) {
                    JSONObject responseObj = JSONUtil.getJSONObject(new String(binaryData));
                    FamilyMemberEntity entity = new FamilyMemberEntity();
                    Intent intent;
                    try {
                        entity.setId(JSONUtil.getJSONValue(responseObj, "Id"));
                        entity.setPortraitUrl(JSONUtil.getJSONValue(responseObj, "DisplayImage"));
                        entity.setAccountName(JSONUtil.getJSONValue(responseObj, "DisplayName"));
                        entity.setAgentId(JSONUtil.getJSONValue(responseObj, "AgentId"));
                        entity.setAgentRelation(JSONUtil.getJSONValue(responseObj, "AgentRelation"));
                        entity.setBirthday(Utils.getTimeInMilli(JSONUtil.getJSONValue(responseObj, "Birthday")));
                        int sexValue = Integer.valueOf(JSONUtil.getJSONValue(responseObj, "Gender"));
                        entity.setSex(sexValue);

                        entity.setCoins(JSONUtil.getJSONValue(responseObj, "Coins"));
                        systemRealm.beginTransaction();
                        systemRealm.copyToRealmOrUpdate(entity);
                        systemRealm.commitTransaction();

                        intent = new Intent();
                        intent.setClass(AddFamilyMembersActivity.this, BindingFamilyActivity.class);
                        intent.putExtra("extra_doctor_id", doctorId);
                        intent.putExtra("extra_patient_id", entity.getId());
                        intent.putExtra("extra_patient_name", entity.getAccountName());
                        intent.putExtra("TAG", "addFamily");
                        setResult(RESULT_OK);
                        finish();

                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error, Object extraData) {
                isAgainClick = false;
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                // Only a request timeout resends the add request.
                if (statusCode != 306 && statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    //重试
                    requestAdd();
                }
            }


        });
    }


    /**
     * Request code 4102 matches the crop case in onActivityResult, and SD_PHOTO_PATH is passed as
     * the cropper's output directory. The camera branch crops only if the camera actually wrote
     * photoFile, while the album branch crops without checking.
     */
    private void cutPhoto(boolean isTakePhoto) {
        if (isTakePhoto) {
            if (photoFile.exists()) {
                Uri uri = Uri.fromFile(photoFile);
                Intent intent = new Intent(this, CutPhotoActivity.class);
                intent.putExtra(AlbumActivity.EXTRAS, Constants.SD_PHOTO_PATH);
                intent.setData(uri);
                startActivityForResult(intent, 4102);
            }
        } else {
            Uri uri = Uri.fromFile(photoFile);
            Intent intent = new Intent(this, CutPhotoActivity.class);
            intent.putExtra(AlbumActivity.EXTRAS, Constants.SD_PHOTO_PATH);
            intent.setData(uri);
            startActivityForResult(intent, 4102);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and exceptions in the handling are printed.
        if (resultCode == RESULT_OK) {
            try {
                String imagePath;
                Bitmap mBitmap;
                switch (requestCode) {
                    case Constants.TAKE_PHOTO_CODE:
                        // The camera wrote into photoFile through EXTRA_OUTPUT, so data is not
                        // read here.
                        cutPhoto(true);
                        break;
                    case Constants.SELECT_PHOTO_CODE:
                        imagePath = data.getStringExtra(AlbumActivity.EXTRAS);
                        // The album path replaces photoFile so that cutPhoto crops the chosen
                        // image.
                        photoFile = new File(imagePath);
                        cutPhoto(false);
                        break;
                    case 4148:
                        String relationExtra = data.getStringExtra("extra_data");
                        ctRelation.setContent(relationExtra);
                        break;
                    case 4102:
                        // The cropped image is decoded into memory before its file is deleted, and
                        // the previous local portrait is deleted too.
                        imagePath = data.getStringExtra(AlbumActivity.EXTRAS);
                        mBitmap = BitmapFactory.decodeFile(imagePath);

                        if (!TextUtils.isEmpty(imagePath)) {
                            CommonHelper.deleteFile(imagePath);
                        }

                        if (!TextUtils.isEmpty(portraitLocalPath)) {
                            CommonHelper.deleteFile(portraitLocalPath);
                        }

                        if (mBitmap != null) {
                            // The decoded bitmap is re-saved at quality 100 and its new path
                            // becomes the portrait to upload.
                            portraitLocalPath = ViewUtil.saveBitmap(mBitmap, Constants.SD_PHOTO_PATH, 100);
                            civPortrait.setImageBitmap(mBitmap);
                            // The background is cleared so that nothing shows behind the new
                            // bitmap; the flag then switches portrait taps to the preview.
                            civPortrait.setBackgroundDrawable(null);
                            noPortraitState = false;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an initData that failed before the Realm was assigned.
        if (systemRealm != null) {
            systemRealm.close();
        }
    }
}
