/*
 * Shows one FAQ's question, answer and up to nine attachment thumbnails laid out three per row.
 * The `commom_problem_flag` extra picks the source. "CommonProblem" reads the entry from the
 * system Realm by id. "Consulting" takes a serialized `CommonProblem` for attachments and separate
 * extras for the title and content. Tapping a thumbnail opens `PhotoViewerActivity` at that index
 * with the data for the chosen source. Both exits return `RESULT_OK`.
 */
package com.alderen.mobile.android.fzzs.patient;

import com.alderen.mobile.android.base.lib.common.Constants;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderen.mobile.android.base.lib.listener.ShadowTouchListener;
import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.fzzs.patient.entity.AttachEntity;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblem;
import com.alderen.mobile.android.fzzs.patient.entity.CommonProblemEntity;

import io.realm.Realm;

import java.io.Serializable;
import java.util.List;

public class CommonProblemDetailActivity extends BaseActivity {
    private LinearLayout llImagesPanel;
    private LinearLayout llFirstPhotoRow;
    private TextView tvCommonProblemTitle;
    private TextView tvCommonProblemContent;
    private LinearLayout llSecondPhotoRow;
    private LinearLayout llThirdPhotoRow;
    /**
     * One touch listener instance is shared by every thumbnail view.
     */
    private ShadowTouchListener shadowTouchListener = new ShadowTouchListener();
    /**
     * Only one of `commonProblemEntity` and `commonProblem` is set, depending on the flag; the
     * thumbnail click handler reads the one matching the flag.
     */
    private CommonProblemEntity commonProblemEntity;
    private CommonProblem commonProblem;
    private Realm mRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_problem_detail_layout);

        initViews();
        initData();
    }

    private void initViews() {
        llFirstPhotoRow = (LinearLayout) findViewById(R.id.circle_item_layout_tr_first_row);
        llSecondPhotoRow = (LinearLayout) findViewById(R.id.circle_item_layout_tr_second_row);
        llThirdPhotoRow = (LinearLayout) findViewById(R.id.circle_item_layout_tr_third_row);
        llImagesPanel = (LinearLayout) findViewById(R.id.circle_item_layout_ll_image_panel);
        tvCommonProblemTitle = (TextView)findViewById(R.id.common_problem_item_layout_tv_question);
        tvCommonProblemContent = (TextView)findViewById(R.id.common_problem_item_layout_tv_answer);
    }

    private void initData() {
        if (getIntent() != null) {
            // The flag extra must be present, since `equals` is called on it directly; a value
            // other than the two handled leaves the screen unfilled.
            if (getIntent().getStringExtra("commom_problem_flag").equals("CommonProblem")) {
                String faqId = getIntent().getStringExtra("common_problem_id");
                mRealm = FZZSPApplication.getInstance().getSystemRealm();
                // `findFirst` returns null when no row has this id, and the following lines need a
                // match.
                commonProblemEntity = mRealm.where(CommonProblemEntity.class).equalTo("id", faqId).findFirst();
                tvCommonProblemTitle.setText(commonProblemEntity.getQuestion());
                tvCommonProblemContent.setText(commonProblemEntity.getAnswerText());
                loadPicture(commonProblemEntity.getAttachs(), commonProblemEntity.getId());
            } else if (getIntent().getStringExtra("commom_problem_flag").equals("Consulting")) {
                // In this branch attachments come from the serialized object, while the title and
                // content come from their own string extras.
                commonProblem = (CommonProblem) getIntent().getSerializableExtra("commonProblem");
                loadPicture(commonProblem.getAttachs(), commonProblem.getId());
                tvCommonProblemTitle.setText(getIntent().getStringExtra("common_problem_title"));
                tvCommonProblemContent.setText(getIntent().getStringExtra("common_problem_content"));
            }
        }
    }

    private void loadPicture(List<AttachEntity> attachList, String commonProblemId) {
        // Passed to the photo viewer as `extra_entity`.
        int belongType = 3;
        if (attachList != null) {
            try {
                // An empty list hides the image panel; a null list leaves it as laid out.
                llImagesPanel.setVisibility(attachList.size() > 0 ? View.VISIBLE : View.GONE);
                // Row is chosen by index: 0–2 use the first row at child `i`, 3–5 the second at
                // `i-3`, 6–8 the third at `i-6`; for example `i=7` goes to the third row, child 1.
                // Attachments from index 9 on are not shown.
                for (int i = 0; i < attachList.size(); i++) {
                    AttachEntity attach = attachList.get(i);
                    // Both URIs are built by prefixing `Constants.IM_SERVER_DOMAIN` to the
                    // attachment's relative path.
                    String thumbnailUri = String.format("%s%s", Constants.IM_SERVER_DOMAIN, attach.getAttachThumbnailUrl());

                    String uri = String.format("%s%s", Constants.IM_SERVER_DOMAIN, attach.getAttachUrl());
                    String imageLocalPath = attach.getAttachLocalPath();
                    attach.getOrderNum();
                    // `String.format` never returns null, so the full-size URI is used as the
                    // thumbnail whenever `imageLocalPath` is null.
                    if (thumbnailUri == null || thumbnailUri.length() == 0 || imageLocalPath == null) {
                        thumbnailUri = uri;//云端无缩略图时
                    }
                    //前三张图片放在第一行
                    if (i < 3) {
                        llFirstPhotoRow.setVisibility(View.VISIBLE);
                        View photo = llFirstPhotoRow.getChildAt(i);
                        // Each row child must be an `ImageView`; a cast failure or a missing child
                        // throws, ends the loop and is caught below, leaving earlier thumbnails in
                        // place.
                        ImageView ivPhoto = (ImageView) photo;
                        // The loading placeholder is shown until `loadThumbnailPhoto` fills the
                        // view from the local path or the remote URI.
                        ivPhoto.setImageResource(R.drawable.ic_imageloading);
                        photo.setVisibility(View.VISIBLE);
                        Utils.loadThumbnailPhoto(this, ivPhoto, imageLocalPath, thumbnailUri, 0.25f, null);
                        // The overall index `i`, not the index within the row, is passed, so the
                        // viewer opens at the same attachment.
                        initPictureListener(photo, i, thumbnailUri, commonProblemId, belongType);
                    } else if (i > 2 && i < 6) {//第四到第六张放在第二行
                        llSecondPhotoRow.setVisibility(View.VISIBLE);
                        int currentIndex = (i - 3);
                        View photo = llSecondPhotoRow.getChildAt(currentIndex);
                        ImageView ivPhoto = (ImageView) photo;
                        ivPhoto.setImageResource(R.drawable.ic_imageloading);
                        photo.setVisibility(View.VISIBLE);
                        Utils.loadThumbnailPhoto(this, ivPhoto, imageLocalPath, thumbnailUri, 0.25f, null);
                        initPictureListener(photo, i, thumbnailUri, commonProblemId, belongType);
                    } else if (i > 5 && i < 9) {//第七到第九张放在第三行
                        llThirdPhotoRow.setVisibility(View.VISIBLE);
                        int currentIndex = (i - 6);
                        View photo = llThirdPhotoRow.getChildAt(currentIndex);
                        ImageView ivPhoto = (ImageView) photo;
                        ivPhoto.setImageResource(R.drawable.ic_imageloading);
                        photo.setVisibility(View.VISIBLE);
                        Utils.loadThumbnailPhoto(this, ivPhoto, imageLocalPath, thumbnailUri, 0.25f, null);
                        initPictureListener(photo, i, thumbnailUri, commonProblemId, belongType);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initPictureListener(View view, final int pictureIndex, final String imageUrl, final String belongId, final int belongType) {

        view.setOnTouchListener(shadowTouchListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonProblemDetailActivity.this, PhotoViewerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("extra_data", belongId);
                bundle.putInt("extra_entity", belongType);
                bundle.putInt("current_position", pictureIndex);

                // The flag is read again at click time: the Realm path sends the entry id, and the
                // consulting path sends the attachment list itself, which must be a `Serializable`
                // list implementation for the cast.
                if (getIntent().getStringExtra("commom_problem_flag").equals("CommonProblem")) {
                    bundle.putString("commom_problem_flag", "CommonProblem");
                    bundle.putString("extra", commonProblemEntity.getId());
                } else {
                    bundle.putSerializable("extra", (Serializable) commonProblem.getAttachs());
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    public void onClickListener(View view) {
        switch (view.getId()) {
            case R.id.common_head_layout_iv_left:
                // The head's left icon and the back key both return `RESULT_OK` to the caller.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
