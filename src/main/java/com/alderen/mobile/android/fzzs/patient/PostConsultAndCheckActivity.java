/*
 * Lets a patient post a first consultation or, when the visit type extra is not 1, a check-result
 * follow-up, addressed to a doctor with a description and up to three photos. onCreate reads the
 * patient and visit type from the launching intent, then fills in the doctor either from a passed
 * doctor entity or from a server lookup. Photo picks, camera shots and preview edits come back
 * through onActivityResult and are relayed to a Handler that updates lstPhotos and redraws the
 * photo row. On submit, each photo is uploaded first; the shared uploadCount lets the last upload
 * callback trigger submitData, whose JSON post returns a consulting Id that is handed on to the
 * payment screen.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.listener.PhotoPreDrawListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.AsyncHttpClientUtil;
import com.alderen.mobile.android.fzzs.patient.async.NormalHttpResponseHandler;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.util.BitmapUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPUtil;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.JSONUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Description: 发布初诊或者复诊界面
 *
 */
public class PostConsultAndCheckActivity extends BaseActivity {

    /**
     * Random UUID with the dashes removed, giving a 32-character hex tag that labels this screen's
     * Volley requests.
     */
    private final String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * Target file of a pending camera capture; set before the camera starts, read when the result
     * arrives, then cleared.
     */
    private String takePhotoImagePath;
    private String photoId;
    /**
     * Photos chosen for this post, in display order; the index of a photo is also the index of its
     * slot in the photo row.
     */
    private List<AttachEntity> lstPhotos = new ArrayList<AttachEntity>();
    private String doctorId = null;
    private String doctorName = null;
    private String patientId;
    private String patientName;
    private String consultingId;
    private String consultingTypeName = "";
    /**
     * Check-type id picked in SelectVisitCheckTypeActivity; it is sent only when the visit type is
     * not 1.
     */
    private int consultingTypeId;


    private CusHeadView chHead;
    private LinearLayout llFirstPhotoRow;

    private TextView tvCheckType, tvDoctorName;
    private TextView tvConsultant;

    private EditText etComment;
    private Intent intent;
    /**
     * Left at 0 unless the intent carries extra_intent_action; it is passed on unchanged to the
     * payment screen.
     */
    private int intentActionFrom;

    /**
     * 1 means a first consultation; any other value means a check follow-up with the check-type
     * panel shown.
     */
    private int visitListItemType;

    private Handler handler;
    private DoctorEntity friendEntity;

    private VolleyUtils volleyUtils;


    /**
     * Set from the doctor picker's result; nothing else in this class reads it.
     */
    private boolean isVIP = false;

    private CusLoadingProgress mProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_conversation_for_check_layout);
        ((FZZSPApplication) getApplication()).addToActivityPool(this, "PostConsultAndCheckActivity");

        // Every extra must be read before initViews and initData, because both of them branch on
        // visitListItemType and patientName.
        intent = getIntent();
        visitListItemType = intent.getIntExtra("visit_item_type", 1);
        patientId = intent.getStringExtra("extra_patient_id");
        patientName = intent.getStringExtra("extra_patient_name");

        mProgress = new CusLoadingProgress(this);
        // Uses the looper of the thread that runs onCreate, so activity results forwarded here are
        // handled on the UI thread after onActivityResult has returned.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mHandleMessage(msg);
            }
        };

        initViews();
        initData();
        // The first call draws the empty row, showing one add slot; the call below redraws it from
        // the restored list.
        measurePhoto();

        // Restores the photo list and any pending camera path, so a capture finished after the
        // activity was recreated can still find its file.
        if (savedInstanceState != null && savedInstanceState.containsKey("Images")) {
            try {
                lstPhotos = (List<AttachEntity>) savedInstanceState.getSerializable("Images");
                takePhotoImagePath = savedInstanceState.getString("ImageFilePath");
                photoId = savedInstanceState.getString("photoId");

                measurePhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        TextView tvCusHeadTitle = (TextView) findViewById(R.id.common_head_layout_tv_title);
        chHead = (CusHeadView) findViewById(R.id.post_conversation_for_check_layout_head);
        tvDoctorName = (TextView) findViewById(R.id.post_conversation_for_check_layout_tv_doctor_defalut);
        tvConsultant = (TextView) findViewById(R.id.post_conversation_for_check_layout_tv_consultant);
        tvCheckType = (TextView) findViewById(R.id.post_conversation_for_check_layout_tv_check_type);
        etComment = (EditText) findViewById(R.id.post_conversation_for_check_layout_et_comment);
        llFirstPhotoRow = (LinearLayout) findViewById(R.id.my_publish_photos_layout_ll_first_row);
        llFirstPhotoRow.setVisibility(View.VISIBLE);

        // A first consultation (type 1) hides the check-type panel and its divider; every other
        // type shows both.
        findViewById(R.id.post_conversation_for_check_layout_panel_type).setVisibility(
                visitListItemType == 1 ? View.GONE : View.VISIBLE);

        tvCusHeadTitle.setText(visitListItemType == 1 ? getResources().getString(R.string.post_consult_head_view_left_text)
                : getResources().getString(R.string.post_check_result_title));

        findViewById(R.id.post_conversation_for_check_layout_content_line).setVisibility(
                visitListItemType != 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * A doctor entity in the intent fixes the doctor locally; without one, the default doctor for
     * this patient and visit type is fetched from the server.
     */
    private void initData() {

        if (intent.hasExtra("extra_action_doctor_entity")) {
            friendEntity = (DoctorEntity) intent.getSerializableExtra("extra_action_doctor_entity");

            if (friendEntity != null) {
                doctorId = friendEntity.getId();
                doctorName = friendEntity.getNickname();
            }

            // A null name or the literal text "null" counts as no doctor, so the field shows a
            // prompt hint and no name.
            if (doctorName == null || "null".equalsIgnoreCase(doctorName))
                tvDoctorName.setHint("请选择");
            else
                tvDoctorName.setText(doctorName);
        } else {
            getDefaultData();
        }

        if (intent.hasExtra("extra_intent_action")) {
            intentActionFrom = intent.getIntExtra("extra_intent_action", 16407);
        }

        tvConsultant.setText(patientName);
    }

    /**
     * Asks the server for this patient's default doctor for the current visit type (sent as ctype)
     * and fills doctorId, doctorName and the doctor field from the reply.
     */
    public void getDefaultData() {
        try {
            if(FZZSPUtil.isConnected())
            {
                if (volleyUtils == null)
                    volleyUtils = new VolleyUtils();

                String requestUrl = String.format("%s%s?ctype=%s&&userId=%s",
                        Constants.HEALTHIM_SERVER_DOMAIN,
                        "Api/Consulting/GetDefaultDoctor", visitListItemType, patientId);

                volleyUtils.get(String.class, requestUrl, REQUEST_TAG, new VolleyUtils.OnFinishedListener() {

                    @Override
                    public void onSuccess(Object response) {
                        JSONObject jsonObject = JSONUtil.getJSONObject(response.toString());

                        // The DoctorId and DoctorName values are converted with toString, so any
                        // non-null JSON value becomes text; a literal "null" is caught by the
                        // check below.
                        doctorId = JSONUtil.getJSONObjectValue(jsonObject, "DoctorId").toString();
                        String name = JSONUtil.getJSONObjectValue(jsonObject, "DoctorName").toString();
                        doctorName = name;

                        if (doctorName == null || "null".equalsIgnoreCase(name)) {
                            tvDoctorName.setHint("请选择");
                        }
                        else
                        {
                            tvDoctorName.setText(name);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        VolleyUtils.processError(PostConsultAndCheckActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {

                            @Override
                            public void onTimeout() {
                                // A timeout simply repeats the whole lookup, with no cap on the
                                // number of retries.
                                getDefaultData();
                            }
                        }, new VolleyUtils.OnNetworkErrorListener() {

                            @Override
                            public void onNetworkError() {

                            }
                        }, new VolleyUtils.OnRequestOtherErrorListener() {

                            @Override
                            public void onResponseOtherError() {

                            }
                        });
                    }
                });
            }
            else
            {
                // When offline, whatever doctor is already known is shown; the second connectivity
                // check chooses between the timeout text and the no-network text.
                if (doctorName == null || "null".equalsIgnoreCase(doctorName))
                    tvDoctorName.setHint("请选择");
                else
                    tvDoctorName.setText(doctorName);
                Toast.makeText(this, FZZSPUtil.isConnected() ? R.string.request_timeout_with_try : R.string.not_available_network_hint, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the fixed photo slots from lstPhotos. A slot i with i <= size is visible, so one
     * extra slot after the last photo shows the add icon. With three slots and one photo, slot 0
     * shows the thumbnail with its delete button, slot 1 shows the add icon and slot 2 is
     * invisible; with three photos, all three show thumbnails and no add slot appears.
     */
    private void measurePhoto() {
        for (int i = 0; i < llFirstPhotoRow.getChildCount(); i++) {
            View view = llFirstPhotoRow.getChildAt(i);

            if (i <= lstPhotos.size())
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);

            // Each slot is assumed to be a RelativeLayout whose child 0 is the image and child 1
            // is the delete button.
            if (lstPhotos.size() > 0 && i <= lstPhotos.size() - 1) {
                AttachEntity photo = lstPhotos.get(i);
                String photoPath = photo.getAttachLocalPath();
                if (photoPath == null || photoPath.trim().length() == 0)
                    photoPath = photo.getAttachLocalPath();
                // Loads a quarter-scale thumbnail through the shared bitmap cache, which avoids
                // decoding the full image for a small slot.
                Bitmap bitmap = MessageBitmapCache.getInstance().getThumbnail(this, photoPath, 0.25f);
                ImageView photoView = (ImageView) ((RelativeLayout) view).getChildAt(0);
                photoView.setImageBitmap(bitmap);

                View deleteView = ((RelativeLayout) view).getChildAt(1);
                deleteView.setVisibility(View.VISIBLE);
                // The delete button's tag is the photo index, and photoDeleteClickListener uses it
                // to remove that photo.
                deleteView.setTag(i);
                deleteView.setOnClickListener(photoDeleteClickListener);
            } else {
                ((ImageView) ((RelativeLayout) view).getChildAt(0)).setImageResource(R.drawable.ic_add_photo);

                View deleteView = ((RelativeLayout) view).getChildAt(1);

                deleteView.setVisibility(View.INVISIBLE);
            }

            // A new pre-draw listener is added on each redraw, since this method is called again
            // after every change to the list.
            view.getViewTreeObserver().addOnPreDrawListener(new PhotoPreDrawListener(view));
            // The slot tag is its index; photoClickListener compares it with the list size to
            // choose between adding a photo and previewing one.
            view.setTag(i);
            view.setOnClickListener(photoClickListener);
        }
    }

    /**
     * Handles the activity results forwarded from onActivityResult; msg.what is the request code
     * and msg.obj is the result intent.
     */
    private void mHandleMessage(Message msg) {
        try {
            switch (msg.what) {

                case Constants.TAKE_PHOTO_CODE:
                    Intent obj = (Intent) msg.obj;
                    // Uses the path stored before the camera started, not the result intent; a
                    // null path means no capture is pending, so a failure toast is shown.
                    if (takePhotoImagePath != null) {
                        // Compression returns the path that is actually stored, which may differ
                        // from the capture path.
                        takePhotoImagePath = BitmapUtils.compressHeadPhoto(takePhotoImagePath);
                        AttachEntity entity = new AttachEntity();
                        entity.setAttachType(2);
                        entity.setAttachLocalPath(takePhotoImagePath);
                        lstPhotos.add(entity);
                        measurePhoto();
                        // Cleared so that a later camera result without a new capture cannot add
                        // the same file twice.
                        takePhotoImagePath = null;
                    } else {
                        Toast.makeText(this, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE:
                    Intent data = (Intent) msg.obj;
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            List<AttachEntity> lstAttachs = new ArrayList<AttachEntity>();

                            // The album returns a list of file paths under AlbumActivity.EXTRAS;
                            // each path becomes an attachment of type 2, the same type used for
                            // camera photos.
                            List<String> lstSelectResult = (List<String>) bundle.get(AlbumActivity.EXTRAS);
                            if (lstSelectResult != null && lstSelectResult.size() > 0) {
                                for (int i = 0; i < lstSelectResult.size(); i++) {
                                    String filePath = lstSelectResult.get(i);
                                    AttachEntity attachEntity = new AttachEntity();
                                    attachEntity.setAttachType(2);
                                    attachEntity.setAttachLocalPath(filePath);
                                    lstPhotos.add(attachEntity);
                                }
                            }
                            lstPhotos.addAll(lstAttachs);
                            measurePhoto();
                        } else {
                            Toast.makeText(this, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                // Result of the preview screen: the list it returns, possibly with photos removed,
                // replaces lstPhotos completely.
                case 4100:
                    lstPhotos = (List<AttachEntity>) ((Intent) msg.obj)
                            .getSerializableExtra("imagelist");
                    measurePhoto();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.unkown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback of the photo-source dialog: one button launches the camera and the other launches
     * the album picker.
     */
    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void back(View v) {
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo: {
                    String mkdirPath = Constants.SD_PHOTO_PATH;
                    // A fresh UUID-based file name for each capture; this local photoId shadows
                    // the field, so the field is not changed.
                    String photoId = UUID.randomUUID().toString().replace("-", "");
                    String fileName = photoId + ".jpg";
                    // Stored in the field before the camera launches, because the camera result
                    // only reports success and the file must be located by this path afterwards.
                    takePhotoImagePath = mkdirPath + fileName;
                    ViewUtil.createMkdir(mkdirPath);
                    File photoFile = new File(mkdirPath, fileName);
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                }
                break;
                case R.id.cus_photo_from_dialog_layout_btn_album: {
                    Intent intent = new Intent(PostConsultAndCheckActivity.this,
                            AlbumActivity.class);
                    Bundle extras = new Bundle();
                    // The album's pick limit is whatever is left of three; with one photo already
                    // chosen, the album allows two more.
                    extras.putInt("extra_image_select_count", 3
                            - lstPhotos.size());
                    intent.putExtras(extras);
                    intent.setAction("select_photo_for_publish");
                    startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
                    overridePendingTransition(R.anim.album_enter, R.anim.album_stay);
                }
                break;
            }
        }
    };


    /**
     * Tapping the add slot (index >= size) opens the photo-source dialog; tapping a photo opens
     * the preview at that index, whose result is handled under request code 4100.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int position = (int) v.getTag();
                if (position >= lstPhotos.size()) {
                    Utils.showPhotoFromDialog(PostConsultAndCheckActivity.this, photoFromClickListener);
                } else {
                    Intent intent = new Intent(PostConsultAndCheckActivity.this,
                            PreviewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("imagelist", (Serializable) lstPhotos);
                    extras.putInt("current_position", position);
                    intent.setAction("publish_view_photo_action");
                    intent.putExtras(extras);

                    startActivityForResult(intent, 4100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener photoDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // The bounds check ignores stale tags, such as a tap that arrives after the list was
            // replaced by a shorter one.
            if (position >= 0 && position < lstPhotos.size()) {
                lstPhotos.remove(position);
                measurePhoto();
            }
        }
    };


    /**
     * Counts finished photo uploads across the UploadHelper callbacks; the lock serialises the
     * increment and the comparison with the list size.
     */
    private Object uploadCountLock = "lock";
    private int uploadCount;
    private UploadHelper.FileUploadedCallbackListener onPhotoUploadedListener = new UploadHelper.FileUploadedCallbackListener() {
        @Override
        public void onUploaded(Object args) {
            // Submit once every photo has been uploaded
            synchronized (uploadCountLock) {
                uploadCount++;
                // The callback that brings the count up to the list size triggers the post, then
                // resets the count for the next attempt; with three photos, only the third
                // callback submits.
                if (uploadCount == lstPhotos.size()) {
                    uploadCount = 0;
                    submitData();
                }
            }
        }
    };

    /**
     * Starts one independent upload per photo, all sharing the same callback, so the order in
     * which they finish does not matter.
     */
    private void uploadPhoto() {
        for (int i = 0; i < lstPhotos.size(); i++) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(lstPhotos.get(i));
            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);
            uploadHelper.setFileUploadedCallbackListener(onPhotoUploadedListener);
            uploadHelper.uploadAttach();
        }
    }

    private boolean isArrivalServer;

    /**
     * Builds the consulting request and posts it as UTF-8 JSON; a consultation sends ServiceType 1
     * and CType 1, while a check sends ServiceType 0, CType 2 and the chosen ConsultingTypeId.
     */
    public void submitData() {
        JSONObject args = new JSONObject();

        String url = "";

        try {
            if (visitListItemType == 1) {
                args.put("ServiceType", 1);
                args.put("CType", 1);
                url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting";
            } else {
                args.put("ServiceType", 0);
                args.put("ConsultingTypeId", consultingTypeId);
                args.put("CType", 2);
                url = Constants.HEALTHIM_SERVER_DOMAIN + "api/Consulting";
            }
            args.put("OwnerId", patientId); // 就诊人Id
            args.put("ProblemDescription", etComment.getText().toString()
                    .trim());
            args.put("DoctorId", doctorId);

            // The URL and thumbnail are read from each attachment at the time of submission, which
            // happens only after the upload callbacks have all arrived.
            JSONArray attachArray = new JSONArray();
            for (int i = 0; i < lstPhotos.size(); i++) {
                AttachEntity attach = lstPhotos.get(i);
                JSONObject attachItem = new JSONObject();
                attachItem.put("Url", attach.getAttachUrl());
                attachItem.put("Thumbnail", attach.getAttachThumbnailUrl());
                attachItem.put("AttachmentType", attach.getAttachType());
                attachArray.put(attachItem);
            }

            args.put("Attachment", attachArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringEntity params = null;

        try {
            params = new StringEntity(args.toString(), "utf-8");
            params.setContentType("application/json");
        } catch (Exception e1) {
            e1.printStackTrace();

        }

        AsyncHttpClientUtil.post(this, url, params, new NormalHttpResponseHandler(this) {
            @Override
            public void onRequestFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error,
                                         Object args) {
                // Any failure re-enables the submit button; a request timeout reposts the same
                // data with no limit, and other failures only close the progress dialog.
                isArrivalServer = true;
                chHead.getRightTv().setEnabled(true);

                if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                    submitData();
                } else {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                }
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, byte[] responseBody, Object args) {
                try {
                    isArrivalServer = true;
                    // The reply must be a JSON object with an Id, which becomes consultingId
                    // before the payment screen opens; an empty body leaves the progress dialog
                    // showing.
                    String res = new String(responseBody);
                    if (!TextUtils.isEmpty(res)) {
                        JSONObject jsonObject = new JSONObject(res);
                        consultingId = jsonObject.get("Id").toString();

                        jumpActivity();

                        if (mProgress != null && mProgress.isShowing()) {
                            mProgress.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Click handler for the header and form fields; the submit branch checks, in order, that a
     * doctor is chosen, that a check type is set when the visit type is 2, and that a description
     * was typed.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left:
                CommonHelper.clapseSoftInputMethod(this);
                finish();
                break;
            // 提交事件
            case R.id.common_head_layout_tv_right: {
                // A doctor id that is null, empty or the literal text "null" all count as no
                // doctor chosen.
                if ("null".equals(doctorId) || "".equals(doctorId) || TextUtils.isEmpty(doctorId)) {
                    showToast(R.string.post_consult_please_select_doctor);
                    break;
                }

                if (visitListItemType == 2 && TextUtils.isEmpty(tvCheckType.getText().toString().trim())) {
                    showToast(R.string.patient_postconverstation_visit_select_checktype);
                    break;
                }

                if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
                    showToast(R.string.patient_postconverstation_visit_input_problem);
                    break;
                }

                // The submit button is disabled while the request runs, which blocks a second
                // post; it is enabled again when the network is missing, when the post fails, and
                // in onResume.
                chHead.getRightTv().setEnabled(false);

                if (FZZSPUtil.isConnected()) {
                    try {
                        if (mProgress != null && !mProgress.isShowing())
                            mProgress.show();
                        mProgress.setCanceledOnTouchOutside(false);
                        // With photos, submission waits for the upload callbacks; without photos,
                        // the post is sent immediately.
                        if (lstPhotos.size() > 0) {
                            uploadPhoto();
                        } else {
                            submitData();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    chHead.getRightTv().setEnabled(true);
                    showToast(R.string.network_unvaliable);
                }
            }
            break;
            case R.id.post_conversation_for_check_layout_tv_doctor_defalut:
                Intent intent = new Intent(this, SelectDoctorActivity.class);
                // The doctor picker is always opened with visit type 2, whatever the current type
                // is; its result arrives under request code 4167.
                intent.putExtra("visit_item_type", 2);
                intent.putExtra("extra_patient_id", patientId);
                intent.putExtra("extra_patient_name", patientName);
                startActivityForResult(intent, 4167);
                break;

            case R.id.post_conversation_for_check_layout_tv_check_type:
                // Check types are listed per doctor, so a doctor must be chosen first; the result
                // arrives under request code 8200.
                if ("null".equals(doctorId) || "".equals(doctorId) || TextUtils.isEmpty(doctorId)) {
                    showToast(R.string.post_consult_please_select_doctor);
                    break;
                }

                if (doctorId != null) {
                    Intent intentNext = new Intent(this, SelectVisitCheckTypeActivity.class);
                    intentNext.putExtra("extra_doctor_id", doctorId);
                    startActivityForResult(intentNext, 8200);
                }

                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            if (lstPhotos != null) {
                outState.putSerializable("Images", (Serializable) lstPhotos);
            }
            if (takePhotoImagePath != null) {
                outState.putString("ImageFilePath", takePhotoImagePath);
            }
            // The concatenation stores the text "null" when photoId has never been set.
            outState.putString("photoId", photoId + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the doctor, the patient, the new consulting id and the visit context to the payment
     * screen; its result arrives under request code 8201.
     */
    private void jumpActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(PostConsultAndCheckActivity.this, PaymentSelectServiceActivity.class);
            intent.putExtra("extra_doctor_id", doctorId);
            intent.putExtra("extra_doctor_name", doctorName);

            intent.putExtra("extra_patient_id", patientId);
            intent.putExtra("extra_patient_name", patientName);

            intent.putExtra("extra_consulting_id", consultingId);
            intent.putExtra("extra_intent_action", intentActionFrom);
            intent.putExtra("visit_item_type", visitListItemType);
            intent.putExtra("extra_payment_from_action", 16405);
            intent.putExtra("extra_page_action", 16403);
            startActivityForResult(intent, 8201);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only RESULT_OK results are handled; a cancelled camera, album or preview result is
            // ignored, so a pending camera path stays set until the next capture.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 4167: {
                        if (data != null) {
                            isVIP = data.getBooleanExtra("isVIP", false);

                            doctorName = data.getStringExtra("extra_doctor_name");
                            doctorId = data.getStringExtra("extra_doctor_id");
                        }

                        if (doctorName == null || "null".equalsIgnoreCase(doctorName))
                            tvDoctorName.setHint("请选择");
                        else
                            tvDoctorName.setText(doctorName);

                        // A new doctor clears the shown check type, since check types are chosen
                        // per doctor.
                        tvCheckType.setText("");
                        tvCheckType.setHint("请选择");
                    }
                    break;

                    case 8200: {
                        // A check-type id of 0, the default when the extra is missing, leaves the
                        // current choice unchanged.
                        int checkTypeId = data.getIntExtra("extra_check_type_id", 0);
                        String checkTypeName = data.getStringExtra("extra_check_type_name");

                        if (checkTypeId != 0) {
                            consultingTypeId = checkTypeId;
                            consultingTypeName = checkTypeName;

                            tvCheckType.setText(consultingTypeName);
                        }
                    }
                    break;

                    // Returning from payment clears the consulting id and the upload counter, so a
                    // later submit starts a new consulting from a count of zero.
                    case 8201: {
                        consultingId = null;
                        uploadCount = 0;
                    }
                    break;

                    // Camera, album and preview results go through the Handler, which turns them
                    // into photo list changes.
                    default: {
                        Message msg = handler.obtainMessage();
                        msg.what = requestCode;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables submit whenever the screen comes back, for example after returning from the
        // payment screen.
        chHead.getRightTv().setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is closed before the activity is destroyed, so it does not stay
        // attached to a finished activity.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 显示Toast提示
     *
     * @param strId
     */
    private void showToast(int strId) {
        FZZSPToastUtils.showToast(this, strId, Toast.LENGTH_SHORT);
    }
}
