/*
 * Lets the user compose a personal case-history entry from trimmed text and a grid of photos, then
 * posts it as JSON to the CaseLibrary endpoint. Photos come from the camera, the album picker or
 * the preview screen. onActivityResult forwards each result through the Handler to mHandleMessage,
 * which edits lstPhotos and calls mesurePhoto to redraw three rows of four slots. On publish, the
 * text, time, photo list and user id go into the shared entity; with photos, every upload must
 * report back before submitCaseHistory runs, otherwise it runs at once. Success returns RESULT_OK
 * and finishes, and failures re-enable the publish button.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alderen.mobile.android.base.lib.listener.CirclePreDrawListener;
import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.base.lib.util.NetworkManager;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.base.lib.view.CusLoadingProgress;
import com.alderen.mobile.android.fzzs.patient.async.VolleyUtils;
import com.alderen.mobile.android.fzzs.patient.common.Constants;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CaseHistoryItemEntity;
import com.alderen.mobile.android.fzzs.patient.entity.MessageInfoEntity;
import com.alderen.mobile.android.fzzs.patient.util.BitmapUtils;
import com.alderen.mobile.android.fzzs.patient.util.FZZSPToastUtils;
import com.alderen.mobile.android.fzzs.patient.util.UploadHelper;
import com.alderen.mobile.android.lib.album.AlbumActivity;
import com.alderen.mobile.android.lib.util.CommonHelper;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.MessageBitmapCache;
import com.alderen.mobile.android.lib.util.ViewUtil;
import com.alderen.mobile.android.lib.view.CusHeadView;
import com.alderen.mobile.android.lib.view.CusPhotoFromDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发表个人病历
 */
public class PublishPersonCaseHistoryActivity extends Activity {

    public static final int HANDLER_CODE_UPLOADED = 0x9001;

    /**
     * Thirty-two hex characters: a random UUID with its dashes removed. Being static, it is made
     * once per process and shared by every instance, and it is passed as the tag of each post.
     */
    private static String REQUEST_TAG = UUID.randomUUID().toString().replace("-", "");

    /**
     * Target file for the camera. It is set just before the camera launches and kept across
     * recreation by onSaveInstanceState/onCreate. The TAKE_PHOTO_CODE branch consumes it and then
     * clears it.
     */
    private String takePhotoImagePath;
    /**
     * Photos in display order. A photo's index is also the slot position stored as the view tag,
     * and the preview result replaces the whole list.
     */
    private List<AttachEntity> lstPhotos = new ArrayList<>();
    private EditText etMessage;
    private LinearLayout llFirstPhotoRow;
    private LinearLayout llSecondPhotoRow;
    private LinearLayout llThirdPhotoRow;
    private VolleyUtils volleyUtils;

    private TextView headViewRightText;

    private CusHeadView headView;

    private CusLoadingProgress mProgress;

    //点击时的阴影效果
    private ShadowTouchListener shadowTouchListener = new ShadowTouchListener();

    /**
     * Filled in publishMessage and read back in submitCaseHistory, so the post's data is carried
     * across the asynchronous photo uploads.
     */
    private CaseHistoryItemEntity entity = new CaseHistoryItemEntity();

    /**
     * Taken from the "extra_data" intent extra and sent as UserId; stays null when the extra is
     * absent.
     */
    private String userId;

    /**
     * Monitor guarding uploadCount, which the upload callbacks update.
     */
    private Object uploadCountLock = "lock";
    /**
     * Number of upload callbacks received so far; set back to 0 once it reaches the photo count.
     */
    private int uploadCount;


    /**
     * Created in init; onActivityResult only posts results here, and they are handled later in
     * handleMessage.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_person_case_history_layout);

        if (savedInstanceState != null) {
            takePhotoImagePath = savedInstanceState.getString("takePhotoImagePath");
        }

        // initControls must run first, because init calls mesurePhoto, which reads the three row
        // layouts.
        initControls();
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending capture path if the activity is destroyed while the camera is open, so
        // the returning photo can still be found.
        outState.putString("takePhotoImagePath", takePhotoImagePath);
    }

    private void initControls() {
        // Looks up the header, the three photo rows and the text field by id; the publish button
        // is the header's right-hand text view.
        headView = (CusHeadView) findViewById(R.id.publish_person_case_history_layout_ch_head);
        headViewRightText = (TextView) findViewById(R.id.common_head_layout_tv_right);
        llFirstPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_first_row);
        llSecondPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_second_row);
        llThirdPhotoRow = (LinearLayout) findViewById(R.id.i_publish_circle_photos_layout_tr_third_row);
        etMessage = (EditText) findViewById(R.id.publish_person_case_history_layout_et_message);
    }

    private void init() {
        mProgress = new CusLoadingProgress(this);
        // The dialog cannot be dismissed by the user, so it stays up until submitCaseHistory's
        // callbacks close it.
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);

        if (getIntent() != null && getIntent().hasExtra("extra_data")) {
            userId = getIntent().getStringExtra("extra_data");
        }

        // On a fresh screen lstPhotos is empty, so this draws only the add-photo slot in the first
        // row.
        mesurePhoto();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                mHandleMessage(msg);
            }
        };
    }

    /**
     * Dispatches header clicks by view id: the left icon goes back, the right text publishes.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.common_head_layout_iv_left://返回
                //隐藏输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden before finish so it does not stay on screen over the
                // previous activity.
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
                finish();
                break;
            case R.id.common_head_layout_tv_right://发表
                //收起键盘
                CommonHelper.clapseSoftInputMethod(this);

                // Connectivity is checked before content, so an offline user sees the network hint
                // even when the form is empty.
                if (NetworkManager.isConnected(this)) {
                    // Publishing needs either non-blank text or at least one photo;
                    // whitespace-only text with no photos gives the empty-content toast.
                    if (etMessage.getText().toString().trim().length() > 0 || lstPhotos.size() > 0) {
                        publishMessage();
                    } else {
                        FZZSPToastUtils.showToast(this, R.string.input_content_can_not_null, Toast.LENGTH_SHORT);
                    }
                } else {
                    FZZSPToastUtils.showToast(this, R.string.not_available_network_hint, Toast.LENGTH_SHORT);
                }
                break;
        }
    }


    /**
     * 发布消息
     */
    private void publishMessage() {
        try {
            String etContent = etMessage.getText().toString().trim();
            // Empty trimmed text stops here with a toast unless photos are attached.
            if ("".equals(etContent) && lstPhotos.isEmpty()) {
                FZZSPToastUtils.showToast(this, "输入内容不能为空", Toast.LENGTH_SHORT);
            } else {
                if (mProgress != null && !mProgress.isShowing()) {
                    mProgress.show();
                }

                // Disabled to block repeat submissions; only submitCaseHistory's success and
                // failure callbacks enable it again.
                headViewRightText.setEnabled(false);

                entity.setContent(etMessage.getText().toString().trim());
                // The date is stamped at publish time, not when the screen opened.
                entity.setDate(ConvertUtil.getCurrentTimeFormate());
                entity.setImageItems(lstPhotos);
                entity.setOwnerId(userId);
                // With photos, the upload callbacks start the submit; without photos, the submit
                // runs directly.
                if (lstPhotos != null && lstPhotos.size() > 0) {
                    uploadPhoto();
                    if (mProgress != null && !mProgress.isShowing()) {
                        mProgress.isShowing();
                    }
                } else {
                    submitCaseHistory();
                    if (mProgress != null && !mProgress.isShowing()) {
                        mProgress.isShowing();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped. After a cancelled camera, takePhotoImagePath
        // keeps its value until the next take-photo click overwrites it.
        if (resultCode == RESULT_OK) {// 完成
            try {
                Message msg = handler.obtainMessage();
                // The request code becomes msg.what: TAKE_PHOTO_CODE camera, SELECT_PHOTO_CODE
                // album, 4100 preview.
                msg.what = requestCode;
                msg.obj = data;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a returned result to lstPhotos and redraws the grid; any exception here is logged
     * and shown as the unknown-error toast.
     */
    private void mHandleMessage(Message msg) {
        try {
            switch (msg.what) {
                case Constants.TAKE_PHOTO_CODE:
                    // A null path means no capture was prepared, so the take-photo-failed toast is
                    // shown instead.
                    if (takePhotoImagePath != null) {
                        AttachEntity entity = new AttachEntity();
                        // The compressed file's returned path replaces the raw capture path, and
                        // that returned path is what the attachment stores.
                        takePhotoImagePath = com.alderen.mobile.android.fzzs.patient.util.BitmapUtils.compressHeadPhoto(takePhotoImagePath);

                        entity.setAttachLocalPath(takePhotoImagePath);
                        lstPhotos.add(entity);
                        mesurePhoto();
                        // Cleared once used, so a later TAKE_PHOTO_CODE result with no new capture
                        // path shows the failure toast.
                        takePhotoImagePath = null;
                    } else {
                        Toast.makeText(PublishPersonCaseHistoryActivity.this, R.string.take_photo_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.SELECT_PHOTO_CODE:
                    Intent data = (Intent) msg.obj;
                    // A null Intent is ignored silently; an Intent with no extras gives the
                    // photo-format error toast.
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            List<AttachEntity> lstAttachs = new ArrayList<>();
                            // The album returns a list of local file paths, and each path is
                            // appended as a new attachment after the existing photos.
                            List<String> lstSelectResult = (List<String>) bundle.get(AlbumActivity.EXTRAS);

                            if (lstSelectResult != null && lstSelectResult.size() > 0) {
                                for (int i = 0; i < lstSelectResult.size(); i++) {
                                    String filePath = lstSelectResult.get(i);
                                    AttachEntity attachEntity = new AttachEntity();
                                    attachEntity.setAttachLocalPath(filePath);
                                    lstPhotos.add(attachEntity);
                                }
                            }

                            lstPhotos.addAll(lstAttachs);
                            mesurePhoto();
                        } else {
                            Toast.makeText(PublishPersonCaseHistoryActivity.this, R.string.error_photo_format, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 4100:
                    // The preview screen sends back its full list under "imagelist", and that list
                    // replaces lstPhotos wholesale.
                    List<AttachEntity> backlist = (List<AttachEntity>) ((Intent) msg.obj).getSerializableExtra("imagelist");
                    lstPhotos = backlist;
                    mesurePhoto();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PublishPersonCaseHistoryActivity.this, R.string.unkown_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 测量照片 按照行添加
     */
    private void mesurePhoto() {
        // Every slot is blanked first, so slots left over from a longer previous list do not
        // remain visible.
        initPhoto();

        AttachEntity photo;

        int size;
        // With no photos, only slot 0 is shown, as the add button, tagged 0 so photoClickListener
        // opens the source dialog.
        if (lstPhotos.size() == 0) {
            llFirstPhotoRow.setVisibility(View.VISIBLE);
            View view = llFirstPhotoRow.getChildAt(0);
            view.setVisibility(View.VISIBLE);
            ((ImageView) view).setImageResource(R.drawable.add_photo);
            view.getViewTreeObserver().addOnPreDrawListener(new CirclePreDrawListener(view));
            view.setTag(0);
            view.setOnClickListener(photoClickListener);
            view.setOnTouchListener(shadowTouchListener);
        } else {
            // An extra slot for the add button appears only while fewer than nine photos are held.
            // For example, 3 photos give size 4, with thumbnails in slots 0 to 2 and the add
            // button in slot 3; 9 photos give size 9 and no add button.
            if (lstPhotos.size() < 9) {
                size = lstPhotos.size() + 1;
            } else {
                size = lstPhotos.size();
            }


            for (int i = 0; i < size; i++) {
                //最后一个位置是添加按钮
                if (i == lstPhotos.size()) {
                    photo = null;
                } else {
                    photo = lstPhotos.get(i);
                }

                // Slot i maps to a row by groups of four: 0 to 3 use first-row child i, 4 to 7 use
                // second-row child i-4, and 8 to 11 use third-row child i-8. For example, i=5 is
                // second-row child 1.
                if (i < 4) {
                    llFirstPhotoRow.setVisibility(View.VISIBLE);
                    View view = llFirstPhotoRow.getChildAt(i);
                    view.setVisibility(View.VISIBLE);

                    view.setOnTouchListener(shadowTouchListener);

                    // Photos are drawn as thumbnails from MessageBitmapCache at a 0.25 scale
                    // factor.
                    if (i == lstPhotos.size() && i < 9) {
                        ((ImageView) view).setImageResource(R.drawable.add_photo);
                    } else {
                        Bitmap bitmap = MessageBitmapCache.
                                getInstance().getThumbnail(this, photo.getAttachLocalPath(), 0.25F);
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                    view.getViewTreeObserver().addOnPreDrawListener(new CirclePreDrawListener(view));
                    // The tag holds the slot index, which photoClickListener compares with
                    // lstPhotos.size() to tell the add slot from a photo.
                    view.setTag(i);
                    view.setOnClickListener(photoClickListener);
                } else if (i > 3 && i < 8) {
                    // The second row is unhidden only when a slot index of 4 or more is reached; 8
                    // and above does the same for the third row.
                    llSecondPhotoRow.setVisibility(View.VISIBLE);
                    View view = llSecondPhotoRow.getChildAt(i - 4);
                    view.setVisibility(View.VISIBLE);

                    view.setOnTouchListener(shadowTouchListener);


                    if (i == lstPhotos.size() && i < 9) {
                        ((ImageView) view).setImageResource(R.drawable.add_photo);
                    } else {
                        Bitmap bitmap = MessageBitmapCache.
                                getInstance().getThumbnail(this, photo.getAttachLocalPath(), 0.25F);
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                    view.setTag(i);
                    view.setOnClickListener(photoClickListener);

                    view.getViewTreeObserver().addOnPreDrawListener(new CirclePreDrawListener(view));
                } else if (i > 7 && i < 12) {
                    llThirdPhotoRow.setVisibility(View.VISIBLE);
                    View view = llThirdPhotoRow.getChildAt(i - 8);
                    view.setVisibility(View.VISIBLE);

                    view.setOnTouchListener(shadowTouchListener);

                    if (i == lstPhotos.size() && i < 9) {
                        ((ImageView) view).setImageResource(R.drawable.add_photo);
                    } else {
                        Bitmap bitmap = MessageBitmapCache.
                                getInstance().getThumbnail(this, photo.getAttachLocalPath(), 0.25F);
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                    view.setTag(i);
                    view.setOnClickListener(photoClickListener);

                    view.getViewTreeObserver().addOnPreDrawListener(new CirclePreDrawListener(view));
                }
            }
        }

    }

    @SuppressLint("NewApi")
    private void initPhoto() {
        //隐藏容器
        if (null != llSecondPhotoRow) {
            llSecondPhotoRow.setVisibility(View.GONE);
        }

        if (null != llThirdPhotoRow) {
            llThirdPhotoRow.setVisibility(View.GONE);
        }

        for (int i = 0; null != llFirstPhotoRow && i < llFirstPhotoRow.getChildCount(); i++) {
            //隐藏照片
            ((ImageView) llFirstPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) llFirstPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);

            ((ImageView) llSecondPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) llSecondPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);

            ((ImageView) llThirdPhotoRow.getChildAt(i)).setImageDrawable(null);
            ((ImageView) llThirdPhotoRow.getChildAt(i)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 中间图片点击事件
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tag equal to the photo count, below nine, is the add slot and opens the
            // photo-source dialog. Any other tag opens the preview at that index, and its result
            // returns as request 4100.
            int position = (Integer) v.getTag();

            if (position == lstPhotos.size() && position < 9) {
                Utils.showPhotoFromDialog(PublishPersonCaseHistoryActivity.this,
                        photoFromClickListener);
            } else {
                Intent intent = new Intent(PublishPersonCaseHistoryActivity.this, PreviewActivity.class);
                Bundle bundle = new Bundle();
                // The preview receives the whole list plus the tapped index, and may send back an
                // edited list.
                bundle.putSerializable("imagelist", (Serializable) lstPhotos);
                bundle.putInt("current_position", position);
                intent.setAction("publish_view_photo_action");
                intent.putExtras(bundle);
                startActivityForResult(intent, 4100);
            }
        }
    };

    /**
     * 添加照片对话框按钮监听器
     */
    private CusPhotoFromDialog.PhotoFromClickListener photoFromClickListener = new CusPhotoFromDialog.PhotoFromClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void back(View v) {
            // Handles the two buttons of the photo-source dialog.
            switch (v.getId()) {
                case R.id.cus_photo_from_dialog_layout_btn_take_photo:
                    String mkdirPath = Constants.SD_IMAGE_CACHE_PATH;
                    // Each capture gets a fresh random file name, so new photos never overwrite
                    // earlier ones in the cache folder.
                    String photoId = UUID.randomUUID().toString().replace("-", "");
                    String fileName = photoId + ".jpg";
                    // The path is stored before the camera starts so the result handler can find
                    // the file. It is built by plain concatenation, so it names the same file as
                    // photoFile only if SD_IMAGE_CACHE_PATH ends with a separator.
                    takePhotoImagePath = mkdirPath + fileName;
                    //创建文件夹
                    ViewUtil.createMkdir(mkdirPath);

                    File photoFile = new File(mkdirPath, fileName);

                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full image to this file URI; the result Intent is not
                    // read for the image.
                    intentCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intentCamera, Constants.TAKE_PHOTO_CODE);
                    break;
                case R.id.cus_photo_from_dialog_layout_btn_album:
                    Intent intent = new Intent(PublishPersonCaseHistoryActivity.this, AlbumActivity.class);
                    Bundle bundle = new Bundle();
                    // The album may pick only the remaining room up to nine; for example, with 3
                    // photos held it allows 6 more.
                    bundle.putInt("extra_image_select_count", 9 - lstPhotos.size());
                    intent.putExtras(bundle);
                    intent.setAction("select_photo_for_publish");

                    startActivityForResult(intent, Constants.SELECT_PHOTO_CODE);
                    overridePendingTransition(R.anim.album_enter,
                            R.anim.album_stay);
                    break;
            }
        }
    };

    private void uploadPhoto() {
        // Starts one UploadHelper per photo, all at once, each wrapping its photo in a
        // MessageInfoEntity.
        for (int i = 0; i < lstPhotos.size(); i++) {
            MessageInfoEntity entity = new MessageInfoEntity();
            entity.setAttachList(false);
            entity.setAttachObj(lstPhotos.get(i));

            UploadHelper uploadHelper = new UploadHelper(FZZSPApplication.getInstance(), entity);

            uploadHelper.setFileUploadedCallbackListener(new UploadHelper.FileUploadedCallbackListener() {
                @Override
                public void onUploaded(Object args) {
                    // Callbacks may arrive in any order, so completions are counted under the
                    // lock. When the count equals the list size, for example on the third callback
                    // of three, the count resets and the submit runs.
                    synchronized (uploadCountLock) {
                        uploadCount++;
                        if (uploadCount == lstPhotos.size()) {
                            uploadCount = 0;
                            submitCaseHistory();
                        }
                    }
                }
            });

            uploadHelper.uploadAttach();
        }

    }

    private void submitCaseHistory() {
        // Builds a JSON body with UserId, Content, Type (1 if the entity has photos, else 0) and
        // an Attachment array, then posts it.
        try {
            JSONObject params = new JSONObject();
            params.put("UserId", entity.getOwnerId());
            params.put("Content", entity.getContent());
            if (entity.hasPhoto()) {
                params.put("Type", 1);
            } else {
                params.put("Type", 0);
            }

            JSONArray attachs = new JSONArray();

            for (int i = 0; entity.getImageItems() != null && i < entity.getImageItems().size(); i++) {
                AttachEntity item = entity.getImageItems().get(i);

                JSONObject attach = new JSONObject();
                //自定义的扩展参数
                JSONObject extra = new JSONObject();
                // OrderNum is one-based and sent as a string; for example, the second photo gives
                // "2".
                extra.put("OrderNum", String.valueOf(i + 1));
                extra.put("ThumbnailUrl", item.getAttachThumbnailUrl());
                // Extra is stored as a serialized JSON string inside the attachment object, not as
                // a nested object.
                attach.put("Extra", extra.toString());

                attach.put("Url", item.getAttachUrl());
                attachs.put(attach);
            }

            params.put("Attachment", attachs);

            // The Volley wrapper is created on first submit and reused for later ones.
            if (volleyUtils == null) {
                volleyUtils = new VolleyUtils();
            }

            // On a timeout or other failure the progress dialog is dismissed and the publish
            // button is re-enabled so the user can retry by hand.
            volleyUtils.post(Constants.HEALTHIM_SERVER_DOMAIN + "api/CaseLibrary", params, REQUEST_TAG, new VolleyUtils.OnFinishedListener() {
                @Override
                public void onSuccess(Object response) {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }

                    // Re-enabled before finish, then RESULT_OK tells the caller a new entry was
                    // posted.
                    headViewRightText.setEnabled(true);

                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onFailed(VolleyError error) {
                    VolleyUtils.processError(PublishPersonCaseHistoryActivity.this, error, new VolleyUtils.OnRequestTimeoutListener() {

                        @Override
                        public void onTimeout() {
                            if (mProgress != null && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                            headViewRightText.setEnabled(true);
                            // Only the timeout path shows a retry toast; the network-error and
                            // other-error paths just reset the dialog and the button.
                            FZZSPToastUtils.showToast(PublishPersonCaseHistoryActivity.this, R.string.request_timeout_with_try, Toast.LENGTH_SHORT);
                        }
                    }, new VolleyUtils.OnNetworkErrorListener() {

                        @Override
                        public void onNetworkError() {
                            if (mProgress != null && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                            headViewRightText.setEnabled(true);
                        }
                    }, new VolleyUtils.OnRequestOtherErrorListener() {
                        @Override
                        public void onResponseOtherError() {
                            if (mProgress != null && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                            headViewRightText.setEnabled(true);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
